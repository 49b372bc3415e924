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

import java.util.function.IntConsumer;

public abstract class BackupRestoreService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private volatile IntConsumer mProgressListener;

    public abstract Bundle backup(Bundle bundle);

    public abstract Bundle restore(Bundle bundle);

    public abstract Bundle isBackedUp(Bundle bundle);

    public abstract Bundle cancel(Bundle bundle);

    /**
     * Hands how far the running backup or restore is, in percent, to the bound client's listener.
     */
    protected void updateProgress(int percent) {
        IntConsumer listener = mProgressListener;
        if (listener != null) {
            listener.accept(percent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * What a client gets from bindService: the service to call, and where its progress goes.
     */
    public class LocalBinder extends Binder {
        public BackupRestoreService getService() {
            return BackupRestoreService.this;
        }

        public void setProgressListener(IntConsumer listener) {
            mProgressListener = listener;
        }
    }
}
