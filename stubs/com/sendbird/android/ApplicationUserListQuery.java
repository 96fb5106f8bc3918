// Stand-in for the SendBird SDK class ApplicationUserListQuery, written from the app's calls.
package com.sendbird.android;

import java.util.List;

/** Users of the chat service, optionally only those with the given ids. */
public class ApplicationUserListQuery {
    private List<String> userIdsFilter;

    public interface UserListQueryResultHandler {
        void onResult(List<User> users, SendBirdException e);
    }

    ApplicationUserListQuery() {
    }

    public List<String> getUserIdsFilter() {
        return userIdsFilter;
    }

    public void setUserIdsFilter(List<String> userIds) {
        this.userIdsFilter = userIds;
    }

    public void next(UserListQueryResultHandler handler) {
        ChatService.call(handler, () -> ChatService.get().users(userIdsFilter),
                (r, e) -> handler.onResult(r, e));
    }
}
