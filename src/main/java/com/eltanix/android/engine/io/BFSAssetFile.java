/*
 * Loads a whole bundled asset into a byte array through the main application's AssetManager,
 * copying it in fixed-size chunks, and returns null on any read failure.
 */
package com.eltanix.android.engine.io;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only access to the files bundled in the application's assets. BFSDataFile beside it reads
 * the data folder instead.
 */
final public class BFSAssetFile {
	/**
	 * Chunk size used when copying an asset into memory.
	 */
	private static final int READ_BUFFER_SIZE = 16384;

	/**
	 * Returns the whole asset at the given path, or null if it cannot be read.
	 *
	 * @param assetsPath path relative to the assets folder
	 */
	public static byte[] readContentsOfFile(String assetsPath) {
		InputStream stream = null;
		
		try {
			stream = BFSRuntimeStore.getMainApplicationInstance().getAssets().open(assetsPath);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] rawBytes = new byte[READ_BUFFER_SIZE];
			int read;
			// read returns -1 only at the end, and each pass writes just the bytes actually read,
			// so a short final chunk of 100 bytes adds 100 bytes, not 16384.
			while ((read = stream.read(rawBytes)) != -1) {
				bos.write(rawBytes, 0, read);
			}
			
			return bos.toByteArray();
		} catch (IOException e) {
			BFSDebug.e("jengine", "BFSAssetFile.readContentsOfFile: Unable to read asset: " + assetsPath, e);
		} finally {
			// Closing is attempted on both paths, and its own errors are ignored so they cannot
			// replace the result or the logged IOException.
			try {
				if (stream != null) stream.close();
			} catch (Exception e) {}
		}
		
		return null;
	}
}
