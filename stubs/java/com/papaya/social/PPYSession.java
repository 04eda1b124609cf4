/*
 * Stand-in for the Papaya social SDK's PPYSession: the signed-in player's session with the
 * leaderboard service. The player is signed in as user 1; the scores set through
 * PPYSocial.setScore are held here for that user, by leaderboard.
 */
package com.papaya.social;

import java.util.HashMap;
import java.util.Map;

public final class PPYSession {
    private static final PPYSession s_instance = new PPYSession();

    private final int m_uid = 1;
    private final Map<String, Integer> m_scores = new HashMap<String, Integer>();

    private PPYSession() {
    }

    public static PPYSession getInstance() {
        return s_instance;
    }

    public int getUID() {
        return m_uid;
    }

    /** The user's score on the leaderboard, 0 when none was set. */
    public synchronized int getScore(String leaderboard) {
        Integer score = m_scores.get(leaderboard);
        return score != null ? score : 0;
    }

    synchronized void setScore(String leaderboard, int score) {
        m_scores.put(leaderboard, score);
    }
}
