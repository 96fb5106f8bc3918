/*
 * Fills the local store for one channel and filter by paging away from one edge of a message
 * chunk, toward older messages from its start or newer ones from its end, on its own thread. Each
 * pass sends one request and then blocks on a latch until the fetch, the storing of messages and
 * the chunk update have called back, so only one page is in flight at a time. Stored pages widen
 * the shared chunk, whose edge is read again for the next request.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Walks one side of a chunk, older or newer, one page at a time. It ends when a page holds at most
 * one message, when a request or the storing of its page fails, or when stopSync() is called.
 */
class MessageBackgroundSyncThread extends BackgroundSyncThread {
    private static final String TAG = MessageBackgroundSyncThread.class.getSimpleName();

    /**
     * Page size for each request; any page of two or more messages keeps the loop going, and only
     * a page of 0 or 1 ends it.
     */
    private static final int MESSAGE_QUERY_RESULT_SIZE = 100;

    private BaseChannel mChannel;
    private MessageChunk mChunk;
    private boolean mIsNext; // 이전 데이터 sync 할건지 다음 데이터 sync 할건지
    private boolean mIsFinished;
    /**
     * Written by stopSync() from another thread and read by the loop, so volatile; it is checked
     * only between pages, so a page in progress still completes.
     */
    private volatile boolean mIsStopped = false;

    private MessageSynchronizer.MessageBackgroundSyncEventListener mEventListener;

    MessageBackgroundSyncThread(BaseChannel channel, MessageChunk chunk, boolean isNext) {
        mChannel = channel;
        mChunk = chunk;
        mIsNext = isNext;
        mIsFinished = false;
    }

    void setEventListener(MessageSynchronizer.MessageBackgroundSyncEventListener listener) {
        mEventListener = listener;
    }

    void stopSync() {
        mIsStopped = true;
    }

    boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void run() {
        Logger.d(TAG, "run(). channelUrl = " + mChannel.getUrl() + ", isNext = " + mIsNext);
        mSyncState = SyncState.RUNNING;
        while (!mIsFinished && !mIsStopped) {
            // A fresh latch for each pass; every callback path counts it down once, or await()
            // below would block this thread for good.
            final CountDownLatch loopLatch = new CountDownLatch(1);
            // The newer side asks from the chunk's end and the older side from its start; since
            // mChunk is merged after each page, each pass starts from the edge reached so far.
            getMessagesByTimestamp(mIsNext ? mChunk.getEndAt() : mChunk.getStartAt(), new BaseChannel.GetMessagesHandler() {
                @Override
                public void onResult(final List<BaseMessage> list, SendBirdException e) {
                    Logger.d(TAG, "getMessagesByTimestamp. list size = " + (list == null ? "null" : list.size()) + ", e = " + e);
                    // A failed request ends the walk without touching the chunk or calling the
                    // listener.
                    if (e != null) {
                        mIsFinished = true;
                        mSyncState = SyncState.PAUSED;
                        loopLatch.countDown();
                        return;
                    }

                    // The side's synced flag is set and the chunk stored, and only then is the
                    // listener told, with any storing error.
                    if (list.size() <= 1) {
                        // sync finished.
                        mIsFinished = true;
                        if (mIsNext) {
                            mChunk.setEndSynced(true);
                        } else {
                            mChunk.setStartSynced(true);
                        }
                        MessageManager.getInstance().getMessageChunkContainer().upsertChunk(mChunk, new CompletionHandler() {
                            @Override
                            public void onCompleted(SendBirdException e) {
                                onSynced(e);
                                loopLatch.countDown();
                            }
                        });
                    } else {
                        MessageManager.getInstance().getMessageContainer().upsertMessages(list, true, new MessageContainer.UpsertMessageHandler() {
                            @Override
                            public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                                // A page that was not stored ends the thread and leaves mChunk as
                                // it was; the listener hears of the error.
                                if (e != null) {
                                    mIsFinished = true;
                                    mSyncState = SyncState.PAUSED;
                                    onSynced(e);
                                    loopLatch.countDown();
                                    return;
                                }
                                // The page's first and last createdAt bound its range: a page from
                                // 1000 to 1500 gives a chunk [1000, 1500] that mChunk takes in
                                // under the same filter.
                                long chunkStartAt = list.get(0).getCreatedAt();
                                long chunkEndAt = list.get(list.size() - 1).getCreatedAt();
                                MessageChunk newChunk = new MessageChunk(mChannel.getUrl(), chunkStartAt, chunkEndAt, mChunk.getFilter());
                                mChunk.merge(newChunk);

                                // Stored chunks that overlap the updated mChunk are merged; the
                                // listener hears this step's result, and the loop goes on even if
                                // it failed.
                                MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(mChunk, new CompletionHandler() {
                                    @Override
                                    public void onCompleted(SendBirdException e) {
                                        onSynced(e);
                                        loopLatch.countDown();
                                    }
                                });
                            }
                        });
                    }
                }
            });

            try {
                // An interrupt is only printed; the loop then rechecks its flags and may send the
                // next request before this pass's callbacks have run.
                loopLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Set on every exit, so it replaces a PAUSED written by a failure.
        mSyncState = SyncState.FINISHED;
        Logger.d(TAG, "sync finished. channel url = " + mChannel.getUrl() + ", isNext = " + mIsNext);
    }

    private void onSynced(SendBirdException e) {
        if (mEventListener != null) {
            mEventListener.onSynced(e);
        }
    }

    /**
     * Picks the channel's next or previous query by direction and passes the chunk's filter
     * fields, so each page matches the chunk it extends.
     */
    private void getMessagesByTimestamp(long timestamp, BaseChannel.GetMessagesHandler handler) {
        if (mIsNext) {
            mChannel.getNextMessagesByTimestamp(timestamp, true, MESSAGE_QUERY_RESULT_SIZE, false,
                    mChunk.getFilter().getMessageTypeFilter(),
                    mChunk.getFilter().getCustomType(),
                    mChunk.getFilter().getSenderUserIds(),
                    handler);
        } else {
            mChannel.getPreviousMessagesByTimestamp(timestamp, true, MESSAGE_QUERY_RESULT_SIZE, false,
                    mChunk.getFilter().getMessageTypeFilter(),
                    mChunk.getFilter().getCustomType(),
                    mChunk.getFilter().getSenderUserIds(),
                    handler);
        }
    }

}
