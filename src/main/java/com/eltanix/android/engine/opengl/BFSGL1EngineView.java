/*
 * A GLSurfaceView for OpenGL ES 1.x rendering by the engine. The constructor optionally makes the
 * surface translucent, installs a context factory that asks EGL for a version 1 context, and
 * configures a BFSEGLConfigChooser with minimum and preferred channel sizes. setRenderer is called
 * last, after the factory and chooser are in place.
 */
package com.eltanix.android.engine.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BFSGL1EngineView extends BFSGLEngineView {

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		/**
		 * Attribute key for eglCreateContext that selects the client API version; the next entry
		 * in the list holds the version.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) 
		{
			BFSDebug.i("jengine", "BFSGL1EngineView: Creating OpenGL ES 1.x context");
			// Drains and logs errors already queued, so the check after creation reports only
			// errors raised by eglCreateContext.
			checkEglError("Before eglCreateContext", egl);

			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };

			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

			checkEglError("After eglCreateContext", egl);

			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
		{
			BFSDebug.i("jengine", "BFSGL1EngineView: Destroying context");
			egl.eglDestroyContext(display, context);
		}
	}

	public BFSGL1EngineView(Context context, boolean translucent, boolean setDepthBuffer, BFSEngine engine) 
	{
		super(context, engine);

		if (translucent)
		{
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		setEGLContextFactory(new ContextFactory());
		
		
		if (translucent)
		{
			// Translucent surfaces need at least 4 bits per channel, including alpha, and prefer
			// 8. Depth is 16 minimum and 24 preferred when a depth buffer is asked for, and 0 for
			// both otherwise.
			BFSEGLConfigChooser eglConfigChooser = new BFSEGLConfigChooser();
			eglConfigChooser.setRedSize(4, 8);
			eglConfigChooser.setGreenSize(4, 8);
			eglConfigChooser.setBlueSize(4, 8);
			eglConfigChooser.setAlphaSize(4, 8);
			eglConfigChooser.setDepthSize(setDepthBuffer ? 16 : 0, setDepthBuffer ? 24 : 0);
			setEGLConfigChooser(eglConfigChooser);
		}
		else
		{
            // Opaque surfaces prefer an exact 5-6-5 colour layout. Alpha keeps the chooser's
            // default of 0, and the context level stays 1, so only ES 1 renderable configs are
            // requested.
            BFSEGLConfigChooser eglConfigChooser = new BFSEGLConfigChooser();
            eglConfigChooser.setRedSize(4, 5);
            eglConfigChooser.setGreenSize(4, 6);
            eglConfigChooser.setBlueSize(4, 5);
            eglConfigChooser.setDepthSize(setDepthBuffer ? 16 : 0, setDepthBuffer ? 24 : 0);
            setEGLConfigChooser(eglConfigChooser);  
		}

		// GLSurfaceView rejects factory and chooser changes after setRenderer, so this call must
		// come last.
		setRenderer(engine);
	}
}
