// Stand-in for the SendBird SDK class BaseChannel, written from the app's calls.
package com.sendbird.android;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A channel of the chat service, named by its url. It reads the service's current state on each
 * call, so channels with the same url are equal and always up to date.
 */
public abstract class BaseChannel implements Serializable {
    final String url;

    public enum MessageTypeFilter { ALL, USER, FILE, ADMIN }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> list, SendBirdException e);
    }

    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface SendFileMessageHandler {
        void onSent(FileMessage message, SendBirdException e);
    }

    public interface DeleteMessageHandler {
        void onResult(SendBirdException e);
    }

    public interface MessageMetaArrayHandler {
        void onResult(BaseMessage message, SendBirdException e);
    }

    public interface UpdateMetaDataHandler {
        void onResult(Map<String, String> metaData, SendBirdException e);
    }

    BaseChannel(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return ChatService.get().channelName(url);
    }

    public byte[] serialize() {
        return ChatService.toBytes(this);
    }

    public static BaseChannel buildFromSerializedData(byte[] data) {
        return (BaseChannel) ChatService.fromBytes(data);
    }

    public void sendUserMessage(String message, SendUserMessageHandler handler) {
        ChatService.call(handler, () -> ChatService.get().send(null, url, new UserMessage(message)),
                (r, e) -> handler.onSent(r, e));
    }

    /** The file must already be uploaded: params carry its fileUrl. */
    public void sendFileMessage(FileMessageParams params, SendFileMessageHandler handler) {
        ChatService.call(handler, () -> {
            if (params.getFileUrl() == null) throw new SendBirdException("File URL required.", 400111);
            return ChatService.get().send(null, url, new FileMessage(params.getFileUrl(),
                    params.getFileName(), params.getMimeType(), params.getFileSize()));
        }, (r, e) -> handler.onSent(r, e));
    }

    /** Deletes for everyone; only the sender may. */
    public void deleteMessage(BaseMessage message, DeleteMessageHandler handler) {
        ChatService.call(handler, () -> ChatService.get().delete(url, message.messageId),
                (r, e) -> handler.onResult(e));
    }

    public void addMessageMetaArrayValues(BaseMessage message, List<MessageMetaArray> metaArrays,
            MessageMetaArrayHandler handler) {
        ChatService.call(handler, () -> ChatService.get().updateMetaArrays(url, message.messageId, null, metaArrays),
                (r, e) -> handler.onResult(r, e));
    }

    public void deleteMessageMetaArrayKeys(BaseMessage message, List<String> keys, MessageMetaArrayHandler handler) {
        ChatService.call(handler, () -> ChatService.get().updateMetaArrays(url, message.messageId, keys, null),
                (r, e) -> handler.onResult(r, e));
    }

    /** Sets these keys of the channel's metadata, adding the ones it lacks. */
    public void updateMetaData(Map<String, String> metaData, UpdateMetaDataHandler handler) {
        ChatService.call(handler, () -> ChatService.get().updateMetaData(url, metaData),
                (r, e) -> handler.onResult(r, e));
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(url);
    }

    /** Messages at or after (inclusive) / after timestamp, oldest first unless reverse. */
    public void getNextMessagesByTimestamp(long timestamp, boolean isInclusive, int limit, boolean reverse,
            MessageTypeFilter messageType, String customType, List<String> senderUserIds, GetMessagesHandler handler) {
        ChatService.call(handler, () -> ChatService.get().messages(url, timestamp, isInclusive, 0, limit, reverse,
                messageType, customType, senderUserIds, true), (r, e) -> handler.onResult(r, e));
    }

    /** Messages at or before (inclusive) / before timestamp, oldest first unless reverse. */
    public void getPreviousMessagesByTimestamp(long timestamp, boolean isInclusive, int limit, boolean reverse,
            MessageTypeFilter messageType, String customType, List<String> senderUserIds, GetMessagesHandler handler) {
        ChatService.call(handler, () -> ChatService.get().messages(url, timestamp, isInclusive, limit, 0, reverse,
                messageType, customType, senderUserIds, true), (r, e) -> handler.onResult(r, e));
    }

    /** Up to prevLimit messages at or before timestamp and nextLimit after it. */
    public void getPreviousAndNextMessagesByTimestamp(long timestamp, int prevLimit, int nextLimit, boolean reverse,
            MessageTypeFilter messageType, String customType, List<String> senderUserIds, GetMessagesHandler handler) {
        ChatService.call(handler, () -> ChatService.get().messages(url, timestamp, true, prevLimit, nextLimit,
                reverse, messageType, customType, senderUserIds, true), (r, e) -> handler.onResult(r, e));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseChannel && url.equals(((BaseChannel) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
