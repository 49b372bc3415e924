/*
 * Stand-in for the FM adapter service, the other app that drives the FM chip. FMRadioService binds
 * it by action com.melrolia.fmadapterservice.action.FM_REMOTE_SERVICE. It keeps the chip's state
 * over a simulated band whose stations on air its caller sets, records into external storage, and
 * answers as the adapter does, with com.melrolia.fmmessage broadcasts.
 */
package com.melrolia.fmadapterservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

public class FMAdapterService extends Service {
    public static final String ACTION = "com.melrolia.fmadapterservice.action.FM_REMOTE_SERVICE";
    private static final String FM_MESSAGE = "com.melrolia.fmmessage";
    private static final int POWER_UP_FINISHED = 9;
    private static final int POWER_DOWN_FINISHED = 10;
    private static final int TUNE_FINISHED = 15;
    private static final int RDS_PS_CHANGED = 0x100011;

    // stations on air, in 10 kHz units, with their RDS name and text (either may be null)
    private final TreeMap<Integer, String[]> mStations = new TreeMap<Integer, String[]>();
    private boolean mInit;
    private boolean mPowerUp;
    private int mFrequency;
    public boolean mMute;
    public boolean mSpeaker;
    public boolean mMono;
    public boolean mAF;
    // the recording being written, and its file
    private FileOutputStream mRecording;
    private File mRecordingFile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // writes on every 500 ms while recording, as a recorder does
    private final Runnable mWriteOn = new Runnable() {
        public void run() {
            try {
                mRecording.write(new byte[4096]);
                mHandler.postDelayed(this, 500);
            } catch (IOException e) {
                mRecording = null;
            }
        }
    };

    /**
     * Puts a station on air at the given MHz, with its RDS name and text, or null for none.
     */
    public void putStation(float mhz, String name, String text) {
        mStations.put(toTenKhz(mhz), new String[] { name, text });
    }

    public boolean isPowerUp() {
        return mPowerUp;
    }

    private static int toTenKhz(float mhz) {
        return Math.round(mhz * 100);
    }

    private void send(int flag, Bundle bundle) {
        bundle.putInt("callback_flag", flag);
        sendBroadcast(new Intent(FM_MESSAGE).putExtra("FmMessage", bundle));
    }

    private void tuned(int frequency) {
        mFrequency = frequency;
        Bundle bundle = new Bundle();
        bundle.putFloat("key_tune_to_station", frequency / 100F);
        bundle.putBoolean("key_is_tune", true);
        send(TUNE_FINISHED, bundle);
        String[] rds = mStations.get(frequency);
        if (rds != null && (rds[0] != null || rds[1] != null)) {
            Bundle rdsBundle = new Bundle();
            rdsBundle.putString("key_ps_info", rds[0]);
            rdsBundle.putString("key_rt_info", rds[1]);
            send(RDS_PS_CHANGED, rdsBundle);
        }
    }

    private final FMRadioServiceInterface.Stub mBinder = new FMRadioServiceInterface.Stub() {
        public boolean isServiceInit() {
            return mInit;
        }

        public boolean isDeviceOpen() {
            return mPowerUp;
        }

        public boolean isPowerUp() {
            return mPowerUp;
        }

        public void initService(int frequency) {
            mInit = true;
            mFrequency = frequency;
        }

        public void powerUpAsync(float frequency) {
            mPowerUp = true;
            mFrequency = toTenKhz(frequency);
            send(POWER_UP_FINISHED, new Bundle());
        }

        public void powerDownAsync() {
            mPowerUp = false;
            send(POWER_DOWN_FINISHED, new Bundle());
        }

        public void tuneStationAsync(float frequency) {
            tuned(toTenKhz(frequency));
        }

        public void seekStationAsync(float frequency, boolean up) {
            int start = toTenKhz(frequency);
            Integer next = up ? mStations.higherKey(start) : mStations.lowerKey(start);
            if (next == null && !mStations.isEmpty()) {
                next = up ? mStations.firstKey() : mStations.lastKey();
            }
            tuned(next == null ? start : next);
        }

        public int getFrequency() {
            return mPowerUp ? mFrequency * 10 : 0;
        }

        public void setMuteAsync(boolean mute) {
            mMute = mute;
        }

        public void setStereoMono(boolean mono) {
            mMono = mono;
        }

        public void activeAFAsync() {
            mAF = true;
        }

        public void setSpeakerPhoneOn(boolean on) {
            mSpeaker = on;
        }

        // Writes <external storage>/FM Radio/FM<date>.3gpp, and keeps writing while recording; on stop closes it and
        // gives it its MediaStore audio row, as the recorder does.
        public void startRecordingAsync() {
            File dir = new File(Environment.getExternalStorageDirectory(), "FM Radio");
            dir.mkdirs();
            String name = "FM" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mRecordingFile = new File(dir, name + ".3gpp");
            try {
                mRecording = new FileOutputStream(mRecordingFile);
            } catch (IOException e) {
                mRecording = null;
                return;
            }
            mWriteOn.run();
        }

        public void stopRecordingAsync() {
            mHandler.removeCallbacks(mWriteOn);
            if (mRecording == null) {
                return;
            }
            try {
                mRecording.write(new byte[4096]);
                mRecording.close();
            } catch (IOException e) {
                return;
            } finally {
                mRecording = null;
            }
            String name = mRecordingFile.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, mRecordingFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gpp");
            getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
