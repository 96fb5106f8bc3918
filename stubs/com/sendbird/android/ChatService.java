// Stand-in for SendBird's chat service (the server behind the SDK; no SDK class of this name),
// written from the app's calls: one in-process service holding users, group channels, messages,
// meta arrays, channel metadata, read receipts, typing and push tokens. The SDK classes call it;
// SendBirdServer lets runs and tests act as other users. The "device" is the current user: its
// callbacks and ChannelHandler events are posted to the main thread.
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Unlike the SendBird SDK, which sends each request over the network in the background and returns
 * at once, call runs every operation synchronously on the calling thread under this single
 * instance's lock, so the state change has already happened when a method such as connect or
 * sendUserMessage returns. Only the completion callback and the ChannelHandler events are posted
 * to the main thread, after that.
 */
final class ChatService {
    interface Op<T> {
        T run() throws SendBirdException;
    }

    interface Done<T> {
        void done(T result, SendBirdException e);
    }

    private static final class Channel {
        final String url;
        final String name;
        final boolean distinct;
        final long createdAt;
        final Set<String> members = new LinkedHashSet<>();
        final List<BaseMessage> messages = new ArrayList<>(); // oldest first
        final Map<String, String> metaData = new LinkedHashMap<>();
        final Map<String, Long> lastRead = new HashMap<>();
        final Set<String> typing = new HashSet<>();

        Channel(String url, String name, boolean distinct, long createdAt) {
            this.url = url;
            this.name = name;
            this.distinct = distinct;
            this.createdAt = createdAt;
        }
    }

    private static final ChatService INSTANCE = new ChatService();
    private static final Channel NONE = new Channel("", "", false, 0);

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> pushTokens = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, SendBird.ChannelHandler> handlers = new LinkedHashMap<>();
    private String appId;
    private String currentUserId;
    private String pendingPushToken;
    private long lastMessageId;
    private long lastTime;
    private long channelCount;

    static ChatService get() {
        return INSTANCE;
    }

    /** Runs op now; its result or error goes to done on the main thread, if there is a handler. */
    static <T> void call(Object handler, Op<T> op, Done<T> done) {
        T result = null;
        SendBirdException error = null;
        try {
            result = op.run();
        } catch (SendBirdException e) {
            error = e;
        }
        if (handler == null) return;
        T r = result;
        SendBirdException err = error;
        post(() -> done.done(r, err));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static byte[] toBytes(Serializable o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Null when the data is not a serialized object. */
    static Object fromBytes(byte[] data) {
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    // Connection, users, push tokens, handlers

    synchronized void init(String appId) {
        this.appId = appId;
    }

    synchronized User connect(String userId) throws SendBirdException {
        if (appId == null) throw new SendBirdException("SendBird.init must be called first.", 800100);
        if (userId == null || userId.isEmpty()) throw new SendBirdException("Invalid user id.", 400111);
        User user = users.computeIfAbsent(userId, id -> new User(id, "", ""));
        currentUserId = userId;
        if (pendingPushToken != null) addToken(userId, pendingPushToken);
        pendingPushToken = null;
        return copy(user);
    }

    synchronized User currentUser() {
        return currentUserId == null ? null : copy(users.get(currentUserId));
    }

    synchronized SendBird.PushTokenRegistrationStatus registerPushToken(String token) {
        if (currentUserId == null) {
            pendingPushToken = token;
            return SendBird.PushTokenRegistrationStatus.PENDING;
        }
        addToken(currentUserId, token);
        return SendBird.PushTokenRegistrationStatus.COMPLETE;
    }

    private void addToken(String userId, String token) {
        List<String> tokens = pushTokens.computeIfAbsent(userId, k -> new ArrayList<>());
        if (!tokens.contains(token)) tokens.add(token);
    }

    synchronized List<String> pushTokens(String userId) {
        return new ArrayList<>(pushTokens.getOrDefault(userId, Collections.emptyList()));
    }

    synchronized void addHandler(String id, SendBird.ChannelHandler handler) {
        handlers.put(id, handler);
    }

    synchronized SendBird.ChannelHandler removeHandler(String id) {
        return handlers.remove(id);
    }

    synchronized List<User> users(List<String> ids) throws SendBirdException {
        me();
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (ids == null || ids.contains(u.userId)) out.add(copy(u));
        return out;
    }

    synchronized User createUser(String userId, String nickname, String profileUrl) {
        User user = users.computeIfAbsent(userId, id -> new User(id, "", ""));
        user.nickname = nickname == null ? "" : nickname;
        user.profileUrl = profileUrl == null ? "" : profileUrl;
        return copy(user);
    }

    synchronized void reset() {
        users.clear();
        pushTokens.clear();
        channels.clear();
        handlers.clear();
        currentUserId = null;
        pendingPushToken = null;
    }

    // Channels

    synchronized GroupChannel createChannel(String creatorId, List<String> userIds, String name, boolean distinct)
            throws SendBirdException {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(as(creatorId));
        ids.addAll(userIds);
        for (String id : ids) {
            if (!users.containsKey(id)) throw new SendBirdException("User not found: " + id, 400201);
        }
        if (distinct) {
            for (Channel c : channels.values()) {
                if (c.distinct && c.members.equals(ids)) return new GroupChannel(c.url);
            }
        }
        Channel c = new Channel("group_channel_" + (++channelCount), name == null ? "" : name, distinct, now());
        channels.put(c.url, c);
        join(c, ids);
        return new GroupChannel(c.url);
    }

    synchronized Object invite(String url, List<String> userIds) throws SendBirdException {
        Channel c = memberChannel(me(), url);
        for (String id : userIds) {
            if (!users.containsKey(id)) throw new SendBirdException("User not found: " + id, 400201);
        }
        join(c, userIds);
        return null;
    }

    private void join(Channel c, Collection<String> ids) {
        List<String> added = new ArrayList<>();
        for (String id : ids) if (c.members.add(id)) added.add(id);
        for (String id : added) {
            User user = copy(users.get(id));
            fire(c, h -> h.onUserJoined(new GroupChannel(c.url), user));
        }
    }

    synchronized GroupChannel getChannel(String url) throws SendBirdException {
        me();
        return new GroupChannel(channel(url).url);
    }

    /** Channels of userId (the current user when null), newest activity first. */
    synchronized List<GroupChannel> myChannels(String userId, List<String> exactUserIds) throws SendBirdException {
        String id = as(userId);
        Set<String> exact = null;
        if (exactUserIds != null) {
            exact = new HashSet<>(exactUserIds);
            exact.add(id);
        }
        List<Channel> list = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.members.contains(id) && (exact == null || c.members.equals(exact))) list.add(c);
        }
        list.sort((a, b) -> Long.compare(activity(b), activity(a)));
        List<GroupChannel> out = new ArrayList<>();
        for (Channel c : list) out.add(new GroupChannel(c.url));
        return out;
    }

    List<GroupChannel> myChannels(List<String> exactUserIds) throws SendBirdException {
        return myChannels(null, exactUserIds);
    }

    private static long activity(Channel c) {
        return c.messages.isEmpty() ? c.createdAt : c.messages.get(c.messages.size() - 1).createdAt;
    }

    synchronized String channelName(String url) {
        return channelOrNone(url).name;
    }

    synchronized List<Member> members(String url) {
        List<Member> out = new ArrayList<>();
        for (String id : channelOrNone(url).members) out.add(new Member(users.get(id)));
        return out;
    }

    synchronized BaseMessage lastMessage(String url) {
        List<BaseMessage> messages = channelOrNone(url).messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).copy(true);
    }

