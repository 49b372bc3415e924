/*
 * Drives an FM receiver through FMRadioNative and plays its audio through a MediaPlayer.
 * registerClient builds the player and starts the event listener. enable and disable each hand the
 * native open and power work to a new worker thread and return at once. The outcome is posted to
 * mRxEvents on the main thread as ENABLE_EVNET or DISABLE_EVNET, carrying 1.0F for success and
 * 0.0F for failure. The two threads share the volatile mIsDeviceOpen and mIsPowerUp flags, and a
 * disable waits for the last enable thread before it reads them. registerClient should run before
 * enable, because starting audio uses the player it creates.
 */
package com.melrolia.layer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.melrolia.fmradio.DBLog;
import com.melrolia.fmradio.FMRadioService;
import com.mediatek.FMRadio.FMRadioNative;

import java.io.IOException;

public class FmTransceiver {
    private static final String TAG = "FMRadiolayer";
    /**
     * Static, so one value is shared by every instance; it is passed to the event listener and to
     * FmConfig.fmConfigure.
     */
    protected static int sFd;
    protected static final int FM_RX = 1;

    public static final int FM_DE_EMP75 = 0;
    public static final int FM_DE_EMP50 = 1;

    public static final int FM_CHSPACE_100_KHZ = 1;
    public static final int FM_CHSPACE_50_KHZ = 2;

    public static final int FM_RDS_STD_RBDS = 0;
    public static final int FM_RDS_STD_RDS = 1;
    public static final int FM_RDS_STD_NONE = 2;

    protected FmRxControls mControl;
    /**
     * registerClient starts it and unregisterClient stops it. The worker threads report enable and
     * disable results through its FmLayerCallback.
     */
    protected FmRxEventListner mRxEvents;
    protected FmRxRdsData mRdsData;

    /**
     * Set by EnableThread once opendev succeeds and cleared by DisableThread once closedev
     * succeeds. It is volatile because those threads write it while other threads read it.
     */
    private volatile boolean mIsDeviceOpen = false;
    /**
     * Set after powerup succeeds and cleared after powerdown succeeds, on the same worker threads
     * as mIsDeviceOpen.
     */
    protected volatile boolean mIsPowerUp = false;

