/*
 * Pages channels through one query object: fetch takes this object's lock to claim the one
 * in-flight query or to merge the cache. A server page is stored through the manager, then added
 * to mChannels under the lock, and the handler runs outside the lock.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The current user's group channels, page by page. While syncing, each fetch loads the next page
 * from the server into ChannelManager's cache; while paused it serves the cached channels.
 */
public class ChannelCollection {
    private static final int CHANNEL_QUERY_LIMIT = 20;

    private final GroupChannelListQuery mQuery;
    /**
     * Keyed by url: a channel seen again replaces its value but keeps its first position in the
     * order.
     */
    private final Map<String, GroupChannel> mChannels = new LinkedHashMap<>();
    /**
     * True only while a page is loading; a second fetch meanwhile gets FETCH_IN_PROGRESS.
     */
    private boolean mIsFetching = false;

    public ChannelCollection() {
        mQuery = GroupChannel.createMyGroupChannelListQuery();
        mQuery.setLimit(CHANNEL_QUERY_LIMIT);
    }

    /**
     * The channels fetched so far, in the order they came.
     */
    public synchronized List<GroupChannel> getChannelList() {
        return new ArrayList<>(mChannels.values());
    }

    public void fetch(final CompletionHandler handler) {
        final ChannelManager manager = ChannelManager.getInstance();
        if (manager == null) {
            complete(handler, SyncManagerError.getException(SyncManagerError.NOT_SET_UP));
            return;
        }
        synchronized (this) {
            if (mIsFetching) {
                complete(handler, SyncManagerError.getException(SyncManagerError.FETCH_IN_PROGRESS));
                return;
            }
            if (manager.isSyncing()) {
                // With no further page the flag stays false, and fetch completes at once without
                // error.
                mIsFetching = mQuery.hasNext();
            } else {
                // Paused: the whole cache is merged in, not one page.
                add(manager.getChannels());
            }
            if (!mIsFetching) {
                complete(handler, null);
                return;
            }
        }
        mQuery.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(List<GroupChannel> list, SendBirdException e) {
                // The database write happens before the lock is taken, so getChannelList is not
                // held up by it.
                if (e == null && list != null) {
                    manager.upsertChannels(list);
                }
                synchronized (ChannelCollection.this) {
                    if (e == null && list != null) {
                        add(list);
                    }
                    mIsFetching = false;
                }
                // Called after the flag is cleared, so the handler may start the next fetch.
                complete(handler, e);
            }
        });
    }

    private void add(List<GroupChannel> channels) {
        for (GroupChannel channel : channels) {
            mChannels.put(channel.getUrl(), channel);
        }
    }

    private static void complete(CompletionHandler handler, SendBirdException e) {
        if (handler != null) {
            handler.onCompleted(e);
        }
    }
}
