package com.sendbird.syncmanager;

import android.content.Context;

import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

/**
 * Process-wide singleton. The current user id is static and shared.
 */
public class SendBirdSyncManager {
    private static final String TAG = SendBirdSyncManager.class.getSimpleName();
    private static final String VERSION = "1.1.0";
    private static SendBirdSyncManager sInstance;
    private static String sCurrentUserId;
    boolean mIsPaused = false;

    enum BuildConfig {
        DEBUG, // 디버깅용을 위해서 DEBUG 가 특별히 존재.
        CI, RELEASE
    }

    static final BuildConfig BUILD_CONFIG = BuildConfig.CI;
    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_INFO = 1;

    private SendBirdSyncManager() {

    }

    /**
     * Initial method to use sync manager.
     *
     * @param context  application context
     * @param userId   current user id
     * @param handler  to be called after init
     */
    public static void setup(Context context, String userId, final CompletionHandler handler) {
        // With a null context or user id, nothing is set up, and getInstance() keeps throwing if
        // setup never succeeded.
        if (context == null || userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(SyncManagerError.INVALID_SETUP_ARGUMENTS));
            }
            return;
        }
        // setup may run again; the instance is kept, but every manager is initialized again.
        if (sInstance == null) {
            sInstance = new SendBirdSyncManager();
        }

        sCurrentUserId = userId;

        // Preferences and the database are initialized before the managers that use them.
        SharedPreferencesManager.init(context);
        DatabaseController.init(context);
        ChannelManager.init();
        MessageManager.init();

        // Message setup starts only after channel setup ends. The handler gets the channel error
        // if there was one, else the message manager's result.
        ChannelManager.getInstance().setup(new CompletionHandler() {
            @Override
            public void onCompleted(final SendBirdException channelException) {
                MessageManager.getInstance().setup(new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        if (handler != null) {
                            handler.onCompleted(channelException != null ? channelException : e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Throws until setup() has passed its null checks at least once.
     */
    public static SendBirdSyncManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(SyncManagerError.NOT_SET_UP));
        }
        return sInstance;
    }

    /**
     * This method should be called when app goes foreground or network gets reconnected.
     * If not called, sync manager will not sync with server.
     */
    public void resumeSync() {
        Logger.d(TAG, "resumeSync");
        mIsPaused = false;
        MessageManager.getInstance().resumeSync();
        ChannelManager.getInstance().resumeSync();
    }

    /**
     * This method should be called when app goes background or network gets disconnected.
     * Calling this method will make sync manager stop syncing with server.
     */
    public void pauseSync() {
        Logger.d(TAG, "pauseSync");
        mIsPaused = true;
        MessageManager.getInstance().pauseSync();
        ChannelManager.getInstance().pauseSync();
    }

    /**
     * Clears every in-memory cache, database, shared preference, etc
     */
    public void clearCache() {
        Logger.d(TAG, "clearCache");
        ChannelManager.getInstance().clearCache();
        MessageManager.getInstance().clearCache();
        DatabaseController.getInstance().clearCache();
        SharedPreferencesManager.getInstance().clearCache();
    }

    /**
     * Clears the in-memory caches and the database for the given user.
     */
    public void clearCache(String userId) {
        Logger.d(TAG, "clearCache. userId = " + userId);
        ChannelManager.getInstance().clearCache(userId);
        MessageManager.getInstance().clearCache();
        DatabaseController.getInstance().clearCache(userId);
    }

    String getUserId() {
        return sCurrentUserId;
    }

    boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Resets the current user id and the paused state.
     */
    void reset() {
        // Set to an empty string rather than null, so getUserId() never returns null after
        // reset().
        sCurrentUserId = "";
        mIsPaused = false;
    }

    /**
     * Sets SendBird Sync Manager's logger.
     *
     * @param level {@link #LOGGER_NONE} or {@link #LOGGER_INFO}
     */
    public static void setLoggerLevel(int level) {
        // The level is stored as given, with no range check.
        Logger.sLevel = level;
    }

    public static String getSDKVersion() {
        return VERSION;
    }
}
