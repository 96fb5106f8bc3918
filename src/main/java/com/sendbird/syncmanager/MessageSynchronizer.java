/*
 * Loads messages around a viewpoint timestamp for one channel and filter, then keeps two
 * background threads paging older and newer messages from there. start() works on a helper thread:
 * if the chunk container already holds a chunk for the viewpoint, that chunk seeds both threads;
 * otherwise a first request of up to 30 messages per side is stored, turned into a chunk and
 * merged before the threads start. stop() and the two start methods share the object's lock and
 * the PAUSED state, so no thread is created once stop() has run. Each direction has one listener
 * that is called once and then dropped.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.List;

class MessageSynchronizer {
    private static final String TAG = MessageSynchronizer.class.getSimpleName();

    private static final int MESSAGE_QUERY_INITIAL_RESULT_SIZE = 30;
    // Read by the collection's watcher while the first load's callbacks write them.
    private volatile MessageBackgroundSyncThread mNextThread;
    private volatile MessageBackgroundSyncThread mPrevThread;
    private BaseChannel mChannel;
    private MessageFilter mFilter;
    private long mViewpointTimestamp;
    /**
     * Set true once a first load returns or a cached chunk is found, and back to false if storing
     * that load fails.
     */
    private volatile boolean mIsSyncedOnce = false;
    /**
     * Used while no thread exists: INIT at first, PAUSED after a failed first load or after
     * stop().
     */
    private volatile BackgroundSyncThread.SyncState mSyncState = BackgroundSyncThread.SyncState.INIT;

    private MessageBackgroundSyncEventListener mNextEventListener;
    private MessageBackgroundSyncEventListener mPrevEventListener;

    MessageSynchronizer(BaseChannel channel, MessageFilter filter, long viewPointTimestamp) {
        mChannel = channel;
        mFilter = filter;
        mViewpointTimestamp = viewPointTimestamp;
    }

    BackgroundSyncThread.SyncState getSyncState(boolean isNext) {
        MessageBackgroundSyncThread thread = isNext ? mNextThread : mPrevThread;
        // With no thread for that side, as before the first load ends or after stop() cleared it,
        // the synchronizer's own state is reported.
        if (thread == null) {
            return mSyncState;
        }
        return thread.getSyncState();
    }

    // 아직 ready가 안되었으면 false
    boolean isSyncFinished(boolean isNext) {
        if (isNext) {
            return mNextThread == null ? false : mNextThread.isFinished();
        } else {
            return mPrevThread == null ? false : mPrevThread.isFinished();
        }
    }

    void start() {
        Logger.i(TAG, "start()");

        // initialize background sync threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looks in the store for a chunk matching channel, filter and viewpoint; a hit
                // skips the first request.
                MessageChunk rightMostChunk = MessageManager.getInstance().getMessageChunkContainer().getChunkByTimestamp(mChannel.getUrl(), mFilter, mViewpointTimestamp, false);
                if (rightMostChunk == null) {
                    mChannel.getPreviousAndNextMessagesByTimestamp(mViewpointTimestamp, MESSAGE_QUERY_INITIAL_RESULT_SIZE, MESSAGE_QUERY_INITIAL_RESULT_SIZE, false, mFilter.getMessageTypeFilter(), mFilter.getCustomType(), mFilter.getSenderUserIds(), new BaseChannel.GetMessagesHandler() {
                        @Override
                        public void onResult(final List<BaseMessage> list, SendBirdException e) {
                            Logger.d(TAG, "getPreviousAndNextMessagesByTimestamp. list size = " + (list == null ? "null" : list.size()) + ", e = " + e);
                            // A failed first load starts no thread and tells no listener;
                            // mIsSyncedOnce stays false.
                            if (e != null) {
                                mSyncState = BackgroundSyncThread.SyncState.PAUSED;
                                e.printStackTrace();
                                return;
                            }
                            mIsSyncedOnce = true;
                            // An empty result tells both listeners with no error and starts no
                            // thread, so isSyncFinished() stays false for both sides.
                            if (list.size() == 0) {
                                onSynced(true, null);
                                onSynced(false, null);
                            } else {
                                MessageManager.getInstance().getMessageContainer().upsertMessages(list, true, new MessageContainer.UpsertMessageHandler() {
                                    @Override
                                    public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                                        Logger.d(TAG, "upsertMessages. insertedMessage list size = " + insertedMessages.size() + " updatedMessage list size = " + updatedMessages.size() + ", e = " + e);
                                        // Messages that were not stored make no chunk. As after a
                                        // failed fetch no thread starts, and subscribers hear of
                                        // the error.
                                        if (e != null) {
                                            mIsSyncedOnce = false;
                                            mSyncState = BackgroundSyncThread.SyncState.PAUSED;
                                            onSynced(true, e);
                                            onSynced(false, e);
                                            return;
                                        }
                                        // First and last createdAt bound the chunk: messages
                                        // created at 100 through 900 give [100, 900].
                                        long chunkStartAt = list.get(0).getCreatedAt();
                                        long chunkEndAt = list.get(list.size() - 1).getCreatedAt();
                                        final MessageChunk newChunk = new MessageChunk(mChannel.getUrl(), chunkStartAt, chunkEndAt, mFilter);
                                        // The new chunk is merged with overlapping stored chunks;
                                        // listeners hear the merge result, and both threads start
                                        // from newChunk even when the merge failed.
                                        MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(newChunk, new CompletionHandler() {
                                            @Override
                                            public void onCompleted(SendBirdException chunkMergeException) {
                                                Logger.d(TAG, "mergeIntersectedChunks. e = " + chunkMergeException);
                                                onSynced(true, chunkMergeException);
                                                onSynced(false, chunkMergeException);
                                                startPrev(newChunk);
                                                startNext(newChunk);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // With a cached chunk no listener is called here; the threads' own listeners
                    // call them after their first completed step.
                    mIsSyncedOnce = true;
                    startPrev(rightMostChunk);
                    startNext(rightMostChunk);
                }
            }
        }).start();
    }

    /**
     * Threads stop only after their current page. Nulling them lets a later start() create fresh
     * ones. A first load still pending then starts no thread.
     */
    synchronized void stop() {
        if (mNextThread != null) {
            mNextThread.stopSync();
            mNextThread = null;
        }
        if (mPrevThread != null) {
            mPrevThread.stopSync();
            mPrevThread = null;
        }
        mSyncState = BackgroundSyncThread.SyncState.PAUSED;
    }

    /**
     * At most one thread per direction. If a thread is already set, or stop() was called, this
     * call does nothing and ignores initChunk.
     */
    private synchronized void startNext(MessageChunk initChunk) {
        if (mNextThread == null && mSyncState != BackgroundSyncThread.SyncState.PAUSED) {
            mNextThread = new MessageBackgroundSyncThread(mChannel, initChunk, true);
            // The thread reports through the synchronizer's next-side listener, so a subscriber
            // hears only the first report after it subscribed.
            mNextThread.setEventListener(new MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    MessageSynchronizer.this.onSynced(true, e);
                }
            });
            mNextThread.start();
        }
    }

    /**
     * Same as startNext for the older side, guarded by the same lock and PAUSED check.
     */
    private synchronized void startPrev(MessageChunk initChunk) {
        if (mPrevThread == null && mSyncState != BackgroundSyncThread.SyncState.PAUSED) {
            mPrevThread = new MessageBackgroundSyncThread(mChannel, initChunk, false);
            mPrevThread.setEventListener(new MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    MessageSynchronizer.this.onSynced(false, e);
                }
            });
            mPrevThread.start();
        }
    }

    /**
     * Replaces any listener already set for that side; it fires at most once, on the next report
     * for that direction.
     */
    void subscribe(boolean isNext, MessageBackgroundSyncEventListener eventListener) {
        if (isNext) {
            mNextEventListener = eventListener;
        } else {
            mPrevEventListener = eventListener;
        }
    }

    boolean isSyncedOnce() {
        return mIsSyncedOnce;
    }

    /**
     * Calls the side's listener and clears it, so later reports are dropped until subscribe() is
     * called again; with none set, nothing happens.
     */
    private void onSynced(boolean isNext, SendBirdException e) {
        if (isNext) {
            if (mNextEventListener != null) {
                mNextEventListener.onSynced(e);
                mNextEventListener = null;
            }
        } else {
            if (mPrevEventListener != null) {
                mPrevEventListener.onSynced(e);
                mPrevEventListener = null;
            }
        }
    }

    /**
     * Receives the outcome of one sync step, with that step's error if it had one.
     */
    interface MessageBackgroundSyncEventListener {
        void onSynced(SendBirdException e);
    }
}
