// Stand-in for the SendBird SDK class PreviousMessageListQuery, written from the app's calls.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/** Pages through a channel's messages from the newest back to the oldest. */
public class PreviousMessageListQuery {
    private final String channelUrl;
    private boolean includeMetaArray;
    private long oldest = Long.MAX_VALUE;
    private boolean hasMore = true;

    public interface MessageListQueryResult {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    PreviousMessageListQuery(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public boolean getIncludeMetaArray() {
        return includeMetaArray;
    }

    public void setIncludeMetaArray(boolean includeMetaArray) {
        this.includeMetaArray = includeMetaArray;
    }

    /** The next `limit` older messages; newest first when reverse is true. A short page ends the query. */
    public void load(int limit, boolean reverse, MessageListQueryResult handler) {
        ChatService.call(handler, () -> {
            if (!hasMore) return new ArrayList<BaseMessage>();
            List<BaseMessage> list = ChatService.get().messages(channelUrl, oldest, false, limit, 0,
                    reverse, null, null, null, includeMetaArray);
            for (BaseMessage m : list) oldest = Math.min(oldest, m.createdAt);
            hasMore = list.size() >= limit;
            return list;
        }, (r, e) -> handler.onResult(r, e));
    }
}
