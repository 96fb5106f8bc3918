package com.sendbird.syncmanager;

/**
 * A thread that syncs in the background and exposes how far it got.
 */
abstract class BackgroundSyncThread extends Thread {
    enum SyncState {
        INIT, RUNNING, PAUSED, FINISHED
    }

    protected volatile SyncState mSyncState = SyncState.INIT;

    SyncState getSyncState() {
        return mSyncState;
    }
}
