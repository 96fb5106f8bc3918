package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One channel's messages for a filter, loaded page by page from the cache on both sides of a
 * viewpoint. While the sync manager syncs, a side that is not synced yet is first filled by a
 * MessageSynchronizer around the viewpoint, and the fetch completes when it reports.
 */
public class MessageCollection {
    private static final String TAG = MessageCollection.class.getSimpleName();
    private static final int PAGE_SIZE = 30;
    private static final long WATCH_INTERVAL_MS = 100;

    public enum Direction {
        PREVIOUS, NEXT
    }

    private final BaseChannel mChannel;
    private final MessageFilter mFilter;
    private final long mViewpointTimestamp;

    private MessageSynchronizer mSynchronizer;
    private final List<BaseMessage> mMessages = new ArrayList<>();
    private final Set<Long> mMessageIds = new HashSet<>();
    private long mOldestAt;
    private long mNewestAt;
    // Per side, index 0 previous and 1 next: whether a fetch waits, and its handler.
    private final boolean[] mFetching = new boolean[2];
    private final CompletionHandler[] mHandlers = new CompletionHandler[2];
    private boolean mIsWatching = false;

    /**
     * @param viewpointTimestamp where the collection opens; Long.MAX_VALUE for the newest messages
     */
    public MessageCollection(BaseChannel channel, MessageFilter filter, long viewpointTimestamp) {
        mChannel = channel;
        mFilter = filter == null ? new MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null) : filter;
        mViewpointTimestamp = viewpointTimestamp;
        mOldestAt = viewpointTimestamp;
        mNewestAt = viewpointTimestamp;
    }

    public BaseChannel getChannel() {
        return mChannel;
    }

    /**
     * The messages fetched so far, oldest first.
     */
    public synchronized List<BaseMessage> getMessageList() {
        return new ArrayList<>(mMessages);
    }

    /**
     * Adds the next cached page in that direction to the collection. With a fetch already waiting
     * on that side, completes with error 810200; before setup, with 810100.
     */
    public void fetch(Direction direction, CompletionHandler handler) {
        MessageManager manager = MessageManager.getInstance();
        if (manager == null) {
            complete(handler, SyncManagerError.getException(SyncManagerError.NOT_SET_UP));
            return;
        }
        final boolean isNext = direction == Direction.NEXT;
        final int side = isNext ? 1 : 0;
        synchronized (this) {
            if (mFetching[side]) {
                complete(handler, SyncManagerError.getException(SyncManagerError.FETCH_IN_PROGRESS));
                return;
            }
            if (!mFetching[1 - side]) {
                dropIfFailed();
            }
            if (!manager.isSyncing() || (mSynchronizer != null && hasEnded(mSynchronizer, isNext))) {
                loadPage(isNext);
                complete(handler, null);
                return;
            }
            manager.register(this);
            mFetching[side] = true;
            mHandlers[side] = handler;
            boolean isNew = mSynchronizer == null;
            if (isNew) {
                mSynchronizer = new MessageSynchronizer(mChannel, mFilter, mViewpointTimestamp);
            }
            final MessageSynchronizer synchronizer = mSynchronizer;
            synchronizer.subscribe(isNext, new MessageSynchronizer.MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    finish(synchronizer, side, e);
                }
            });
            if (isNew) {
                Logger.d(TAG, "start sync. channelUrl = " + mChannel.getUrl());
                synchronizer.start();
            }
            watch();
        }
    }

    /**
     * Stops syncing; waiting fetches complete with what the cache holds. A later fetch starts a new
     * synchronizer.
     */
    void stopSync() {
        MessageSynchronizer synchronizer;
        synchronized (this) {
            synchronizer = mSynchronizer;
            if (synchronizer == null) {
                return;
            }
            synchronizer.stop();
            mSynchronizer = null;
        }
        finish(synchronizer, 0, null);
        finish(synchronizer, 1, null);
    }

    /**
     * Completes the side's waiting fetch with the next cached page, unless the report comes from a
     * synchronizer that was replaced since.
     */
    private void finish(MessageSynchronizer synchronizer, int side, SendBirdException e) {
        CompletionHandler handler;
        synchronized (this) {
            if (!mFetching[side] || (mSynchronizer != null && mSynchronizer != synchronizer)) {
                return;
            }
            loadPage(side == 1);
            handler = mHandlers[side];
            mHandlers[side] = null;
            mFetching[side] = false;
        }
        complete(handler, e);
    }

    /**
     * A synchronizer does not report a failed first load or a failed page, so a watcher completes
     * a waiting side once its sync has ended without a report.
     */
    private void watch() {
        if (mIsWatching) {
            return;
        }
        mIsWatching = true;
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(WATCH_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MessageSynchronizer synchronizer;
                    boolean[] ended = new boolean[2];
                    synchronized (MessageCollection.this) {
                        synchronizer = mSynchronizer;
                        if (synchronizer == null || (!mFetching[0] && !mFetching[1])) {
                            mIsWatching = false;
                            return;
                        }
                        for (int side = 0; side < 2; side++) {
                            ended[side] = mFetching[side] && hasEnded(synchronizer, side == 1);
                        }
                        dropIfFailed();
                    }
                    for (int side = 0; side < 2; side++) {
                        if (ended[side]) {
                            finish(synchronizer, side, null);
                        }
                    }
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * True when the side will report no more: its thread is done, the sync stopped or failed, or
     * the first load ended with no thread to start (an empty channel).
     */
    private static boolean hasEnded(MessageSynchronizer synchronizer, boolean isNext) {
        BackgroundSyncThread.SyncState state = synchronizer.getSyncState(isNext);
        return synchronizer.isSyncFinished(isNext) || state == BackgroundSyncThread.SyncState.PAUSED
                || (synchronizer.isSyncedOnce() && state == BackgroundSyncThread.SyncState.INIT);
    }

    /**
     * A first load that failed leaves the synchronizer unusable: the next fetch starts a new one.
     */
    private void dropIfFailed() {
        if (mSynchronizer != null && !mSynchronizer.isSyncedOnce()
                && mSynchronizer.getSyncState(false) == BackgroundSyncThread.SyncState.PAUSED) {
            mSynchronizer = null;
        }
    }

    private void loadPage(boolean isNext) {
        List<BaseMessage> page = MessageManager.getInstance().getMessageContainer().getMessages(mChannel.getUrl(), mFilter,
                isNext ? mNewestAt : mOldestAt, isNext, mMessageIds, PAGE_SIZE);
        for (BaseMessage message : page) {
            mMessageIds.add(message.getMessageId());
            mMessages.add(message);
            mOldestAt = Math.min(mOldestAt, message.getCreatedAt());
            mNewestAt = Math.max(mNewestAt, message.getCreatedAt());
        }
        Collections.sort(mMessages, new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage a, BaseMessage b) {
                return a.getCreatedAt() != b.getCreatedAt() ? Long.compare(a.getCreatedAt(), b.getCreatedAt())
                        : Long.compare(a.getMessageId(), b.getMessageId());
            }
        });
    }

    private static void complete(CompletionHandler handler, SendBirdException e) {
        if (handler != null) {
            handler.onCompleted(e);
        }
    }
}