    synchronized Map<String, String> metaData(String url) {
        return new LinkedHashMap<>(channelOrNone(url).metaData);
    }

    synchronized Map<String, String> updateMetaData(String url, Map<String, String> data) throws SendBirdException {
        memberChannel(me(), url).metaData.putAll(data);
        return new LinkedHashMap<>(data);
    }

    /** Members who have (read) or have not read the message; never its sender. */
    synchronized List<Member> readMembers(String url, BaseMessage message, boolean includeMe, boolean read) {
        List<Member> out = new ArrayList<>();
        if (message == null) return out;
        Channel c = channelOrNone(url);
        for (String id : c.members) {
            if (id.equals(message.sender.userId) || (!includeMe && id.equals(currentUserId))) continue;
            Long at = c.lastRead.get(id);
            if ((at != null && at >= message.createdAt) == read) out.add(new Member(users.get(id)));
        }
        return out;
    }

    /** False when there is no such member (or, for the current user, no connection). */
    synchronized boolean markAsRead(String userId, String url) {
        String id = userId != null ? userId : currentUserId;
        Channel c = channels.get(url);
        if (id == null || c == null || !c.members.contains(id)) return false;
        c.lastRead.put(id, now());
        fire(c, h -> h.onReadReceiptUpdated(new GroupChannel(url)));
        return true;
    }

    synchronized boolean setTyping(String userId, String url, boolean typing) {
        String id = userId != null ? userId : currentUserId;
        Channel c = channels.get(url);
        if (id == null || c == null || !c.members.contains(id)) return false;
        if (typing ? c.typing.add(id) : c.typing.remove(id)) {
            fire(c, h -> h.onTypingStatusUpdated(new GroupChannel(url)));
        }
        return true;
    }

    /** Whether a member other than the current user is typing. */
    synchronized boolean isTyping(String url) {
        for (String id : channelOrNone(url).typing) if (!id.equals(currentUserId)) return true;
        return false;
    }

    // Messages

    /** Stores m as sent by userId (the current user when null) and returns a snapshot of it. */
    @SuppressWarnings("unchecked")
    synchronized <T extends BaseMessage> T send(String userId, String url, T m) throws SendBirdException {
        String id = as(userId);
        Channel c = memberChannel(id, url);
        m.messageId = ++lastMessageId;
        m.channelUrl = url;
        m.createdAt = now();
        m.sender = new Sender(users.get(id));
        c.messages.add(m);
        c.lastRead.put(id, m.createdAt);
        T copy = (T) m.copy(true);
        if (!id.equals(currentUserId)) fire(c, h -> h.onMessageReceived(new GroupChannel(url), copy));
        return copy;
    }

