/*
 * Opens and shapes the cache database: init keeps one helper per application context, and
 * getInstance returns it, null before init. SQLiteOpenHelper opens the file lazily through
 * getDatabase and creates the three tables on first use. Every table has a user_id column, which
 * both clearCache variants and ChannelManager's queries depend on.
 */
package com.sendbird.syncmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of the cache. Every row carries the user id it was cached for, so users on one
 * device keep separate caches.
 */
class DatabaseController extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sendbird_sync_manager.db";
    /**
     * Raising it makes the next open call onUpgrade, which discards all cached data.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_CHANNELS = "channels";
    static final String TABLE_MESSAGES = "messages";
    static final String TABLE_CHUNKS = "message_chunks";
    static final String COLUMN_USER_ID = "user_id";

    /**
     * The tables that clearing and upgrading touch; a table missing here survives both.
     */
    private static final String[] TABLES = {TABLE_CHANNELS, TABLE_MESSAGES, TABLE_CHUNKS};

    private static DatabaseController sInstance;
    private final Context mContext;

    private DatabaseController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Opens the store for this application context; a later call with the same context keeps it.
     */
    static synchronized void init(Context context) {
        // The application context outlives activities, so the helper holds no activity; the given
        // context is used when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a different application context builds a new helper.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DatabaseController(appContext);
        }
    }

    static synchronized DatabaseController getInstance() {
        return sInstance;
    }

    SQLiteDatabase getDatabase() {
        // Opens or creates the file on the first call, running onCreate or onUpgrade then, and
        // afterwards returns the same open database.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (user_id, channel_url) key lets each user cache a channel once; ChannelManager's
        // replacing inserts rely on it.
        db.execSQL("CREATE TABLE " + TABLE_CHANNELS + " (user_id TEXT NOT NULL, channel_url TEXT NOT NULL, "
                + "data BLOB NOT NULL, PRIMARY KEY (user_id, channel_url))");
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (user_id TEXT NOT NULL, channel_url TEXT NOT NULL, "
                + "message_id INTEGER NOT NULL, created_at INTEGER NOT NULL, data BLOB NOT NULL, "
                + "PRIMARY KEY (user_id, channel_url, message_id))");
        db.execSQL("CREATE INDEX messages_created_at ON " + TABLE_MESSAGES + " (user_id, channel_url, created_at)");
        // AUTOINCREMENT keeps chunk ids from being reused after their rows are deleted.
        db.execSQL("CREATE TABLE " + TABLE_CHUNKS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL, "
                + "channel_url TEXT NOT NULL, filter_key TEXT NOT NULL, start_at INTEGER NOT NULL, end_at INTEGER NOT NULL, "
                + "start_synced INTEGER NOT NULL, end_synced INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A cache only: rebuilt from the server.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Empties the cache of every user.
     */
    void clearCache() {
        SQLiteDatabase db = getDatabase();
        for (String table : TABLES) {
            // A null where clause deletes every row; the tables themselves remain.
            db.delete(table, null, null);
        }
    }

    /**
     * Empties the cache of one user.
     */
    void clearCache(String userId) {
        if (userId == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        for (String table : TABLES) {
            db.delete(table, COLUMN_USER_ID + " = ?", new String[]{userId});
        }
    }
}
