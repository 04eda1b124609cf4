/*
 * Stand-in for the Papaya achievement SDK's PPYAchievementDelegate: what hears the answers to
 * achievement requests.
 */
package com.papaya.achievement;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate {
    void onDownloadIconSuccess(Bitmap icon);
    void onListFailed();
    void onListSuccess(List<PPYAchievement> achievements);
    void onLoadSuccess(PPYAchievement achievement);
    void onUnlockSuccess(Boolean newOne);
}