    synchronized Object delete(String url, long messageId) throws SendBirdException {
        String me = me();
        Channel c = memberChannel(me, url);
        BaseMessage m = find(c, messageId);
        if (!me.equals(m.sender.userId)) throw new SendBirdException("Only the sender can delete it.", 400108);
        c.messages.remove(m);
        fire(c, h -> h.onMessageDeleted(new GroupChannel(url), messageId));
        return null;
    }

    /** Deletes the keys, then adds the values that each key lacks. */
    synchronized BaseMessage updateMetaArrays(String url, long messageId, List<String> deleteKeys,
            List<MessageMetaArray> add) throws SendBirdException {
        Channel c = memberChannel(me(), url);
        BaseMessage m = find(c, messageId);
        if (deleteKeys != null) for (String key : deleteKeys) m.metaArrays.remove(key);
        if (add != null) {
            for (MessageMetaArray a : add) {
                List<String> values = m.metaArrays.computeIfAbsent(a.getKey(), k -> new ArrayList<>());
                for (String v : a.getValue()) if (!values.contains(v)) values.add(v);
            }
        }
        BaseMessage copy = m.copy(true);
        fire(c, h -> h.onMessageUpdated(new GroupChannel(url), copy));
        return copy;
    }

    /**
     * Up to prev matching messages before ts and next after it, oldest first (newest first when
     * reverse). With inclusive, messages at ts count as before when prev > 0, else as after.
     */
    synchronized List<BaseMessage> messages(String url, long ts, boolean inclusive, int prev, int next,
            boolean reverse, BaseChannel.MessageTypeFilter type, String customType, List<String> senderIds,
            boolean withMetaArrays) throws SendBirdException {
        Channel c = memberChannel(me(), url);
        List<BaseMessage> before = new ArrayList<>();
        List<BaseMessage> after = new ArrayList<>();
        for (BaseMessage m : c.messages) {
            if (!matches(m, type, customType, senderIds)) continue;
            boolean atTs = inclusive && m.createdAt == ts;
            if (m.createdAt < ts || (atTs && prev > 0)) before.add(m);
            else if (m.createdAt > ts || atTs) after.add(m);
        }
        List<BaseMessage> out = new ArrayList<>();
        for (BaseMessage m : before.subList(Math.max(0, before.size() - prev), before.size())) {
            out.add(m.copy(withMetaArrays));
        }
        for (BaseMessage m : after.subList(0, Math.min(next, after.size()))) out.add(m.copy(withMetaArrays));
        if (reverse) Collections.reverse(out);
        return out;
    }

    synchronized List<BaseMessage> allMessages(String url) throws SendBirdException {
        List<BaseMessage> out = new ArrayList<>();
        for (BaseMessage m : channel(url).messages) out.add(m.copy(true));
        return out;
    }

    private static boolean matches(BaseMessage m, BaseChannel.MessageTypeFilter type, String customType,
            List<String> senderIds) {
        if (type == BaseChannel.MessageTypeFilter.ADMIN // no admin messages are ever sent
                || (type == BaseChannel.MessageTypeFilter.USER && !(m instanceof UserMessage))
                || (type == BaseChannel.MessageTypeFilter.FILE && !(m instanceof FileMessage))) {
            return false;
        }
        if (customType != null && !customType.isEmpty() && !customType.equals(m.customType)) return false;
        return senderIds == null || senderIds.isEmpty() || senderIds.contains(m.sender.userId);
    }

    // Helpers

    /** Posts the event to the handlers registered now, when the current user is a member. */
    private void fire(Channel c, Consumer<SendBird.ChannelHandler> event) {
        if (currentUserId == null || !c.members.contains(currentUserId)) return;
        List<SendBird.ChannelHandler> list = new ArrayList<>(handlers.values());
        post(() -> {
            for (SendBird.ChannelHandler h : list) event.accept(h);
        });
    }

    /** A new time for each event, so times are unique and rising even on a frozen test clock. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String me() throws SendBirdException {
        if (currentUserId == null) throw new SendBirdException("Connection must be made first.", 800101);
        return currentUserId;
    }

    private String as(String userId) throws SendBirdException {
        return userId != null ? userId : me();
    }

    private Channel channelOrNone(String url) {
        return channels.getOrDefault(url, NONE);
    }

    private Channel channel(String url) throws SendBirdException {
        Channel c = channels.get(url);
        if (c == null) throw new SendBirdException("Channel not found: " + url, 400201);
        return c;
    }

    private Channel memberChannel(String userId, String url) throws SendBirdException {
        Channel c = channel(url);
        if (!c.members.contains(userId)) throw new SendBirdException(userId + " is not a member.", 400108);
        return c;
    }

    private static BaseMessage find(Channel c, long messageId) throws SendBirdException {
        for (BaseMessage m : c.messages) if (m.messageId == messageId) return m;
        throw new SendBirdException("Message not found: " + messageId, 400201);
    }

    private static User copy(User u) {
        return new User(u.userId, u.nickname, u.profileUrl);
    }
}
