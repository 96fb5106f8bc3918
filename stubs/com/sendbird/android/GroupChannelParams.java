// Stand-in for the SendBird SDK class GroupChannelParams, written from the app's calls.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/** Members (besides the creator), name and distinctness of a channel to create. */
public class GroupChannelParams {
    final List<String> userIds = new ArrayList<>();
    boolean distinct;
    String name;

    public GroupChannelParams addUserIds(List<String> userIds) {
        this.userIds.addAll(userIds);
        return this;
    }

    public GroupChannelParams setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public GroupChannelParams setName(String name) {
        this.name = name;
        return this;
    }
}
