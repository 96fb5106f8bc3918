// Stand-in for SendBird's server side (no SDK class of this name), written for runs and tests:
// it acts on the in-process ChatService as other people. Calls are synchronous; the app's
// device hears of them through its ChannelHandlers on the main thread. Errors throw
// IllegalStateException.
package com.sendbird.android;

import java.util.List;

public final class SendBirdServer {
    private SendBirdServer() {
    }

    /** Creates the user, or updates the nickname and picture of an existing one. */
    public static User createUser(String userId, String nickname, String profileUrl) {
        return ChatService.get().createUser(userId, nickname, profileUrl);
    }

    /** Created by the first member; a distinct channel with the same members is reused. */
    public static GroupChannel createChannel(List<String> memberIds, String name, boolean distinct) {
        return run(() -> ChatService.get().createChannel(memberIds.get(0), memberIds, name, distinct));
    }

    public static UserMessage sendUserMessage(String asUserId, String channelUrl, String text) {
        return run(() -> ChatService.get().send(asUserId, channelUrl, new UserMessage(text)));
    }

    public static FileMessage sendFileMessage(String asUserId, String channelUrl, String fileUrl, String name,
            String mimeType, int size) {
        return run(() -> ChatService.get().send(asUserId, channelUrl, new FileMessage(fileUrl, name, mimeType, size)));
    }

    public static void markAsRead(String asUserId, String channelUrl) {
        if (!ChatService.get().markAsRead(asUserId, channelUrl)) throw notMember(asUserId, channelUrl);
    }

    public static void setTyping(String asUserId, String channelUrl, boolean typing) {
        if (!ChatService.get().setTyping(asUserId, channelUrl, typing)) throw notMember(asUserId, channelUrl);
    }

    /** The user's channels, newest activity first. */
    public static List<GroupChannel> getChannels(String userId) {
        return run(() -> ChatService.get().myChannels(userId, null));
    }

    /** All messages of the channel, oldest first, with their meta arrays. */
    public static List<BaseMessage> getMessages(String channelUrl) {
        return run(() -> ChatService.get().allMessages(channelUrl));
    }

    public static List<String> getPushTokens(String userId) {
        return ChatService.get().pushTokens(userId);
    }

    /** Forgets all users, channels, messages, tokens, handlers and the connection. */
    public static void reset() {
        ChatService.get().reset();
    }

    private static <T> T run(ChatService.Op<T> op) {
        try {
            return op.run();
        } catch (SendBirdException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static IllegalStateException notMember(String userId, String channelUrl) {
        return new IllegalStateException(userId + " is not a member of " + channelUrl);
    }
}
