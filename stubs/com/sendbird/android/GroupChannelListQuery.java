// Stand-in for the SendBird SDK class GroupChannelListQuery, written from the app's calls.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/** The current user's channels, newest activity first, page by page. */
public class GroupChannelListQuery {
    private int limit = 20;
    private int offset;
    private boolean hasNext = true;
    private List<String> userIdsExactFilter;

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> list, SendBirdException e);
    }

    GroupChannelListQuery() {
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Only channels whose members are exactly these users and the current user. */
    public void setUserIdsExactFilter(List<String> userIds) {
        this.userIdsExactFilter = userIds;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void next(GroupChannelListQueryResultHandler handler) {
        ChatService.call(handler, () -> {
            List<GroupChannel> all = ChatService.get().myChannels(userIdsExactFilter);
            List<GroupChannel> page = new ArrayList<>(
                    all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
            offset += page.size();
            hasNext = offset < all.size();
            return page;
        }, (r, e) -> handler.onResult(r, e));
    }
}
