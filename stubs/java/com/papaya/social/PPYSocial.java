/*
 * Stand-in for the Papaya social SDK's PPYSocial, the client of the Papaya leaderboard and
 * achievement service. No service is reached: the player's session (PPYSession) signs in when
 * the SDK starts, which reaches the delegates as an account change; scores are held for the
 * signed-in user and reported to the delegates; the achievements held are none unless a test
 * adds some (holdAchievementForTest). Answers arrive later, on the main thread. The screens are
 * not drawn: what they would show is reported to the log (tag "papaya").
 */
package com.papaya.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.papaya.achievement.PPYAchievement;
import com.papaya.achievement.PPYAchievementDelegate;

import java.util.ArrayList;
import java.util.List;

public final class PPYSocial {
    private static final List<Delegate> s_delegates = new ArrayList<Delegate>();
    private static final List<PPYAchievement> s_achievements = new ArrayList<PPYAchievement>();

    public static abstract class Config {
        public abstract String getApiKey();
        public abstract PPYSNSRegion getSNSRegion();
    }

    public interface Delegate {
        void onAccountChanged(int uid, int lastLoginUid);
        void onScoreUpdated();
        void onSessionUpdated();
    }

    private PPYSocial() {
    }

    /** Starts the SDK; delegates of an earlier start are dropped with it. */
    public static void initWithConfig(Context context, Config config) {
        Log.i("papaya", "initWithConfig " + config.getApiKey() + " " + config.getSNSRegion());
        s_delegates.clear();
        final int uid = PPYSession.getInstance().getUID();
        post(new Runnable() {
            @Override
            public void run() {
                for (Delegate delegate : new ArrayList<Delegate>(s_delegates)) {
                    delegate.onAccountChanged(uid, 0);
                }
            }
        });
    }

    public static void addDelegate(Delegate delegate) {
        s_delegates.add(delegate);
    }

    public static void removeDelegate(Delegate delegate) {
        s_delegates.remove(delegate);
    }

    public static void listAchievements(final PPYAchievementDelegate delegate) {
        final List<PPYAchievement> achievements = new ArrayList<PPYAchievement>(s_achievements);
        post(new Runnable() {
            @Override
            public void run() {
                delegate.onListSuccess(achievements);
            }
        });
    }

    /** Holds a locked achievement with this id for the signed-in user; only tests call it. */
    public static void holdAchievementForTest(int id) {
        s_achievements.add(new PPYAchievement(id));
    }

    public static void setScore(Context context, int score, String leaderboard) {
        Log.i("papaya", "setScore " + leaderboard + " " + score);
        PPYSession.getInstance().setScore(leaderboard, score);
        post(new Runnable() {
            @Override
            public void run() {
                for (Delegate delegate : new ArrayList<Delegate>(s_delegates)) {
                    delegate.onScoreUpdated();
                }
            }
        });
    }

    public static void showSocial(Context context, int tab) {
        Log.i("papaya", "showSocial " + tab);
    }

    public static void showLeaderboard(Context context, String leaderboard, boolean global) {
        Log.i("papaya", "showLeaderboard " + leaderboard + " " + global);
    }

    /** Answers later on the main thread, as the service's answers arrive. */
    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
