/*
 * Holds the single manager that init creates and getInstance returns, null before init. setup,
 * upsertChannels and clearCache(userId) also need DatabaseController and SendBirdSyncManager to be
 * set up, since they take the database and the current user id from them. setup replaces memory
 * with that user's stored rows, and upsertChannels writes the database and then memory. mChannels
 * has its own lock, apart from the class lock of init and getInstance.
 */
package com.sendbird.syncmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.GroupChannel;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The current user's cached group channels: in memory by url, written through to the database.
 * It syncs with the server only between resumeSync() and pauseSync().
 */
class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();
    /**
     * Each init replaces it with an empty manager, dropping the old in-memory cache.
     */
    private static ChannelManager sInstance;

    private final Map<String, GroupChannel> mChannels = new LinkedHashMap<>();
    /**
     * Volatile, so a change made by resumeSync or pauseSync on one thread is seen by fetch on
     * another.
     */
    private volatile boolean mIsSyncing = false;

    static synchronized void init() {
        sInstance = new ChannelManager();
    }

    static synchronized ChannelManager getInstance() {
        return sInstance;
    }

    /**
     * Loads the current user's channels from the database into memory.
     */
    void setup(CompletionHandler handler) {
        Logger.d(TAG, "setup");
        // Only the current user's rows are read; other users' rows stay in the table.
        Cursor cursor = DatabaseController.getInstance().getDatabase().rawQuery("SELECT data FROM "
                        + DatabaseController.TABLE_CHANNELS + " WHERE user_id = ?",
                new String[]{SendBirdSyncManager.getInstance().getUserId()});
        try {
            synchronized (mChannels) {
                // Cleared first, so setup replaces memory rather than merging into it.
                mChannels.clear();
                while (cursor.moveToNext()) {
                    BaseChannel channel = BaseChannel.buildFromSerializedData(cursor.getBlob(0));
                    // A row that does not rebuild into a GroupChannel is skipped.
                    if (channel instanceof GroupChannel) {
                        mChannels.put(channel.getUrl(), (GroupChannel) channel);
                    }
                }
            }
        } finally {
            // Closed even when rebuilding a row throws.
            cursor.close();
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    void resumeSync() {
        mIsSyncing = true;
    }

    void pauseSync() {
        mIsSyncing = false;
    }

    boolean isSyncing() {
        return mIsSyncing;
    }

    void clearCache() {
        synchronized (mChannels) {
            mChannels.clear();
        }
    }

    /**
     * Memory holds only the current user's channels, so only that user's clear empties it.
     */
    void clearCache(String userId) {
        if (userId != null && userId.equals(SendBirdSyncManager.getInstance().getUserId())) {
            clearCache();
        }
    }

    List<GroupChannel> getChannels() {
        synchronized (mChannels) {
            return new ArrayList<>(mChannels.values());
        }
    }

    /**
     * Adds or replaces the channels, by url, in memory and in the database.
     */
    void upsertChannels(List<GroupChannel> channels) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        SQLiteDatabase db = DatabaseController.getInstance().getDatabase();
        // If the loop throws, endTransaction runs without setTransactionSuccessful and rolls back
        // the rows already written.
        db.beginTransaction();
        try {
            for (GroupChannel channel : channels) {
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("channel_url", channel.getUrl());
                values.put("data", channel.serialize());
                // Replaces on the (user_id, channel_url) primary key, so a channel seen again
                // overwrites its stored data.
                db.insertWithOnConflict(DatabaseController.TABLE_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Memory is updated only after the transaction has ended without throwing.
        synchronized (mChannels) {
            for (GroupChannel channel : channels) {
                mChannels.put(channel.getUrl(), channel);
            }
        }
    }
}
