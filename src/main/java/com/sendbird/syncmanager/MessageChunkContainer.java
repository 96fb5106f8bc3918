package com.sendbird.syncmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's message chunks, kept in the database. Methods are synchronized, since both
 * sync threads of a channel merge into the store.
 */
class MessageChunkContainer {

    /**
     * The stored chunk of that channel and filter which covers the timestamp, or null. When several
     * do, leftMost picks the one reaching furthest back, otherwise the one reaching furthest forward.
     */
    synchronized MessageChunk getChunkByTimestamp(String channelUrl, MessageFilter filter, long timestamp, boolean leftMost) {
        MessageChunk found = null;
        for (MessageChunk chunk : getChunks(channelUrl, filter)) {
            if (!chunk.covers(timestamp)) {
                continue;
            }
            if (found == null
                    || (leftMost ? chunk.getStartAt() < found.getStartAt() : chunk.getEndAt() > found.getEndAt())) {
                found = chunk;
            }
        }
        return found;
    }

    /**
     * Merges every stored chunk of the same channel and filter that overlaps the given chunk into
     * it, deletes them, and stores the given chunk.
     */
    synchronized void mergeIntersectedChunks(MessageChunk chunk, CompletionHandler handler) {
        SQLiteDatabase db = DatabaseController.getInstance().getDatabase();
        db.beginTransaction();
        try {
            boolean merged = true;
            // A merge widens the chunk, which may then reach further chunks.
            while (merged) {
                merged = false;
                for (MessageChunk other : getChunks(chunk.getChannelUrl(), chunk.getFilter())) {
                    if (other.getId() != chunk.getId() && chunk.intersects(other)) {
                        chunk.merge(other);
                        db.delete(DatabaseController.TABLE_CHUNKS, "id = ?", new String[]{String.valueOf(other.getId())});
                        merged = true;
                    }
                }
            }
            store(db, chunk);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    /**
     * Stores the chunk, inserting it the first time.
     */
    synchronized void upsertChunk(MessageChunk chunk, CompletionHandler handler) {
        store(DatabaseController.getInstance().getDatabase(), chunk);
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    /**
     * Marks the newer edge of every chunk of the current user as not synced: messages may have
     * arrived since it was.
     */
    synchronized void resetEndSynced() {
        ContentValues values = new ContentValues();
        values.put("end_synced", 0);
        DatabaseController.getInstance().getDatabase().update(DatabaseController.TABLE_CHUNKS, values,
                "user_id = ?", new String[]{SendBirdSyncManager.getInstance().getUserId()});
    }

    private void store(SQLiteDatabase db, MessageChunk chunk) {
        ContentValues values = new ContentValues();
        values.put("start_at", chunk.getStartAt());
        values.put("end_at", chunk.getEndAt());
        values.put("start_synced", chunk.isStartSynced() ? 1 : 0);
        values.put("end_synced", chunk.isEndSynced() ? 1 : 0);
        if (chunk.getId() != 0
                && db.update(DatabaseController.TABLE_CHUNKS, values, "id = ?", new String[]{String.valueOf(chunk.getId())}) > 0) {
            return;
        }
        values.put("user_id", SendBirdSyncManager.getInstance().getUserId());
        values.put("channel_url", chunk.getChannelUrl());
        values.put("filter_key", chunk.getFilter().getKey());
        chunk.setId(db.insertOrThrow(DatabaseController.TABLE_CHUNKS, null, values));
    }

    private List<MessageChunk> getChunks(String channelUrl, MessageFilter filter) {
        List<MessageChunk> chunks = new ArrayList<>();
        Cursor cursor = DatabaseController.getInstance().getDatabase().rawQuery("SELECT id, start_at, end_at, start_synced, end_synced FROM "
                        + DatabaseController.TABLE_CHUNKS + " WHERE user_id = ? AND channel_url = ? AND filter_key = ?",
                new String[]{SendBirdSyncManager.getInstance().getUserId(), channelUrl, filter.getKey()});
        try {
            while (cursor.moveToNext()) {
                MessageChunk chunk = new MessageChunk(channelUrl, cursor.getLong(1), cursor.getLong(2), filter);
                chunk.setId(cursor.getLong(0));
                chunk.setStartSynced(cursor.getInt(3) != 0);
                chunk.setEndSynced(cursor.getInt(4) != 0);
                chunks.add(chunk);
            }
        } finally {
            cursor.close();
        }
        return chunks;
    }
}
