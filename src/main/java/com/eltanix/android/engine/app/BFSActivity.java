/*
 * Base activity that keeps addons in a map keyed by their names and forwards its lifecycle, key,
 * dialog and activity-result callbacks to each of them. The map is created in onCreate, so
 * registering, looking up or forwarding before that reaches a null map. registerAddon and
 * unregisterAddon replay onCreate/onStart and onStop/onDestroy on the addon itself, using
 * m_started to know whether the activity is between onStart and onStop. Forwarding walks a
 * HashMap, so addons are called in no fixed order. A second addon under an existing name replaces
 * the first in the map without the first being stopped or destroyed.
 */
package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BFSActivity extends Activity
{
	// ------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------
	private HashMap<String, BFSActivityAddon> m_addons = null;
	/**
	 * True from the end of onStart to the end of onStop; an addon registered in that span gets
	 * onStart at once, and one removed in that span gets onStop.
	 */
	private boolean m_started = false;
	
	
	// ------------------------------------------------------------
	// PROTECTED METHODS
	// ------------------------------------------------------------
	protected void buildUserInterface() {}
	
	// ------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------
	public BFSActivityAddon getAddonByName(String _name)
	{
		// Returns null when no addon is registered under that name.
		return m_addons.get(_name);
	}
	
	/**
	 * Returns null, not an empty array, when no addon has the given type.
	 */
	public BFSActivityAddon[] getAddonsWithType(BFSActivityAddon.AddonType _type)
	{
		BFSActivityAddon ret[] = null;
		
		ArrayList<BFSActivityAddon> addons = new ArrayList<BFSActivityAddon>();
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
		{
			BFSActivityAddon addon = m_addons.get(i.next());
			if (addon.getType() == _type)
				addons.add(addon);
		}
		
		int size = addons.size();
		if (size > 0)
		{
			ret = new BFSActivityAddon[size];
			addons.toArray(ret);
		}
		
		return ret;
	}
	
	/**
	 * When several addons share the type, which one comes back depends on HashMap order, not on
	 * registration order.
	 */
	public BFSActivityAddon getFirstAddonWithType(BFSActivityAddon.AddonType _type)
	{
		BFSActivityAddon ret = null;
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
		{
			BFSActivityAddon addon = m_addons.get(i.next());
			if (addon.getType() == _type)
			{
				ret = addon;
				break;
			}
		}
		
		return ret;
	}
	
	// ------------------------------------------------------------
	// OVERRIDDEN FROM Activity
	// ------------------------------------------------------------
	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		super.onActivityResult(_requestCode, _resultCode, _data);

		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
			m_addons.get(i.next()).onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// buildUserInterface runs before the addon map exists, so an override of it cannot
		// register addons.
		buildUserInterface();
		
		m_addons = new HashMap<String, BFSActivityAddon>();
	}
	
	@Override
	protected Dialog onCreateDialog(int _id)
	{
		Dialog dialog = null;
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
		{
			// The first addon that returns a non-null dialog wins and later addons are not asked;
			// with no addons the result is null.
			dialog = m_addons.get(i.next()).onCreateDialog(_id);
			if (dialog != null)
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
			m_addons.get(i.next()).onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event)
	{
		boolean result = false;
		boolean consumed = false;
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
		{
			// Every addon sees the key even after another has consumed it; super.onKeyDown runs
			// only if no addon consumed it.
			consumed = m_addons.get(i.next()).onKeyDown(_keyCode, _event);
			if (consumed)
				result = true;
		}
		
		if (result == false)
			result = super.onKeyDown(_keyCode, _event);
		
		return result;
	}
	
	@Override
	public boolean onKeyUp(int _keyCode, KeyEvent _event)
	{
		boolean result = false;
		boolean consumed = false;
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
		{
			// Same rule as onKeyDown: all addons are asked, and the Activity default runs only if
			// none returned true.
			consumed = m_addons.get(i.next()).onKeyUp(_keyCode, _event);
			if (consumed)
				result = true;
		}
		
		if (result == false)
			result = super.onKeyUp(_keyCode, _event);
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
			m_addons.get(i.next()).onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
			m_addons.get(i.next()).onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
			m_addons.get(i.next()).onStart();
		
		m_started = true;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		Iterator<String> i = m_addons.keySet().iterator();
		while (i.hasNext())
			m_addons.get(i.next()).onStop();
		
		m_started = false;
	}
	
	// ------------------------------------------------------------
	// PROTECTED METHODS
	// ------------------------------------------------------------
	protected void registerAddon(BFSActivityAddon _addon)
	{
		// --
		// Put the addon into the hash.
		m_addons.put(_addon.getName(), _addon);
		
		// --
		// onCreate().
		_addon.onCreate();
		
		// --
		// Called if activity has started.
		if (m_started == true)
			_addon.onStart();
	}
	
	/**
	 * Lookup is by name only, so if a different object is registered under this addon's name, that
	 * entry is removed while onStop and onDestroy go to the object passed in.
	 */
	public void unregisterAddon(BFSActivityAddon _addon)
	{
		if (m_addons.containsKey(_addon.getName()) == true)
		{
			// --
			// Called if activity has started.
			if (m_started == true)
				_addon.onStop();
			
			_addon.onDestroy();
			
			m_addons.remove(_addon.getName());
		}
	}
	
	public void unregisterAddonWithName(String _name)
	{
		// Does nothing when the name is not registered.
		if (m_addons.containsKey(_name) == true)
			unregisterAddon(m_addons.get(_name));
	}
	
	public void unregisterAddonsWithType(BFSActivityAddon.AddonType _type)
	{
		// Iterate over a copy of the keys since unregistering removes from the hash.
		Iterator<String> i = new ArrayList<String>(m_addons.keySet()).iterator();
		while (i.hasNext())
		{
			BFSActivityAddon addon = m_addons.get(i.next());
			if (addon.getType() == _type)
				unregisterAddon(addon);
		}
	}
}
