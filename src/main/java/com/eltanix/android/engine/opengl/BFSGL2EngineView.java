/*
 * A GLSurfaceView for OpenGL ES 2.0 rendering by the engine. The constructor mirrors the ES 1
 * view, with two differences: the context factory requests client version 2, and the config
 * chooser is set to context level 2. With that level, eglChooseConfig only returns configs that
 * can render ES 2. The factory, chooser and renderer are set in that order.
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

public class BFSGL2EngineView extends BFSGLEngineView {

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		/**
		 * Attribute key for eglCreateContext that selects the client API version; the value 2
		 * after it requests an ES 2.0 context.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) 
		{
			BFSDebug.i("jengine", "BFSGL2EngineView: Creating OpenGL ES 2.0 context");
			// Clears stale EGL errors first, so that errors logged after the call come from
			// eglCreateContext.
			checkEglError("Before eglCreateContext", egl);

			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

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

	public BFSGL2EngineView(Context context, boolean translucent, boolean setDepthBuffer, BFSEngine engine) 
	{
		super(context, engine);

		if (translucent)
		{
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		setEGLContextFactory(new ContextFactory());
		
		if (translucent)
		{
		    // Translucent surfaces need 4 and prefer 8 bits for each of red, green, blue and
		    // alpha. Depth needs 16 and prefers 24 only when setDepthBuffer is true.
		    BFSEGLConfigChooser eglConfigChooser = new BFSEGLConfigChooser();
	        eglConfigChooser.setRedSize(4, 8);
	        eglConfigChooser.setGreenSize(4, 8);
	        eglConfigChooser.setBlueSize(4, 8);
	        eglConfigChooser.setAlphaSize(4, 8);
	        eglConfigChooser.setDepthSize(setDepthBuffer ? 16 : 0, setDepthBuffer ? 24 : 0);
	        // Level 2 makes the chooser put the ES 2 renderable bit in its eglChooseConfig query.
	        // Without it, a config chosen for this ES 2 context could support only ES 1.
	        eglConfigChooser.setContextLevel(2);
	        setEGLConfigChooser(eglConfigChooser);  
		}
		else
		{
            // Opaque surfaces prefer an exact 5-6-5 layout with no alpha, but accept as little as
            // 4 bits per colour channel.
            BFSEGLConfigChooser eglConfigChooser = new BFSEGLConfigChooser();
            eglConfigChooser.setRedSize(4, 5);
            eglConfigChooser.setGreenSize(4, 6);
            eglConfigChooser.setBlueSize(4, 5);
            eglConfigChooser.setDepthSize(setDepthBuffer ? 16 : 0, setDepthBuffer ? 24 : 0);
            eglConfigChooser.setContextLevel(2);
            setEGLConfigChooser(eglConfigChooser);  
		}

		// Must follow the factory and chooser calls, because GLSurfaceView refuses them once a
		// renderer is set.
		setRenderer(engine);
	}
}
