package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.UserMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which messages a collection and its chunks hold. A null or empty custom type or sender list
 * matches any message.
 */
public class MessageFilter {
    private final BaseChannel.MessageTypeFilter mMessageTypeFilter;
    private final String mCustomType;
    private final List<String> mSenderUserIds;

    public MessageFilter(BaseChannel.MessageTypeFilter messageTypeFilter, String customType, List<String> senderUserIds) {
        mMessageTypeFilter = messageTypeFilter == null ? BaseChannel.MessageTypeFilter.ALL : messageTypeFilter;
        mCustomType = customType;
        mSenderUserIds = senderUserIds == null ? null : Collections.unmodifiableList(new ArrayList<>(senderUserIds));
    }

    public BaseChannel.MessageTypeFilter getMessageTypeFilter() {
        return mMessageTypeFilter;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public List<String> getSenderUserIds() {
        return mSenderUserIds;
    }

    boolean matches(BaseMessage message) {
        boolean isUser = message instanceof UserMessage;
        boolean isFile = message instanceof FileMessage;
        switch (mMessageTypeFilter) {
            case USER:
                if (!isUser) return false;
                break;
            case FILE:
                if (!isFile) return false;
                break;
            case ADMIN:
                if (isUser || isFile) return false;
                break;
            default:
                break;
        }
        if (mCustomType != null && !mCustomType.isEmpty() && !mCustomType.equals(message.getCustomType())) {
            return false;
        }
        if (mSenderUserIds != null && !mSenderUserIds.isEmpty()) {
            String senderId = isUser ? ((UserMessage) message).getSender().getUserId()
                    : isFile ? ((FileMessage) message).getSender().getUserId() : null;
            return senderId != null && mSenderUserIds.contains(senderId);
        }
        return true;
    }

    /**
     * Identifies the filter in the database: filters with equal keys select the same messages.
     */
    String getKey() {
        StringBuilder key = new StringBuilder(mMessageTypeFilter.name()).append('\u0001');
        if (mCustomType != null) key.append(mCustomType);
        key.append('\u0001');
        if (mSenderUserIds != null) {
            List<String> ids = new ArrayList<>(mSenderUserIds);
            Collections.sort(ids);
            for (String id : ids) key.append(id).append('\u0002');
        }
        return key.toString();
    }
}
