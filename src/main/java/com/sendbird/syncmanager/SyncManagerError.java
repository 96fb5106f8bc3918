/*
 * Turns the sync manager's own error codes into SendBirdExceptions that carry a fixed message and
 * the code.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.SendBirdException;

/**
 * Errors of the sync manager itself, as SendBirdExceptions carrying their code.
 */
class SyncManagerError {
    /**
     * MessageCollection.fetch completes with this code when no MessageManager has been set up, and
     * with FETCH_IN_PROGRESS when that direction already has a fetch waiting.
     */
    static final int NOT_SET_UP = 810100;
    static final int FETCH_IN_PROGRESS = 810200;
    static final int INVALID_SETUP_ARGUMENTS = 810300;

    /**
     * Builds a new exception on each call; for example, 810200 yields the in-progress message with
     * code 810200.
     */
    static SendBirdException getException(int code) {
        String message;
        switch (code) {
            case NOT_SET_UP:
                message = "SendBirdSyncManager is not set up. Call SendBirdSyncManager.setup() first.";
                break;
            case FETCH_IN_PROGRESS:
                message = "A fetch in this direction is already in progress.";
                break;
            case INVALID_SETUP_ARGUMENTS:
                message = "Invalid setup arguments: context and user id must not be null.";
                break;
            // An unknown code keeps its own value and gets this generic message.
            default:
                message = "SyncManager error.";
        }
        return new SendBirdException(message, code);
    }
}
