package com.sendbird.syncmanager;

/**
 * A continuous span [startAt, endAt] of one channel's messages, for one filter, that the cache
 * holds in full. A synced side means nothing more lies beyond that edge on the server.
 * Both sync threads of a synchronizer may share one chunk, so its state is guarded.
 */
class MessageChunk {
    private long mId; // row id in the database; 0 until stored
    private final String mChannelUrl;
    private final MessageFilter mFilter;
    private long mStartAt;
    private long mEndAt;
    private boolean mStartSynced;
    private boolean mEndSynced;

    MessageChunk(String channelUrl, long startAt, long endAt, MessageFilter filter) {
        mChannelUrl = channelUrl;
        mStartAt = Math.min(startAt, endAt);
        mEndAt = Math.max(startAt, endAt);
        mFilter = filter;
    }

    synchronized long getId() {
        return mId;
    }

    synchronized void setId(long id) {
        mId = id;
    }

    String getChannelUrl() {
        return mChannelUrl;
    }

    MessageFilter getFilter() {
        return mFilter;
    }

    synchronized long getStartAt() {
        return mStartAt;
    }

    synchronized long getEndAt() {
        return mEndAt;
    }

    synchronized boolean isStartSynced() {
        return mStartSynced;
    }

    synchronized boolean isEndSynced() {
        return mEndSynced;
    }

    synchronized void setStartSynced(boolean startSynced) {
        mStartSynced = startSynced;
    }

    synchronized void setEndSynced(boolean endSynced) {
        mEndSynced = endSynced;
    }

    /**
     * True when the timestamp lies inside the chunk, or beyond a synced edge, where no message is
     * missing either.
     */
    synchronized boolean covers(long timestamp) {
        return (mStartAt <= timestamp || mStartSynced) && (timestamp <= mEndAt || mEndSynced);
    }

    synchronized boolean intersects(MessageChunk other) {
        return other.getStartAt() <= mEndAt && other.getEndAt() >= mStartAt;
    }

    /**
     * Widens this chunk to the union with the other. An edge taken from the other keeps the
     * other's synced flag; on equal edges either flag counts.
     */
    void merge(MessageChunk other) {
        long otherStart = other.getStartAt();
        long otherEnd = other.getEndAt();
        boolean otherStartSynced = other.isStartSynced();
        boolean otherEndSynced = other.isEndSynced();
        synchronized (this) {
            if (otherStart < mStartAt) {
                mStartAt = otherStart;
                mStartSynced = otherStartSynced;
            } else if (otherStart == mStartAt) {
                mStartSynced |= otherStartSynced;
            }
            if (otherEnd > mEndAt) {
                mEndAt = otherEnd;
                mEndSynced = otherEndSynced;
            } else if (otherEnd == mEndAt) {
                mEndSynced |= otherEndSynced;
            }
        }
    }
}
