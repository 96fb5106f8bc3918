/*
 * Keeps one process-wide handle on the sync manager's private preferences file. init() builds it
 * and getInstance() returns it. It takes the application context when there is one, so the static
 * instance does not keep a shorter-lived context alive.
 */
package com.sendbird.syncmanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sync manager's own preferences file.
 */
class SharedPreferencesManager {
    private static final String PREFERENCES_NAME = "com.sendbird.syncmanager.preferences";
    private static SharedPreferencesManager sInstance;
    private final SharedPreferences mPreferences;

    private SharedPreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized void init(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sInstance = new SharedPreferencesManager(appContext);
    }

    /**
     * Null until init() has run.
     */
    static synchronized SharedPreferencesManager getInstance() {
        return sInstance;
    }

    void clearCache() {
        // apply() writes in the background, so this returns before the file is emptied on disk.
        mPreferences.edit().clear().apply();
    }
}
