// Stand-in for the SendBird SDK class BaseMessage, written from the app's calls.
package com.sendbird.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of a message of the chat service; messages are equal when their ids are. Changes
 * (meta arrays) come back as new snapshots through callbacks and ChannelHandler.onMessageUpdated.
 */
public abstract class BaseMessage implements Serializable, Cloneable {
    long messageId;
    String channelUrl;
    long createdAt;
    String customType = "";
    Sender sender;
    LinkedHashMap<String, ArrayList<String>> metaArrays = new LinkedHashMap<>();

    public long getMessageId() {
        return messageId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getCustomType() {
        return customType;
    }

    public Sender getSender() {
        return sender;
    }

    public List<MessageMetaArray> getAllMetaArrays() {
        List<MessageMetaArray> list = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> e : metaArrays.entrySet()) {
            list.add(new MessageMetaArray(e.getKey(), e.getValue()));
        }
        return list;
    }

    public byte[] serialize() {
        return ChatService.toBytes(this);
    }

    public static BaseMessage buildFromSerializedData(byte[] data) {
        return (BaseMessage) ChatService.fromBytes(data);
    }

    BaseMessage copy(boolean withMetaArrays) {
        try {
            BaseMessage c = (BaseMessage) super.clone();
            c.metaArrays = new LinkedHashMap<>();
            if (withMetaArrays) {
                for (Map.Entry<String, ArrayList<String>> e : metaArrays.entrySet()) {
                    c.metaArrays.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseMessage && messageId == ((BaseMessage) o).messageId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(messageId);
    }
}
