/*
 * Stands in for the maker's backup tool library: the service base class an app extends so that a
 * backup client can bind it, ask for backup, restore, isBackedUp or cancel, and follow progress.
 */
package com.melrolia.backuptool;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public abstract class BackupRestoreService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private volatile int mProgress;

    public abstract Bundle backup(Bundle bundle);

    public abstract Bundle restore(Bundle bundle);

    public abstract Bundle isBackedUp(Bundle bundle);

    public abstract Bundle cancel(Bundle bundle);

    /**
     * Records how far the running backup or restore is, in percent, for the bound client.
     */
    protected void updateProgress(int percent) {
        mProgress = percent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * What a client gets from bindService: the service to call and the last progress reported.
     */
    public class LocalBinder extends Binder {
        public BackupRestoreService getService() {
            return BackupRestoreService.this;
        }

        public int getProgress() {
            return mProgress;
        }
    }
}
