// Stand-in for the SendBird SDK class GroupChannel, written from the app's calls.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A group channel of the chat service (see BaseChannel: a live view by url). */
public class GroupChannel extends BaseChannel {

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelInviteHandler {
        void onResult(SendBirdException e);
    }

    GroupChannel(String url) {
        super(url);
    }

    public static GroupChannel buildFromSerializedData(byte[] data) {
        return (GroupChannel) ChatService.fromBytes(data);
    }

    public List<Member> getMembers() {
        return ChatService.get().members(url);
    }

    public int getMemberCount() {
        return getMembers().size();
    }

    public BaseMessage getLastMessage() {
        return ChatService.get().lastMessage(url);
    }

    /** The channel's metadata as last set by updateMetaData (by any member). */
    public Map<String, String> getCachedMetaData() {
        return ChatService.get().metaData(url);
    }

    /** Members other than the sender (and, unless includeAllMembers, the current user) who read it. */
    public List<Member> getReadMembers(BaseMessage message, boolean includeAllMembers) {
        return ChatService.get().readMembers(url, message, includeAllMembers, true);
    }

    public List<Member> getUnreadMembers(BaseMessage message, boolean includeAllMembers) {
        return ChatService.get().readMembers(url, message, includeAllMembers, false);
    }

    /** The current user has read everything up to now. */
    public void markAsRead() {
        ChatService.get().markAsRead(null, url);
    }

    /** Whether another member is typing. */
    public boolean isTyping() {
        return ChatService.get().isTyping(url);
    }

    public void startTyping() {
        ChatService.get().setTyping(null, url, true);
    }

    public void endTyping() {
        ChatService.get().setTyping(null, url, false);
    }

    public void invite(List<User> users, GroupChannelInviteHandler handler) {
        List<String> ids = new ArrayList<>();
        for (User u : users) ids.add(u.userId);
        ChatService.call(handler, () -> ChatService.get().invite(url, ids), (r, e) -> handler.onResult(e));
    }

    public static void getChannel(String channelUrl, GroupChannelGetHandler handler) {
        ChatService.call(handler, () -> ChatService.get().getChannel(channelUrl), (r, e) -> handler.onResult(r, e));
    }

    /** A distinct channel with the same members is reused instead of created again. */
    public static void createChannel(GroupChannelParams params, GroupChannelCreateHandler handler) {
        ChatService.call(handler, () -> ChatService.get().createChannel(null, params.userIds, params.name,
                params.distinct), (r, e) -> handler.onResult(r, e));
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }
}
