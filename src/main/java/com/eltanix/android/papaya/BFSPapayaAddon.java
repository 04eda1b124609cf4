/*
 * Connects the game engine to the Papaya social SDK as an activity addon. onCreate sets up the SDK
 * with PapayaConfig and registers this object as its delegate. When achievements are enabled, it
 * also requests the achievement list, and the list callbacks fill m_achievements keyed by id.
 * Account and score callbacks from the SDK become engine platform events, while the engine drives
 * unlocks, score posts and SDK screens through the public methods.
 */
package com.eltanix.android.papaya;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.papaya.achievement.PPYAchievement;
import com.papaya.achievement.PPYAchievementDelegate;
import com.papaya.social.PPYSNSRegion;
import com.papaya.social.PPYSession;
import com.papaya.social.PPYSocial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BFSPapayaAddon extends BFSActivityAddon implements
	PPYSocial.Delegate,
	PPYAchievementDelegate
{
	public static final String NAME = "BFSPapayaAddon";
	
	/**
	 * Read by PapayaConfig when onCreate sets up the SDK, so it has to be set by the constructor
	 * beforehand.
	 */
	private String m_papayaId = "";
	/**
	 * Last account UID reported to the engine; it starts at 0, so the first callback with any
	 * other UID fires a change event.
	 */
	private int m_papayaAccountUID = 0;
	private boolean m_achievementsEnabled = false;
	/**
	 * Achievements by id, filled only by onListSuccess; empty until the list arrives and again
	 * after each account change.
	 */
	private HashMap<Integer, PPYAchievement> m_achievements = null;
	/**
	 * Leaderboards whose scores onScoreUpdated forwards to the engine; setLeaderboardIds only
	 * appends to it.
	 */
	private ArrayList<String> m_leaderboardIds = null;
	
	////////////////////////////////////////////////////////////////////////////
	private class PapayaConfig extends PPYSocial.Config
	{
		public String getApiKey() { return m_papayaId; }
		public String getChinaApiKey() { return ""; }
		public String getAndroidMapsAPIKey() { return ""; }
		public int getBillingChannels() { return 0; }
		public PPYSNSRegion getSNSRegion() { return PPYSNSRegion.GLOBAL; }
		public String getPreferredLanguage() { return "auto"; }
		public boolean isSkipEnabledInRegistration() { return true; }
		public int timeToShowRegistration() { return 3; }
	}
	
	////////////////////////////////////////////////////////////////////////////
	public BFSPapayaAddon(Activity activity, String papayaId)
	{
		// Achievements stay off unless the three-argument constructor asks for them.
		this(activity, papayaId, false);
	}
	
	////////////////////////////////////////////////////////////////////////////
	public BFSPapayaAddon(Activity activity,
						  String papayaId,
						  boolean enableAchievements)
	{
		super(activity);
		m_papayaId = papayaId;
		m_achievementsEnabled = enableAchievements;
		m_achievements = new HashMap<Integer, PPYAchievement>();
		m_leaderboardIds = new ArrayList<String>();
	}

	////////////////////////////////////////////////////////////////////////////
	private void checkForAccountChange(int uid)
	{
		// Example: with 0 stored, uid 42 sends papaya_change_account with "42" and stores 42; a
		// second call with 42 sends nothing.
		if (uid != m_papayaAccountUID)
		{
			BFSEngine engine = BFSRuntimeStore.getEngineInstance();
			if (engine != null)
			{
				engine.platformEvent("papaya_change_account",
									 Integer.toString(uid),
									 "");
			}

			// Stored even when no engine exists, so a missed event is not sent again later for the
			// same UID.
			m_papayaAccountUID = uid;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void completeAchievement(int achievementID)
	{
		// Unknown ids are ignored, and that includes every id before the list has loaded; the SDK
		// answers through onUnlockSuccess, which only logs.
		PPYAchievement achievement =
				m_achievements.get(achievementID);
		if (achievement != null)
		{
			achievement.unlock( this );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override 
	public String getName()
	{
		return NAME;
	}
	
	@Override
	public AddonType getType()
	{
		return AddonType.Other;
	}

	////////////////////////////////////////////////////////////////////////////
	public boolean isAchievementComplete(int achievementID)
	{
		// Returns false both for a locked achievement and for an id not in the map, so before the
		// list loads every id reads as incomplete.
		PPYAchievement achievement =
				m_achievements.get(achievementID);
		boolean completed = false;
		if (achievement != null)
		{
			completed = achievement.isUnlocked();
		}
		return completed;
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void onAccountChanged(int gUID, int lastLoginGUID)
	{
		if (m_achievementsEnabled)
		{
			// Drops the previous account's achievements before reloading, so lookups see an empty
			// map rather than stale entries until onListSuccess runs.
			m_achievements.clear();
			PPYSocial.listAchievements(this);
		}
		
		// Uses the session's current UID, not the callback arguments.
		checkForAccountChange(PPYSession.getInstance().getUID());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	@Override
	public void onCreate()
	{
		PPYSocial.initWithConfig(m_activity, new PapayaConfig());
		
		// Registered after the SDK is configured above; onDestroy removes the registration again.
		PPYSocial.addDelegate(this);
		
		if (m_achievementsEnabled)
		{
			PPYSocial.listAchievements(this);
		}
	}
	
	@Override
	public void onDestroy()
	{
		PPYSocial.removeDelegate(this);
	}
	
	public void onDownloadIconSuccess(Bitmap bmp)
	{
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		return false;
	}
	
	public void onListFailed()
	{
		BFSDebug.w("bfs_papaya",
				   "BFSPapayaAddon.onListFailed(): Failed to load achievements list");
	}
	
	public void onListSuccess(List<PPYAchievement> achievements)
	{
		// Replaces the whole map; if two entries share an id, the later one wins.
		m_achievements.clear();
		for (PPYAchievement a : achievements)
		{
			m_achievements.put(a.getId(), a);
		}
		BFSDebug.i("bfs_papaya",
				   String.format("BFSPapayaAddon.onListSuccess(): Loaded %d achievements",
								 m_achievements.size()));
	}
	
	public void onLoadSuccess(PPYAchievement achievement) {}
	public void onPause() {}
	public void onResume() {}
	
	public void onScoreUpdated()
	{
		PPYSession session = PPYSession.getInstance();
		// The account check runs first, so the engine gets papaya_change_account before the new
		// account's scores.
		checkForAccountChange(session.getUID());
		
		for (String id : m_leaderboardIds)
		{
			// Sends one papaya_score_update event per registered id, with the score as text; an id
			// registered twice is sent twice.
			int score = session.getScore(id);
			BFSEngine engine = BFSRuntimeStore.getEngineInstance();
			if (engine != null)
			{
				engine.platformEvent("papaya_score_update",
									 id,
						             Integer.toString(score));
			}
		}
	}
	
	public void onSessionUpdated() {}
	public void onStart() {}
	public void onStop() {}
	
	public void onUnlockSuccess(Boolean newOne)
	{
		BFSDebug.i("bfs_papaya",
				   "BFSPapayaAddon.onUnlockSuccess(): Achievemnt unlock success");
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void postScore(String identifier, int score)
	{
		PPYSocial.setScore(m_activity, score, identifier);
	}

	////////////////////////////////////////////////////////////////////////////
	public void setLeaderboardIds(String[] identifiers)
	{
		// Appends rather than replaces; a null array is ignored.
		if (identifiers != null)
		{
			for (int i = 0; i < identifiers.length; ++i)
			{
				m_leaderboardIds.add(identifiers[i]);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void showAchievementUI()
	{
		PPYSocial.showSocial(m_activity, 8);
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void showHomeUI()
	{
		PPYSocial.showSocial(m_activity, 0);
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void showLeaderboardUI(String identifier)
	{
		PPYSocial.showLeaderboard(m_activity, identifier, true);
	}
}
