/*
 * GL renderer that drives a native engine over JNI. On the GL thread, onSurfaceChanged creates,
 * resumes or resizes the native side, and onDrawFrame updates it and then feeds it queued input.
 * Other threads only append touch, key, platform and callback events to a list under m_inputLock.
 * Each frame drains that whole list in arrival order after the native update, so input posted
 * during a frame is handled on the next one. m_lifeLock keeps suspend from running in the middle
 * of a frame or surface change, and m_suspended makes frames skip native work until the next
 * surface change resumes the engine.
 */
package com.eltanix.android.engine.app;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.opengl.BFSGLEngineView;
import com.eltanix.android.engine.platform.BFSDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BFSEngine implements GLSurfaceView.Renderer
{
	// ------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------
	public static final int TouchEventTypeDown = 0;
	public static final int TouchEventTypeMove = 1;
	public static final int TouchEventTypeUp = 2;
	public static final int TouchEventTypeCancel = 3;
	
	public static final int KeyEventTypeDown = 0;
	public static final int KeyEventTypeUp = 1;
	
	public static final int KeyEventCodeBack = 0;
	public static final int KeyEventCodeMenu = 1;
	
	
	// ------------------------------------------------------------
	// PRIVATE CONSTANTS
	// ------------------------------------------------------------
	private static final int EventTypeTouch = 0;
	private static final int EventTypeKey = 1;
	private static final int EventTypePlatform = 2;
	private static final int EventTypeCallback = 3;
	
	
	// ------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------
	private BFSGLEngineView m_openGLView = null;
	/**
	 * Guards m_created, m_suspended and the native create, resume, resize, update and suspend
	 * calls.
	 */
	private Object m_lifeLock = null;
	/**
	 * Guards only m_events; it is separate from m_lifeLock, so producers are not blocked while
	 * nativeUpdate runs, only while the queue is drained.
	 */
	private Object m_inputLock = null;
	private FrameRateCalculator m_fps = null;
	private boolean m_created = false;
	private boolean m_suspended = false;
	
	/**
	 * Pending input in arrival order; filled by the four enqueue methods and emptied at the end of
	 * each frame that is not suspended.
	 */
	private ArrayList<Event> m_events = null;
	
	
	// ------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------
	public BFSEngine(boolean _calculateFrameRate)
	{
		m_created = false;
		
		m_lifeLock = new Object();
		m_inputLock = new Object();
		
		m_events = new ArrayList<Event>();
		
		// --
		// Enable frame rate calculations if demanded.
		if (_calculateFrameRate)
			m_fps = new FrameRateCalculator();
	}
	
	/**
	 * Only enqueues; the native side sees the event on the next frame that is not suspended. The
	 * key, touch and platform methods below work the same way.
	 */
	public void onAsyncCallbackEvent(String _callbackID, String _param0, String _param1)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new CallbackEvent(_callbackID, _param0, _param1));
		}
	}
	
	public void onKeyEvent(int _type, int _keyCode, long _dt)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new KeyEvent(_type, _keyCode, _dt));
		}
	}
	
	public void onTouchEvent(int _type, int _touchID, float _x, float _y, long _dt)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new TouchEvent(_type, _touchID, _x, _y, _dt));
		}
	}
	
	public void platformEvent(String _name, String _param0, String _param1)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new PlatformEvent(_name, _param0, _param1));
		}
	}
	
	/**
	 * Nothing is resumed here; onSurfaceChanged calls nativeResume when it finds m_suspended set.
	 */
	public void resume()
	{
	}
	
	/**
	 * The previous view is removed from its parent before it is replaced; passing null just
	 * detaches the current one.
	 */
	public void setOpenGLView(BFSGLEngineView _openGLView)
	{
		// --
		// Unlink and remove the old view.
		if (m_openGLView != null)
		{
			ViewParent parent = m_openGLView.getParent();
			if (parent instanceof ViewGroup)
				((ViewGroup)parent).removeView(m_openGLView);
		}
		
		m_openGLView = _openGLView;
	}
	
	/**
	 * Done under m_lifeLock, so once this returns no frame runs nativeUpdate until
	 * onSurfaceChanged clears m_suspended.
	 */
	public void suspend()
	{
		synchronized (m_lifeLock)
		{
			nativeSuspend();
			
			m_suspended = true;
		}
	}
	
	// ------------------------------------------------------------
	// OVERRIDDEN FROM Renderer
	// ------------------------------------------------------------
	@Override
	public void onDrawFrame(GL10 _gl)
	{
		synchronized (m_lifeLock)
		{
			// Returning here also skips draining the input queue, so events pile up while
			// suspended and are all delivered on the first frame after resume.
			if (m_suspended == true)
				return;
			
			// --
			// Frame rate calculation.
			if (m_fps != null)
				m_fps.onDrawFrame();
			
			// --
			// Update the engine; which updates and draws.
			nativeUpdate();
		}
		
		// --
		// Update input queue.
		synchronized (m_inputLock)
		{
			Event event;
			Iterator<Event> i = m_events.iterator();
			while (i.hasNext())
			{
				event = i.next();
				// Dispatch uses the tag set by each subclass constructor; the native input calls
				// run while m_inputLock is held, so producers wait until dispatch ends.
				if (event.m_eventType == EventTypeTouch)
				{
					TouchEvent touchEvent = (TouchEvent)event;
					nativeOnTouchEvent(touchEvent.m_touchType, touchEvent.m_touchID, touchEvent.m_touchX, touchEvent.m_touchY, touchEvent.m_dt);
				}
				else if (event.m_eventType == EventTypeKey)
				{
					KeyEvent keyEvent = (KeyEvent)event;
					nativeOnKeyEvent(keyEvent.m_keyType, keyEvent.m_keyCode, keyEvent.m_dt);
				}
				else if (event.m_eventType == EventTypePlatform)
				{
					PlatformEvent platformEvent = (PlatformEvent)event;
					nativeOnPlatformEvent(platformEvent.m_name, platformEvent.m_param0, platformEvent.m_param1);
				}
				else if (event.m_eventType == EventTypeCallback)
				{
					CallbackEvent callbackEvent = (CallbackEvent)event;
					
					nativeOnAsyncCallback(callbackEvent.m_callbackID, callbackEvent.m_param0, callbackEvent.m_param1);
				}
			}
			
			// Producers cannot add during the loop because the lock is held, so clearing drops
			// exactly the events just dispatched.
			m_events.clear();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The usable display size is recorded on every surface change, outside the lock and before
		// any native call.
		BFSDeviceInfo.setUsableDisplayWidth(width);
		BFSDeviceInfo.setUsableDisplayHeight(height);
		
		synchronized (m_lifeLock)
		{
			// The first surface creates the native engine. Later, a change after a suspend only
			// resumes and does not pass the new size. For example, after suspend a 1280x720
			// surface calls nativeResume; a following change to 720x1280 then calls
			// nativeSurfaceChanged(720, 1280).
			if (m_created == false)
			{
				nativeCreate(width, height);
				
				m_created = true;
				// A suspend that came before the first surface has nothing left to resume.
				m_suspended = false;
			}
			else
			{
				if (m_suspended == true)
				{
					nativeResume();
					
					m_suspended = false;
				}
				else
				{
					nativeSurfaceChanged(width, height);
				}
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	
	// ------------------------------------------------------------
	// PRIVATE CLASSES
	// ------------------------------------------------------------
	private static class FrameRateCalculator
	{
		public FrameRateCalculator()
		{
			m_sampleIndex = 0;
			m_samples = new long[m_sampleCount];
		}
		
		/**
		 * The first call only records a start time, so the first log comes after 251 frames.
		 */
		public void onDrawFrame()
		{
			// --
			// The first frame only sets the start, as it has no frame before it.
			if (m_frameStart == 0)
			{
				m_frameStart = System.currentTimeMillis();
				return;
			}
			
			// --
			// Get the "dt".
			long dt = System.currentTimeMillis() - m_frameStart;
			
			// --
			// Calculate a simple moving average for the last N samples of "dt".
			m_frameStart = System.currentTimeMillis();
			// Ring buffer: the sample being overwritten is subtracted and the new one added, so
			// m_time stays the sum of the last 250 frame times; unused slots start at zero.
			m_time -= m_samples[m_sampleIndex];
			m_time += dt;
			m_samples[m_sampleIndex] = dt;
			
			// --
			// Spit out the current frame rate every N samples.
			if (++m_sampleIndex == m_sampleCount)
			{
				m_sampleIndex = 0;
				// For example, if m_time is 4000 ms over 250 frames, the average is 16 ms and the
				// rate is 1000 / 16 = 62.5 FPS.
				double frameTimeMS = (double)m_time / m_sampleCount;
				BFSDebug.i("jengine", "Frame Average: " + frameTimeMS);
				BFSDebug.i("jengine", "Current FPS: " + (1000.0 / frameTimeMS));
			}
		}
		
		/**
		 * Window size; the average is logged once every 250 measured frames.
		 */
		private final int m_sampleCount = 250;
		private long[] m_samples = null;
		private int m_sampleIndex = 0;
		private long m_time = 0;
		private long m_frameStart = 0;
	}
	
	
	// ------------------------------------------------------------
	// INNER CLASSES
	// ------------------------------------------------------------
	private static class Event
	{
		public Event(int _eventType)
		{
			m_eventType = _eventType;
		}
		
		/**
		 * One of the EventType constants; onDrawFrame casts to the matching subclass based on it.
		 */
		public int m_eventType;
	}
	
	private static class TouchEvent extends Event
	{
		public TouchEvent(int _type, int _touchID, float _x, float _y, long _dt)
		{
			super(EventTypeTouch);
			
			m_touchType = _type;
			m_touchID = _touchID;
			m_touchX = _x;
			m_touchY = _y;
			m_dt = _dt;
		}
		
		public int m_touchType;
		public int m_touchID;
		public float m_touchX;
		public float m_touchY;
		public long m_dt;
	}
	
	private static class KeyEvent extends Event
	{
		public KeyEvent(int _type, int _keyCode, long _dt)
		{
			super(EventTypeKey);
			
			m_keyType = _type;
			m_keyCode = _keyCode;
			m_dt = _dt;
		}
		
		public int m_keyType;
		public int m_keyCode;
		public long m_dt;
	}
	
	private static class PlatformEvent extends Event
	{
		public PlatformEvent(String _name, String _param0, String _param1)
		{
			super(EventTypePlatform);
			
			m_name = _name;
			m_param0 = _param0;
			m_param1 = _param1;
		}
		
		public String m_name;
		public String m_param0;
		public String m_param1;
	}
	
	private static class CallbackEvent extends Event
	{
		public CallbackEvent(String _callbackID, String _param0, String _param1)
		{
			super(EventTypeCallback);
			
			m_callbackID = _callbackID;
			m_param0 = _param0;
			m_param1 = _param1;
		}
		
		public String m_callbackID;
		public String m_param0;
		public String m_param1;
	}
	
	
	// ------------------------------------------------------------
	// JNI METHODS
	// ------------------------------------------------------------
	private static native void nativeCreate(int _width, int _height);
	/**
	 * Each native call in this class is made while holding m_lifeLock or m_inputLock; only the
	 * input calls take m_inputLock.
	 */
	private static native void nativeOnAsyncCallback(String _callbackID, String _param0, String _param1);
	private static native void nativeOnKeyEvent(int _type, int _keyCode, long _dt);
	private static native void nativeOnPlatformEvent(String _name, String _param0, String _param1);
	private static native void nativeOnTouchEvent(int _type, int _touchID, float _x, float _y, long _dt);
	private static native void nativeResume();
	private static native void nativeSurfaceChanged(int _width, int _height);
	private static native void nativeSuspend();
	private static native void nativeUpdate();
}