    /**
     * Built by registerClient and rebuilt by the error listener. DisableThread resets it and sets
     * its data source again so the next enable can prepare it.
     */
    private MediaPlayer mFMPlayer = null;
    /**
     * Kept so DisableThread can join the most recent enable before it checks the flags.
     */
    private EnableThread mEnableThread = null;
    private DisableThread mDisableThread = null;
    /**
     * When the media server dies (MEDIA_ERROR_SERVER_DIED), the player is rebuilt with the same FM
     * data source and restarted. Returning true marks the error as handled. Returning false reports
     * that the rebuild itself threw.
     */
    private MediaPlayer.OnErrorListener playerErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            DBLog.i(TAG, "onError: onError");
            if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                DBLog.i(TAG, "onError: MEDIA_SERVER_DIED");
                // The dead player is released before the new one is built, so its native resources
                // are not held alongside the replacement.
                mFMPlayer.release();
                mFMPlayer = new MediaPlayer();
                // The listener is attached to the new player as well, so a later server death is
                // handled the same way.
                mFMPlayer.setOnErrorListener(playerErrorListener);
                try {
                    mFMPlayer.setDataSource("MEDIATEK://MEDIAPLAYER_PLAYERTYPE_FM");
                    mFMPlayer.prepare();
                    mFMPlayer.start();
                } catch (IOException ex) {
                    DBLog.e(TAG, "setDataSource: " + ex);
                    return false;
                } catch (IllegalArgumentException ex) {
                    DBLog.e(TAG, "setDataSource: " + ex);
                    return false;
                } catch (IllegalStateException ex) {
                    DBLog.e(TAG, "setDataSource: " + ex);
                    return false;
                }
            }
            // Every other error code also reaches this line, so it is reported as handled without
            // a rebuild.
            return true;
        }
    };

    /**
     * Creates the player and sets its data source before the listener starts. Data source failures
     * are only logged, so the player exists even if it is unusable. A null callback starts no
     * listener and returns false, but the player is still replaced; the previous one is released.
     */
    public boolean registerClient(FmRxEvCallbacks callback) {
        if (mFMPlayer != null) {
            mFMPlayer.release();
        }
        mFMPlayer = new MediaPlayer();
        mFMPlayer.setOnErrorListener(playerErrorListener);
        try {
            mFMPlayer.setDataSource("MEDIATEK://MEDIAPLAYER_PLAYERTYPE_FM");
        } catch (IOException ex) {
            DBLog.e(TAG, "setDataSource: " + ex);
        } catch (IllegalArgumentException ex) {
            DBLog.e(TAG, "setDataSource: " + ex);
        } catch (IllegalStateException ex) {
            DBLog.e(TAG, "setDataSource: " + ex);
        }
        if (callback != null) {
            // The listener gets the shared sFd together with the callback, and it is started only
            // after the player exists.
            mRxEvents.startListner(sFd, callback);
            return true;
        } else {
            DBLog.d(TAG, "Null, do nothing");
            return false;
        }
    }

    /**
     * Failures here are logged and never thrown to the caller; false is returned when enabling
     * failed. Enabling prepares and starts the player only when it is not already playing.
     * Disabling stops it only when it is playing, and a null player is ignored on that path.
     */
    public boolean enableFMAudio(boolean bEnable) {
        boolean bRet = true;
        DBLog.d(TAG, ">>> FMRadioService.enableFMAudio: " + bEnable);
        if (bEnable) {
            /* start to play FM audio */
            DBLog.i(TAG, "FM get audio Focus");
            try {
                // Preparing a player that is already started throws IllegalStateException, so the
                // playing check skips both prepare and start.
                if (mFMPlayer.isPlaying()) {
                    DBLog.d(TAG, "warning: FM audio is already enabled.");
                } else {
                    // prepare is synchronous and blocks until the player is ready; when called
                    // from EnableThread it runs on that worker, not on the main thread.
                    mFMPlayer.prepare();
                    mFMPlayer.start();
                    DBLog.d(TAG, "Start FM audio.");
                }
            } catch (IOException e) {
                DBLog.e(TAG, "Exception: Cannot call MediaPlayer prepare IOException.", e);
                bRet = false;
            } catch (IllegalStateException e) {
                DBLog.e(TAG, "Exception: Cannot call MediaPlayer prepare IllegalStateException.", e);
                bRet = false;
            } catch (IllegalArgumentException e) {
                DBLog.e(TAG, "Exception: Cannot call MediaPlayer prepare IllegalArgumentException.", e);
                bRet = false;
            }
        } else {
            /* stop FM audio play */
            try {
                if (mFMPlayer != null) {
                    if (mFMPlayer.isPlaying()) {
                        mFMPlayer.stop();
                    } else {
                        DBLog.d(TAG, "warning: FM audio is already disabled.");
                    }
                }
            } catch (IllegalStateException e) {
                DBLog
                        .e(
                                TAG,
                                "Exception: Cannot call MediaPlayer prepare IllegalStateException.",
                                e);
            } catch (IllegalArgumentException e) {
                DBLog
                        .e(
                                TAG,
                                "Exception: Cannot call MediaPlayer prepare IllegalArgumentException.",
                                e);
            }
        }
        DBLog.d(TAG, "<<< FMRadioService.enableFMAudio");
        // Only the enable path can return false; a caught failure while stopping is logged and the
        // result is still true.
        return bRet;
    }

    public boolean unregisterClient() {
        // Stops the listener and returns true in every case.
        mRxEvents.stopListener();
        return true;
    }

    public boolean enable(FmConfig configSettings, int device) {
        // A new thread is made on each call and replaces the stored one. The true result only
        // means the thread started; the real outcome arrives later as an ENABLE_EVNET callback.
        mEnableThread = new EnableThread(configSettings);
        mEnableThread.start();
        return true;
    }

    public boolean disable() {
        // Audio is stopped synchronously on the calling thread before the worker powers the device
        // down.
        enableFMAudio(false);
        mDisableThread = new DisableThread();
        mDisableThread.start();
        // The result is false in every case; the outcome arrives later as a DISABLE_EVNET
        // callback.
        return false;
    }

    public boolean configure(FmConfig configSettings) {
        DBLog.d(TAG, "fmConfigure");
        // Runs synchronously on the caller's thread with the shared sFd, unlike enable and
        // disable.
        return FmConfig.fmConfigure(sFd, configSettings);
    }

    public boolean setStation(int frequencyKHz) {
        return true;
    }

    /**
     * An enable still running is waited for first. Order is powerdown, then closedev, then player
     * reset and its data source set again. mIsPowerUp is cleared only after a successful
     * powerdown, and mIsDeviceOpen only after a successful closedev. A failed step therefore
     * leaves the flags set, and a later disable repeats it.
     */
    class DisableThread extends Thread {
        public void run() {
            if (mEnableThread != null) {
                try {
                    // Joining makes the flag checks below see what the enable thread wrote. If the
                    // join is interrupted, the disable goes on without waiting.
                    mEnableThread.join();
                } catch (InterruptedException e) {
                    DBLog.e(TAG, "Exception: Cannot join EnableThread InterruptedException.", e);
                }
            }
            // When the device is not open, nothing is done and no DISABLE_EVNET is posted.
            if (mIsDeviceOpen) {
                DBLog.i(TAG, "disable() mIsDeviceOpen == ture.");
                if (mIsPowerUp) {
                    DBLog.i(TAG, "disable() call powerdown .");
                    if (FMRadioNative.powerdown(0)) {
                        mIsPowerUp = false;
                        DBLog.i(TAG, "disable() call close dev .");
                        if (FMRadioNative.closedev()) {
                            try {
                                // reset returns the player to its idle state once the device is
                                // closed; the data source is set again so a later enable can
                                // prepare it.
                                mFMPlayer.reset();
                                mFMPlayer.setDataSource("MEDIATEK://MEDIAPLAYER_PLAYERTYPE_FM");
                            } catch (IOException e) {
                                DBLog.e(TAG, "setDataSource: " + e);
                            } catch (IllegalStateException e) {
                                DBLog
                                        .e(
                                                TAG,
                                                "Exception: Cannot call MediaPlayer reset IllegalStateException.",
                                                e);
                            } catch (IllegalArgumentException e) {
                                DBLog
                                        .e(
                                                TAG,
                                                "Exception: Cannot call MediaPlayer reset IllegalArgumentException.",
                                                e);
                            }
                            // Callbacks are posted to the main looper so listeners run on the main
                            // thread rather than on this worker.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.DISABLE_EVNET, 1.0F);
                                }
                            });
                            mIsDeviceOpen = false;
                        } else {
                            DBLog.i(TAG, "closeDev () fail");
                            // After this failure mIsPowerUp is already false while mIsDeviceOpen
                            // stays true. The next disable therefore takes the closedev-only
                            // branch below.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.DISABLE_EVNET, 0.0F);
                                }
                            });
                        }
                    } else {
                        DBLog.i(TAG, "disable() call powerdown fail");
                        // Both flags stay set, so a later disable tries powerdown again.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.DISABLE_EVNET, 0.0F);
                            }
                        });
                    }
                } else {
                    // Reached when the device was opened but not powered up, for example after
                    // powerup failed in EnableThread; only closedev is tried here.
                    if (mIsDeviceOpen) {
                        if (FMRadioNative.closedev()) {
                            try {
                                mFMPlayer.reset();
                                mFMPlayer.setDataSource("MEDIATEK://MEDIAPLAYER_PLAYERTYPE_FM");
                            } catch (IOException e) {
                                DBLog.e(TAG, "setDataSource: " + e);
                            } catch (IllegalStateException e) {
                                DBLog
                                        .e(
                                                TAG,
                                                "Exception: Cannot call MediaPlayer reset IllegalStateException.",
                                                e);
                            } catch (IllegalArgumentException e) {
                                DBLog
                                        .e(
                                                TAG,
                                                "Exception: Cannot call MediaPlayer reset IllegalArgumentException.",
                                                e);
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.DISABLE_EVNET, 1.0F);
                                }
                            });
                            mIsDeviceOpen = false;
                        } else {
                            DBLog.i(TAG, "closeDev () fail");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.DISABLE_EVNET, 0.0F);
                                }
                            });
                        }
                    }
                }
            }

        }
    }

    /**
     * Opens the device, powers it up and starts audio, in that order. The first native failure
     * ends the run with an ENABLE_EVNET carrying 0.0F. A device that is already open or already
     * powered up ends the run with no event at all.
     */
    class EnableThread extends Thread {
        private FmConfig mFMConfigSetting;

        EnableThread(FmConfig mFmConfig) {
            mFMConfigSetting = mFmConfig;
        }

        public void run() {
            if (mIsDeviceOpen) {
                DBLog.i(TAG, "Error: device is already open.");
            } else {
                if (FMRadioNative.opendev()) {
                    DBLog.i(TAG, "opendev success");
                    // The flag is set before powerup, so if powerup fails the device stays open
                    // and a later disable closes it without a powerdown.
                    mIsDeviceOpen = true;
                    if (mIsPowerUp) {
                        DBLog.i(TAG, "Error: device is already power up.");
                    } else {
                        DBLog.i(TAG, " power up FMRadioService.mCurrentFre = " + FMRadioService.mCurrentFre);
                        if (FMRadioNative.powerup(100.0f)) {
                            mIsPowerUp = true;
                            // mIsPowerUp stays true even when audio fails, so the event can carry
                            // 0.0F while the device is powered. The value is held in a final local
                            // so the Runnable can capture it.
                            final float audioResult = enableFMAudio(true) ? 1.0F : 0.0F;
                            DBLog.e(TAG, "FMRadioNative.isRDSsupport()  = " + FMRadioNative.isRDSsupport());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.ENABLE_EVNET, audioResult);
                                }
                            });
                        } else {
                            DBLog.i(TAG, "Error: device power up failed.");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.ENABLE_EVNET, 0.0F);
                                }
                            });
                        }
                    }
                } else {
                    // Neither flag changes on this path, so a later enable tries opendev again.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            mRxEvents.FmLayerCallback(FmRxEventListner.FmRxEvents.ENABLE_EVNET, 0.0F);
                        }
                    });
                    DBLog.i(TAG, "Error: opendev failed.");
                }
            }
        }
    }
}
