package com.sendbird.syncmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The cached messages of the current user, kept in the database.
 */
class MessageContainer {

    interface UpsertMessageHandler {
        void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e);
    }

    /**
     * Stores the messages. A message not cached yet is inserted; a cached one is replaced only when
     * overwrite is true (a fresher copy, as from the server), and otherwise left as it is.
     * The handler is called on the calling thread.
     */
    void upsertMessages(List<BaseMessage> messages, boolean overwrite, UpsertMessageHandler handler) {
        List<BaseMessage> inserted = new ArrayList<>();
        List<BaseMessage> updated = new ArrayList<>();
        String userId = SendBirdSyncManager.getInstance().getUserId();
        SQLiteDatabase db = DatabaseController.getInstance().getDatabase();
        db.beginTransaction();
        try {
            for (BaseMessage message : messages) {
                String[] key = {userId, message.getChannelUrl(), String.valueOf(message.getMessageId())};
                ContentValues values = new ContentValues();
                values.put("created_at", message.getCreatedAt());
                values.put("data", message.serialize());
                if (exists(db, key)) {
                    if (overwrite) {
                        db.update(DatabaseController.TABLE_MESSAGES, values, "user_id = ? AND channel_url = ? AND message_id = ?", key);
                        updated.add(message);
                    }
                } else {
                    values.put("user_id", userId);
                    values.put("channel_url", message.getChannelUrl());
                    values.put("message_id", message.getMessageId());
                    db.insertOrThrow(DatabaseController.TABLE_MESSAGES, null, values);
                    inserted.add(message);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (handler != null) {
            handler.onResult(inserted, updated, null);
        }
    }

    private static boolean exists(SQLiteDatabase db, String[] key) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + DatabaseController.TABLE_MESSAGES
                + " WHERE user_id = ? AND channel_url = ? AND message_id = ?", key);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Up to limit cached messages of the channel that match the filter, from the timestamp
     * (inclusive) toward newer ones when isNext, else toward older ones, nearest first, leaving
     * out the ids in skipIds.
     */
    List<BaseMessage> getMessages(String channelUrl, MessageFilter filter, long timestamp, boolean isNext, Set<Long> skipIds, int limit) {
        List<BaseMessage> result = new ArrayList<>();
        String userId = SendBirdSyncManager.getInstance().getUserId();
        Cursor cursor = DatabaseController.getInstance().getDatabase().rawQuery("SELECT message_id, data FROM "
                        + DatabaseController.TABLE_MESSAGES + " WHERE user_id = ? AND channel_url = ? AND created_at "
                        + (isNext ? ">= ? ORDER BY created_at ASC, message_id ASC" : "<= ? ORDER BY created_at DESC, message_id DESC"),
                new String[]{userId, channelUrl, String.valueOf(timestamp)});
        try {
            while (result.size() < limit && cursor.moveToNext()) {
                if (skipIds.contains(cursor.getLong(0))) {
                    continue;
                }
                BaseMessage message = BaseMessage.buildFromSerializedData(cursor.getBlob(1));
                if (message != null && filter.matches(message)) {
                    result.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
