package com.sendbird.syncmanager;

import android.util.Log;

/**
 * Logs only when the level is {@link SendBirdSyncManager#LOGGER_INFO} or above; debug lines are
 * left out of release builds.
 */
class Logger {
    static int sLevel = SendBirdSyncManager.LOGGER_NONE;

    static void d(String tag, String message) {
        if (sLevel >= SendBirdSyncManager.LOGGER_INFO && SendBirdSyncManager.BUILD_CONFIG != SendBirdSyncManager.BuildConfig.RELEASE) {
            Log.d(tag, message);
        }
    }

    static void i(String tag, String message) {
        if (sLevel >= SendBirdSyncManager.LOGGER_INFO) {
            Log.i(tag, message);
        }
    }
}
