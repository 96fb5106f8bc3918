package com.sendbird.syncmanager;

import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds the message and chunk stores and the collections that sync through them. It syncs with
 * the server only between resumeSync() and pauseSync().
 */
class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();
    private static MessageManager sInstance;

    private final MessageContainer mMessageContainer = new MessageContainer();
    private final MessageChunkContainer mMessageChunkContainer = new MessageChunkContainer();
    // Collections are held weakly: one that the app drops stops counting.
    private final Set<MessageCollection> mCollections = Collections.newSetFromMap(new WeakHashMap<MessageCollection, Boolean>());
    private volatile boolean mIsSyncing = false;

    /**
     * A new manager for a new setup; collections of the previous one stop syncing.
     */
    static synchronized void init() {
        if (sInstance != null) {
            sInstance.pauseSync();
        }
        sInstance = new MessageManager();
    }

    static synchronized MessageManager getInstance() {
        return sInstance;
    }

    void setup(CompletionHandler handler) {
        Logger.d(TAG, "setup");
        // A chunk synced to the newest message in an earlier session may have fallen behind.
        mMessageChunkContainer.resetEndSynced();
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    void resumeSync() {
        mIsSyncing = true;
    }

    /**
     * Stops every collection's sync; their pending fetches complete with what the cache holds.
     */
    void pauseSync() {
        mIsSyncing = false;
        stopCollections();
    }

    /**
     * Drops the in-memory sync state: every collection's synchronizer stops, and a later fetch
     * starts over from the stored cache.
     */
    void clearCache() {
        stopCollections();
    }

    boolean isSyncing() {
        return mIsSyncing;
    }

    MessageContainer getMessageContainer() {
        return mMessageContainer;
    }

    MessageChunkContainer getMessageChunkContainer() {
        return mMessageChunkContainer;
    }

    void register(MessageCollection collection) {
        synchronized (mCollections) {
            mCollections.add(collection);
        }
    }

    private void stopCollections() {
        List<MessageCollection> collections;
        synchronized (mCollections) {
            collections = new ArrayList<>(mCollections);
            mCollections.clear();
        }
        for (MessageCollection collection : collections) {
            collection.stopSync();
        }
    }
}
