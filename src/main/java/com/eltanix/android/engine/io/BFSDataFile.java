package com.eltanix.android.engine.io;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * RandomAccessFile wrapper.
 */
final public class BFSDataFile {
	/**
	 * Chunk size used when copying a whole file into memory.
	 */
	private  static final int 	READ_BUFFER_SIZE 	= 16384;

	private String 				m_path 				= null;
	private RandomAccessFile    m_rFile 			= null;
	private String              m_mode 				= "r";
   
	private static String 		m_dataLocation		= null;

	/**
	 * Creates a directory at path relative to application instance data directory
	 * 
	 * @param path Path relative to application instance data directory
	 * @return     true if dir was created or already exists, false otherwise
	 */
	public static boolean createDirectoryAtPath(String path) {
		boolean result = false;
		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));
		// An existing directory counts as success, while an existing file with the same name
		// fails.
		if(file.exists() && file.isDirectory()) {
			result = true;
		}
		else if (file.exists() && !file.isDirectory()){
			BFSDebug.w("jengine", "BFSDataFile.createDirectoryAtPath: Unable to create directory, a file already exists with the same name: " + path);
		}
		else {
			result = file.mkdirs();
		}
		return result;
	}
	
	/**
	 * Deletes a file at path relative to application instance data directory.
	 * Directories are not deleted.
	 * @param path Path relative to application instance data directory
	 * @return     true if successful or nothing exists at path, false otherwise
	 */
	public static boolean deletFileAtPath(String path) {
		boolean result = false;
		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));
		// A missing path counts as a successful delete.
		if (!file.exists()) {
			result = true;
		}
		else if (file.exists() && file.isDirectory()) {
			BFSDebug.w("jengine", "BFSFiles.deletFileAtPath: Unable to delete file, the provided path is a directory: " + path);
		}
		else {
	        result = file.delete();
		}
		return result;
	}
	
	/**
	 * Returns true if directory exists at path provided, false otherwise
	 * @param path Path relative to application instance data directory
	 */
	public static boolean directoryExistsAtPath(String path) {
		File f = new File(getAbsolutePathInDataDirectory(path));
		return f.exists() && f.isDirectory();
	}

	/**
	 * Returns absolute path for path relative to application instance data directory. 
	 * 
	 * @param path Path relative to application instance data directory
	 * @return     absolute path to file or directory
	 */
	public static String getAbsolutePathInDataDirectory(String path) {
		if (m_dataLocation == null) {
			m_dataLocation = BFSRuntimeStore.getMainApplicationInstance().getFilesDir().getAbsolutePath();
		}
		// The relative path is joined with no separator, so it must start with "/": "/saves" gives
		// "<filesDir>/saves", while "saves" would give "<filesDir>saves". The data directory is
		// looked up once and cached for all later calls.
		return m_dataLocation.concat(path);
	}
	
	/**
	 * Returns array of paths for files inside a directory (recursively).
	 * If no files are found null is returned.
	 * 
	 * @param path Path relative to application instance data directory from
	 *             which to start listing.
	 * @return     Array of file paths.
	 */
	public static String[] getFilesInDirectoryAtPath(String path) {
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(BFSDataFile.getAbsolutePathInDataDirectory(path));
		if(file.exists()) {
			BFSDataFile.listAllFiles(file, list);
		}
		
		// When nothing is found, including when the path does not exist, the result is null and
		// not an empty array.
		String[] filelist = null;
		
		int nfiles = list.size();
		if (nfiles > 0) {
			filelist = new String[nfiles];
			list.toArray(filelist);
		}
		
		return filelist;
	}
	
	/**
	 * Recursively lists all files inside parent dir
	 * @param parentDir File object of first dir to "open" and read
	 * @param fileList  Reference to ArrayList<String> to store result file listing
	 */
	private static void listAllFiles(File parentDir, ArrayList<String> fileList) {
		File[] files = parentDir.listFiles();
		// Null for a regular file or an unreadable directory: nothing to list there.
		if (files == null) {
			return;
		}
		
		for(File f : files) {
			if (f.isDirectory()) {
				listAllFiles(f, fileList); 
			}
			else {
				// These paths are absolute, built from the data directory, not relative to it.
				fileList.add(f.getPath());
			}
		}
	}
	
    private static byte[] readAllOfFile(final RandomAccessFile f) throws IOException {
		ByteArrayOutputStream bos          = new ByteArrayOutputStream();
		byte[]                rawBytes     = new byte[READ_BUFFER_SIZE];
		int			          read         = 0;
		// The file length is taken once before reading. The loop stops when that many bytes are
		// read or read() returns -1, so an empty file yields a zero-length array rather than null.
		long 				  bytesRequest = f.length();

		// Read entire file into ByteArrayOutputStream buffer.
		do {
			if (bytesRequest > 0) {
				read =  f.read(rawBytes);
				if (read > 0) {
					bos.write(rawBytes, 0, read);
					bytesRequest -= read;
				}
			}
		} while(bytesRequest > 0 && read != -1);
		
		// Get bytes from beginning to end from stream
		byte[] bytes = bos.toByteArray();
	
		// Close stream
		try {
			bos.close();
		} catch(Exception e) {}
		
		return bytes;
	}
	
    /**
     * Returns the contents of a file located in the application instance data
     * directory. Convenience method to avoid creating a new file object and
     * calling functions.  
     * 
     * @param path path relative to application instance data directory
     * @return null if any error occurs, data contents if successful.
     */
    public static byte[] readContentsOfFile(String path) {
    	BFSDataFile f = new BFSDataFile();
    	// If opening fails, getData logs the error and returns null, which is then passed through.
    	f.open(path, "r");
    	byte[] data = f.getData();
    	f.close();
    	return data;
    }


	public void appendData(byte[] data) {
		appendData(data, 0, data.length);
	}
	
	public void appendData(byte[] data, int offset, int length) {
		try {
			// Seeking to the end before each write makes it append wherever the pointer was, and
			// the pointer is left at the new end.
			m_rFile.seek(m_rFile.length());
			m_rFile.write(data, offset, length);
		} catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile.appendData", e);
		}
	}
	
	public void close() {
		if (m_rFile != null) {
			try {
				m_rFile.close();
			} catch (Exception e) {}
			
			// Clearing the handle makes repeated close calls harmless, and getSize then returns 0.
			m_rFile = null;
		}
	}
	
	public void flush() {
		
	}
	
	/**
	 * Returns the whole content of the file, or null on error.
	 */
	public byte[] getData() {
		byte[] data = null;
		try {
			// Rewinds first so the whole file is returned. The pointer is left at the end
			// afterwards.
			m_rFile.seek(0);
			data = readAllOfFile(m_rFile);
		}
		catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile.getData", e);
		}
		return data;
	}
	
   public int getSize() {
	   int size = 0;
	   try {
		   if (m_rFile != null) {
		   	   size = (int) m_rFile.length();
		   }
	   } catch (Exception e) {
		   BFSDebug.e("jengine", "BFSDataFile.getSize", e);
	   }
	   return size;
   }
	
	/**
	 * Opens a data file using RandomAccessFile.
	 * 
	 * Modes:
	 *   r    Open for reading only.
	 *      
	 *   rw   Open for reading and writing. Creates the file if it doesn't exist.
	 *        
	 *   rws  Open for reading and writing, as with "rw", and also require that every
	 *        update to the file's content or metadata be written synchronously
	 *        to the target device.
	 *        
	 *   rwd  Open for reading and writing, as with "rw", and also require that every
	 *        update to the file's content be written synchronously to the target
	 *        device.
	 *        
	 * @param path        Path to file relative to application instance data directory.
	 * @param accessType  Access mode.
	 */
	public void open(String path, String accessType) {
		this.m_mode = accessType;
		this.m_path = path;
		
		// Open file using access type provided in 'mode'
	    try {
	    	File inputFile = new File(getAbsolutePathInDataDirectory(this.m_path));
	    	
	    	// Always create the file if it doesn't exist and we want to write to it
	    	if (!inputFile.exists()) {
	    		// Any mode containing "w" creates a missing file, but not its parent directories.
	    		// In "r" mode the constructor below throws, the error is logged, and the handle
	    		// stays null, so later calls only log errors.
	    		if (this.m_mode.contains("w")) {
	    			inputFile.createNewFile();
	    		} else {
	    			BFSDebug.w("jengine", "BFSDataFile.open: Unable to open file, file not found.");
	    		}
	    	}
	    	
		    m_rFile = new RandomAccessFile(inputFile, this.m_mode);
		} catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile.open", e);
		}
	}
	
	/**
	 * Reads up to bytesToRead bytes from the current file position.
	 */
	public byte[] read(int bytesToRead) {
		byte[] data = null;
		try {
			// This clamps the request to the bytes left after the current pointer, so asking for
			// more than remains returns a shorter array, and reading at the end returns an empty
			// one.
			int toRead = Math.min(bytesToRead, (int) (m_rFile.length() - m_rFile.getFilePointer()));
			data = new byte[toRead];
			m_rFile.read(data, 0, toRead);
		}
		catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile.read", e);
		}
		return data;
	}
	
	public boolean seek(int position) {
		boolean result = false;
		try {
			m_rFile.seek(position);
			result = true;
		} catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile.seek", e);
		}
		return result;
	}
	
	/**
	 * Replaces the whole content of the file with the data provided.
	 * 
     * @param data Data you want the file to contain 
	 */
	public void setData(byte[] data) {
		try {
			// Truncating first keeps bytes from older, longer content from surviving past the new
			// data.
			m_rFile.setLength(0);
			m_rFile.seek(0);
			m_rFile.write(data, 0, data.length);
		}
		catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile.setData", e);
		}
	}

    
	public void truncate() {
		try {
			m_rFile.setLength(0);
		} catch (Exception e) {
			BFSDebug.e("jengine", "BFSDataFile", e);
		}
	}
}
