/*
 * Stand-in for the Papaya achievement SDK's PPYAchievement: one achievement the leaderboard
 * service holds for the signed-in user. An unlock marks it when the answer arrives, later on the
 * main thread.
 */
package com.papaya.achievement;

import android.os.Handler;
import android.os.Looper;

public class PPYAchievement {
    private final int m_id;
    private boolean m_unlocked = false;

    public PPYAchievement(int id) {
        m_id = id;
    }

    public int getId() {
        return m_id;
    }

    public boolean isUnlocked() {
        return m_unlocked;
    }

    public void unlock(final PPYAchievementDelegate delegate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean newOne = !m_unlocked;
                m_unlocked = true;
                delegate.onUnlockSuccess(newOne);
            }
        });
    }
}
