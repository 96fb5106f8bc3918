// Stand-in for the SendBird SDK class SendBird, written from the app's calls. It talks to the
// in-process ChatService; callbacks and ChannelHandler events arrive on the main thread.
package com.sendbird.android;

import android.content.Context;

public final class SendBird {
    private SendBird() {
    }

    public enum ConnectionState { OPEN, CLOSED }

    public enum PushTokenRegistrationStatus { COMPLETE, PENDING }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    /** Events of the channels the current user is a member of. */
    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
        }

        public void onMessageDeleted(BaseChannel channel, long msgId) {
        }

        public void onReadReceiptUpdated(GroupChannel channel) {
        }

        public void onTypingStatusUpdated(GroupChannel channel) {
        }

        public void onUserJoined(GroupChannel channel, User user) {
        }
    }

    public static void init(String appId, Context context) {
        ChatService.get().init(appId);
    }

    /** Signs in as userId; the user is created on first connect. */
    public static void connect(String userId, String accessToken, ConnectHandler handler) {
        ChatService.call(handler, () -> ChatService.get().connect(userId),
                (r, e) -> handler.onConnected(r, e));
    }

    public static User getCurrentUser() {
        return ChatService.get().currentUser();
    }

    public static ConnectionState getConnectionState() {
        return ChatService.get().currentUser() != null ? ConnectionState.OPEN : ConnectionState.CLOSED;
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        ChatService.get().addHandler(identifier, handler);
    }

    public static ChannelHandler removeChannelHandler(String identifier) {
        return ChatService.get().removeHandler(identifier);
    }

    /** PENDING while nobody is connected (the token is registered on the next connect). */
    public static void registerPushTokenForCurrentUser(String token, RegisterPushTokenWithStatusHandler handler) {
        ChatService.call(handler, () -> ChatService.get().registerPushToken(token),
                (r, e) -> handler.onRegistered(r, e));
    }

    public static ApplicationUserListQuery createApplicationUserListQuery() {
        return new ApplicationUserListQuery();
    }
}
