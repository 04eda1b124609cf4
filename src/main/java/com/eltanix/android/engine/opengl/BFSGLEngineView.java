/*
 * The base GLSurfaceView shared by the ES 1 and ES 2 views. It registers itself with the engine on
 * construction, drains and logs EGL errors for the context factories, and turns Android touch
 * events into per-pointer down, up, move and cancel calls on the engine. Each call passes the
 * pointer id, coordinates and event time.
 */
package com.eltanix.android.engine.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSEngine;

import javax.microedition.khronos.egl.EGL10;

public class BFSGLEngineView extends GLSurfaceView 
{
	/**
	 * The engine that receives touch events. It is set once in the constructor and returned by
	 * getEngine.
	 */
	private BFSEngine m_engine;

	public BFSGLEngineView(Context context, BFSEngine engine) 
	{
		super(context);
		m_engine = engine;
		// Registration happens before the subclass sets the renderer, so the engine already knows
		// its view when rendering starts.
		m_engine.setOpenGLView(this);
	}

	/**
	 * Loops until eglGetError returns EGL_SUCCESS, logging each queued error code in hex, so the
	 * queue is empty when it returns.
	 */
	protected static void checkEglError(String prompt, EGL10 egl) 
	{
		int error;

		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) 
		{
			BFSDebug.e("jengine", String.format("BFSGLEngineView: %s: EGL error: 0x%x", prompt, error));
		}
	}
	
	public BFSEngine getEngine()
	{
	    return m_engine;
	}

	public boolean onTouchEvent(final MotionEvent event) 
	{
		// The raw action keeps the pointer index bits; the switch masks them off, so a pointer
		// down or up of any index reaches its case.
		int action = event.getAction();
		int count = event.getPointerCount();

		switch(action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			for (int i=0; i<count; ++i)
			{
				m_engine.onTouchEvent(BFSEngine.TouchEventTypeDown, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pointer index sits in the bits above the action code. For example, action 0x0105
			// is ACTION_POINTER_DOWN for index 1, because (0x0105 & 0xff00) >> 8 = 1.
			int i = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			m_engine.onTouchEvent(BFSEngine.TouchEventTypeDown, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int j = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			m_engine.onTouchEvent(BFSEngine.TouchEventTypeUp, event.getPointerId(j), event.getX(j), event.getY(j), event.getEventTime());
			break;
		case MotionEvent.ACTION_MOVE:
			// Historical samples are sent first, oldest to newest, and the current positions after
			// them, so the engine receives the moves in time order.
			for (int h=0, historySize = event.getHistorySize(); h<historySize; ++h)
			{
				for (int k=0; k<count; ++k)
				{
					m_engine.onTouchEvent(BFSEngine.TouchEventTypeMove, event.getPointerId(k), event.getHistoricalX(k,h), event.getHistoricalY(k,h), event.getHistoricalEventTime(h));
				}
			}

			for (int k=0; k<count; ++k)
			{
				m_engine.onTouchEvent(BFSEngine.TouchEventTypeMove, event.getPointerId(k), event.getX(k), event.getY(k), event.getEventTime());
			}
			break;
		case MotionEvent.ACTION_UP:
			for (int l=0; l<count; ++l)
			{
				m_engine.onTouchEvent(BFSEngine.TouchEventTypeUp, event.getPointerId(l), event.getX(l), event.getY(l), event.getEventTime());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			for (int m=0; m<count; ++m)
			{
				m_engine.onTouchEvent(BFSEngine.TouchEventTypeCancel, event.getPointerId(m), event.getX(m), event.getY(m), event.getEventTime());
			}
			break;
		default:
			// Any other action, such as ACTION_OUTSIDE or hover, is not consumed, so the view
			// reports it as unhandled.
			return false;
		}


		return true; 
	}
}
