package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;

/**
 * Called once when an operation ends; e is null on success.
 */
public interface CompletionHandler {
    void onCompleted(SendBirdException e);
}
