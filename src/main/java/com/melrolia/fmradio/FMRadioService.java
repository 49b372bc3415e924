/*
 * Runs the FM radio as an Android service and sends every radio command to a separate adapter
 * service over the FMRadioServiceInterface binder. The adapter's asynchronous replies come back as
 * broadcasts that require FM_MESSAGE_PERMISSION, and the service turns them into client callbacks,
 * widget updates, a foreground notification and sticky state broadcasts. Commands arrive from
 * bound clients through ServiceStub, from widgets and factory-test tools as onStartCommand
 * intents, and from notification buttons and system events through registered receivers.
 * PassFmMessage queues the replies on mHandler, which runs the power-up, power-down, tune and
 * search-all sequences in order. Frequencies are integers in hundredths of a megahertz, so 8750 is
 * 87.50 MHz, and become MHz floats only when sent to the adapter.
 */
package com.melrolia.fmradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melrolia.config.FMConfig;
import com.melrolia.fmadapterservice.FMRadioServiceInterface;
import com.melrolia.layer.FmConfig;
import com.melrolia.layer.FmRxEvCallbacksAdaptor;
import com.melrolia.layer.FmRxRdsData;
import com.melrolia.layer.FmTransceiver;
import com.melrolia.parsexml.CDAParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * State is split between static fields, which other classes read directly (mCurrentFre,
 * mTotalChannels, mRadioState), and instance flags. The instance flags are used by receivers and
 * handlers on the main thread. The exception is SDSpaceWatcher, a background thread that reads
 * mWatchSDSize and mCallbacks.
 */
public class FMRadioService extends Service {

    /**
     * Actions of the four notification buttons. startNotification wraps them in broadcast
     * PendingIntents, and the receiver from registerNotificationListener handles them.
     */
    private static final String ACTION_PREVIOUS = "previousStation";
    private static final String ACTION_PLAY_STOP = "playOrStopFM";
    private static final String ACTION_NEXT = "nextStation";
    private static final String ACTION_CANCEL = "cancelNotification";
    /**
     * Change kinds passed to FMRadioWidget.notifyChange, so the widget redraws only the affected
     * part.
     */
    public static final String WIDGET_MUTECHANGE = "widget_muteChange";
    public static final String WIDGET_SPEAKERCHANGE = "widget_speakerChange";
    public static final String WIDGET_RDSCHANGE = "widget_rdsChange";
    public static final String WIDGET_ONOFFCHANGE = "widget_OnOffChange";
    public static final String WIDGET_FRECHANGE = "widget_freChange";
    public static final String WIDGET_START_TURNON = "widget_start_turnOnfm";
    /**
     * Delay before mDelayedStopHandler checks whether the service may stop itself: 60000 ms, one
     * minute.
     */
    private static final int IDLE_DELAY = 60000;
    /**
     * Written and read only by the binder's setScreenMode and isScreenMode; nothing else in this
     * class uses it.
     */
    private static boolean mScreenMode = true;
    /**
     * Set by clients through setRadioStateOn/Off and cleared when the service reports a shutdown.
     * turnOffFM and the headset handler call onDisabled only while it is true, so a client that
     * never sets it gets no onDisabled from those two paths.
     */
    private static boolean mRadioState = false;
    /**
     * When false, getProgramService and getRadioText return empty strings even if RDS data is
     * held. getFMConfiguration sets it from the stationInfo_key preference, and clients set it
     * through setIsRDS.
     */
    private static boolean mIsRDS = true;
    /**
     * Static so that the static isInCallOn can use it. It stays null until onCreate, and until
     * then isInCallOn reports that no call is active.
     */
    private static TelephonyManager mTelephonyManager = null;
    private static final String LOGTAG = "FMRadioService";
    private static final String AUDIO_PATH_LOUDSPEAKER = "AudioSetForceToSpeaker=1";
    private static final String AUDIO_PATH_EARPHONE = "AudioSetForceToSpeaker=0";
    private static final String FMRADIO_DEVICE_FD_STRING = "/dev/radio0";
    private static final String FM_MESSAGE = "com.melrolia.fmmessage";
    // only the FM adapter, signed as this app is, holds it and may send FM_MESSAGE
    private static final String FM_MESSAGE_PERMISSION = "com.melrolia.fmradio.permission.FM_MESSAGE";
    private static final int FMRADIOSERVICE_STATUS = 101;
    /**
     * Current frequency in hundredths of a megahertz, e.g. 9810 for 98.10 MHz. tune writes it
     * before the chip confirms. Tune and search events later overwrite it with the value the chip
     * reports.
     */
    public static int mCurrentFre = 0;
    /**
     * Number of stations found by the running search-all. It is reset to 0 when a search starts
     * and when one ends.
     */
    public static int mTotalChannels = 0;
    /**
     * Favourite-list index returned by the last addToFavList call during search-all.
     */
    public static int mStationIndexAdded = 0;
    private static final String STATION_FRE = "frequency";
    private static final String STATION_NAME = "name";
    /**
     * Lowest band frequency in hundredths (87.50 MHz). Out-of-band values are clamped to this edge
     * rather than to the nearest one, so 10900 becomes 8750, not 10800.
     */
    private static final int BASE_FRE = 8750;
    /**
     * Action that mWidgetIntentReceiver listens for; its "command" extra can ask for a widget
     * refresh.
     */
    public static final String SERVICECMD = "com.melrolia.fmradio.fmservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDPAUSE = "pause";
    public static final String FM_TURNONOFF_CHANGE = "fm_turnOnOff_change";
    public static final String FM_TURNONOFF_STATUS = "fm_turnOnOff_status";
    public static final String WIDGET_TURNONOFF_ACTION = "com.melrolia.fmradio.widget.turnonoff";
    public static final String WIDGET_NEXT_ACTION = "com.melrolia.fmradio.widget.next";
    public static final String WIDGET_PREVIOUS_ACTION = "com.melrolia.fmradio.widget.previous";
    public static final String WIDGET_ADD_ACTION = "com.melrolia.fmradio.widget.add";
    public static final String WIDGET_DECREASE_ACTION = "com.melrolia.fmradio.widget.decrease";
    public static final String WIDGET_MUTE_ACTION = "com.melrolia.fmradio.widget.mute";
    public static final String WIDGET_SPEAKER_ACTION = "com.melrolia.fmradio.widget.speaker";
    public static final String QUERY_FM_ACTION = "Query_FM_Action";
    public static final String TURNONOFF_ACTION = "TunOnOFF_FM_Action";
    public static final String SEEK_ACTION = "Seek_FM_Action";
    public static final String TUNE_ACTION = "Tune_FM_Action";
    public static final String SEEK_CMD = "Seek_cmd";
    public static final String MESSAGE_FROMSOUNDER_TOFM_POWERDOWN = "com.android.music.musicservicecommand";
    public static final String SD_CARD_REMOVED_INTENT = "fm_service_sdcard_remove";

    public static boolean mIsFMSpeakerMono = false;
    private BroadcastReceiver mHeadsetReceiver = null;
    /**
     * Last plug state seen in ACTION_HEADSET_PLUG. That broadcast is sticky, so registering the
     * receiver in onCreate fills this in right away. ENABLE_SUCCESS refuses power-up while it is
     * false.
     */
    private boolean mHeadsetPlugged = false;
    /**
     * Latest start id. It is passed to stopSelf so that a stop takes effect only when no newer
     * start request has arrived.
     */
    private int mServiceStartId = -1;
    /**
     * True between onBind/onRebind and onUnbind. Together with mFMOn it decides whether the idle
     * stop may end the service.
     */
    private boolean mIsServiceBinded = false;
    private boolean mMuted = false;
    private boolean mRecording = false;
    /**
     * The single client callback. A new registration replaces the previous one and onUnbind clears
     * it, which is why most uses check it for null.
     */
    private IFMRadioServiceCallbacks mCallbacks;
    /**
     * Set by pauseFM when a call interrupts the radio and cleared by resumeFM. It stops a second
     * call event, such as answering after ringing, from overwriting the saved mute state.
     */
    private boolean mIsFMResumeAfterCall = false;
    /**
     * Mute state saved when a call starts. resumeFM tells the client to unmute only if the radio
     * was not muted before the call.
     */
    private boolean mFMCurrentMuteState = false;
    /**
     * The flag isFmOn returns. It becomes true only in ENABLE_SUCCESS, while turnOffFMChip clears
     * it at once, before the chip confirms.
     */
    private boolean mFMOn = false;
    /**
     * Loop condition of SDSpaceWatcher. Clearing it in stopRecording ends that thread after its
     * current two-second sleep.
     */
    private boolean mWatchSDSize = false;
    /**
     * False while a call holds the audio. The notification play/stop button does nothing during
     * that time.
     */
    private boolean mIsFMSoundTrack = true;
    private BroadcastReceiver mScreenOnOffReceiver = null;
    private BroadcastReceiver cameraReceiver = null;
    private BroadcastReceiver mNotificationReceiver = null;
    private BroadcastReceiver myFMRadioLayerListener = null;
    /**
     * Latest RDS strings and codes. It is created on power-up and its strings are cleared by tune
     * and seek. Tune-status and search-complete chip events set it back to null.
     */
    private FmRxRdsData mFMRxRDSData = null;
    MediaRecorder mRecorder = null;
    private File mRecordedFile = null;
    private File mRecordedFileRenamed = null;
    /**
     * Result codes sent to the client's onStartRecord: too little space before starting, card not
     * mounted, card filled during recording, and recording started.
     */
    public static final int RECORD_SD_FULL_BEFER_RECORD = 1;
    public static final int RECORD_SD_NOT_MOUNTED = 2;
    public static final int RECOED_SD_FULL_DURING_RECORD = 3;
    public static final int RECOED_START_RECORD = 4;
    /**
     * A single notification object that is reused; startNotification replaces its content view on
     * every call.
     */
    Notification mStatus = null;
    private PowerManager mPowerManager;
    private AudioManager mAudioManager;
    /**
     * Time of the last accepted previous/next notification click. Both buttons share it for the
     * one-second debounce.
     */
    private long clickTime = 0;
    private FMRadioWidget mFMRadioWidget = FMRadioWidget.getInstance();
    private SharedPreferences mFMStrutsPref;
    /**
     * True while search-all runs. The tune-result paths then count and save each station and queue
     * the next seek.
     */
    private boolean mSearchAll = false;
    /**
     * Set when a search result is at or below the previous station, which means the seek has
     * wrapped around the band. getIsSearchStopAll exposes it to clients.
     */
    private boolean mSearchStopAll = false;
    /**
     * Set by stopSearchAllStation. The search ends when the next station is reported, not
     * immediately.
     */
    private boolean mUserCancel = false;
    /**
     * mHandler message sent when no tune result arrives within SEARCH_TIME_OUT_TIME (20000 ms, 20
     * s) after a seek.
     */
    private final int SEARCH_TIME_OUT_MESSAGE = 8;
    private final int SEARCH_TIME_OUT_TIME = 20 * 1000;
    /**
     * mHandler message that broadcasts SD_CARD_REMOVED_INTENT. It has the same value as
     * FMRADIOSERVICE_STATUS, but the two are used in unrelated places.
     */
    private final int SDCARD_REVOMTED = 101;
    private boolean mIsLayerServiceBinded = false;
    /**
     * Frequency of the last station found by search-all. It starts at BASE_FRE, so any first
     * result above the band start counts as new.
     */
    private int mPreviousFre = BASE_FRE;
    /**
     * mHandler message that starts the next upward seek of a search-all.
     */
    private static final int SEARCH_ALL = 1;
    public static int mSettingsExactMultiple = 10;

    /**
     * Binder proxy to the adapter service. It stays null until onServiceConnected, and every radio
     * command is skipped while it is null.
     */
    private FMRadioServiceInterface mLayerService;
    /**
     * Internal mHandler message codes. They share one switch with the FMRadioListener message ids,
     * and Java rejects duplicate case labels, so those ids cannot reuse these values.
     */
    private static final int ENABLE_SUCCESS = 2;
    private static final int ENABLE_FAILED = 3;
    private static final int DISABLE_SUCCESS = 4;
    private static final int DISABLE_FAILED = 5;
    private static final int FOR_PROPRIETARY = 5;
    /**
     * Delayed message that actually powers the chip on. It provides the one-second delay after a
     * turn-on request and the 1.5-second retry while the adapter binder is not yet connected.
     */
    private static final int TURN_ON_FM = 6;
    private static final int TURN_OFF_FM = 7;

    // factory test (FQC) commands and callbacks
    public static final String FQC_TURNON_ACTION = "FQC_turnon_FM_Action";
    public static final String FQC_TURNOFF_ACTION = "FQC_turnoff_FM_Action";
    public static final String FQC_FM_ACTION_CALLBACK = "com.melrolia.fqc.fmradio.callback";
    public static final String FQCFM_BACK_STATE = "fqc_fm_state";
    public static final String FQCFM_BACK_ON = "Opened";
    public static final String FQCFM_BACK_OFF = "Closed";
    public static final String FQCFM_BACK_SEEK = "Seek";
    public static final String FQCFM_BACK_SEEK_NUM = "Seek_num";
    private static final String DEFAULT_FRE = "87.50";

    public FMRadioService() {

    }

    /**
     * Receives the adapter binder. It only stores the proxy and logs whether the adapter is
     * initialised and whether its device is open.
     */
    private final ServiceConnection mLayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DBLog.e(LOGTAG, "FMRadioActivity.onServiceConnected start");
            mLayerService = FMRadioServiceInterface.Stub.asInterface(service);
            if (mLayerService == null) {
                Log.e(LOGTAG, "ServiceConnection: Error: can't get Service");
            } else {
                Log.e(LOGTAG, "ServiceConnection: Success: get Service");
                try {
                    // These checks only log; power-up starts later in turnOnFMChip, not here.
                    if (mLayerService.isServiceInit()) {
                        DBLog.e(LOGTAG, "ServiceConnection: FM service is already init");
                        if (mLayerService.isDeviceOpen()) {
                            DBLog.e(LOGTAG, "Error: FM device is open");
                        } else {
                            DBLog.e(LOGTAG, "Error: FM device is not open");
                        }
                    } else {
                        DBLog.e(LOGTAG, "ServiceConnection: FM service is not init");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                DBLog.v(LOGTAG, "FMRadioActivity.onServiceConnected end");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DBLog.e(LOGTAG, "FMRadioActivity.onServiceDisconnected");
        }
    };

    /**
     * Handles SERVICECMD broadcasts from the widget. Previous and next seek down and up. A
     * "fmwidgetupdate" command redraws the widget's on/off and frequency parts without changing
     * the radio.
     */
    private BroadcastReceiver mWidgetIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra(CMDNAME);
            DBLog.v(LOGTAG, "mWidgetIntentReceiver getAction = " + action);
            if (WIDGET_PREVIOUS_ACTION.equals(action)) {
                seek(false);
            } else if (WIDGET_NEXT_ACTION.equals(action)) {
                seek(true);
            } else if (!WIDGET_ADD_ACTION.equals(action) && !WIDGET_PREVIOUS_ACTION.equals(action)
                    && "fmwidgetupdate".equals(cmd)) {
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_ONOFFCHANGE);
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_FRECHANGE);
            }
        }
    };

    /**
     * Starts the adapter service explicitly before binding to it, so the adapter keeps running
     * independently of this binding. Everything after the start call runs only if the start
     * succeeded. The rest sets up preferences, phone and receiver listeners, and the first
     * idle-stop check.
     */
    @Override
    public void onCreate() {

        DBLog.d(LOGTAG, "+ onCreate()");
        Intent intent = new Intent("com.melrolia.fmadapterservice.action.FM_REMOTE_SERVICE").setPackage("com.melrolia.fmadapterservice");
        if (startService(intent) == null) {
            DBLog.e(LOGTAG, "Error: Cannot start FM service");
        } else {
            // BIND_AUTO_CREATE creates the adapter if needed. The result only says whether binding
            // was accepted; mLayerService is filled in later, in onServiceConnected.
            mIsLayerServiceBinded = bindService(intent, mLayerServiceConnection, Context.BIND_AUTO_CREATE);
            if (!mIsLayerServiceBinded) {
                DBLog.e(LOGTAG, "Error: Cannot bind FM service");
            } else {
                DBLog.e(LOGTAG, "bind to FM layer service ");
            }
            super.onCreate();

            // Station list and saved menu state (speaker, mute) are stored through
            // FMSharePreference.
            mFmSharePreference = new FMSharePreference(getApplicationContext());
            if (null == mFmSharePreference) {
                DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
            }

            // Default preferences hold settings such as exactmultiple_key, initEM and
            // stationInfo_key.
            mFMStrutsPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (null == mFMStrutsPref) {
                DBLog.e(LOGTAG, "mPref is null, new failed!");
            }

            mCallbacks = null;
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Call-state changes pause and resume the radio through mPhoneStateListener; onDestroy
            // removes this listener again.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            mCDAParser = new CDAParser();

            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            registerScreenOnOffListener();

            registerHeadsetListener();

            registerCameraOnOffListener();

            registerNotificationListener();

            registerSdcardStatusReceiver();

            registerFMRadioLayerListener();

            // The widget receiver is registered without a null check, so onDestroy unregisters it
            // unconditionally.
            registerReceiver(mWidgetIntentReceiver, new IntentFilter(SERVICECMD));

            // Arms the idle stop: if no client binds and FM is not turned on within one minute,
            // the service stops itself.
            Message msg = mDelayedStopHandler.obtainMessage();
            boolean bRes = mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
            if (!bRes) {
                DBLog.d(LOGTAG, "sendMessageDelayed() failed");
            }

            DBLog.d(LOGTAG, "- onCreate()");
        }
    }

    /**
     * Tears down in this order. It releases the adapter binding and service, then clears both
     * handlers so no delayed turn-on, search step or idle stop fires later. Next it unregisters
     * every receiver, powers the chip down if FM is still on, stops phone listening and saves menu
     * status.
     */
    @Override
    public void onDestroy() {
        DBLog.d(LOGTAG, "+ onDestroy()");
        boolean bRes;
        exitService();

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);

        if (mScreenOnOffReceiver != null) {
            unregisterReceiver(mScreenOnOffReceiver);
            mScreenOnOffReceiver = null;
        }

        if (mHeadsetReceiver != null) {
            unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }

        if (cameraReceiver != null) {
            unregisterReceiver(cameraReceiver);
            cameraReceiver = null;
        }

        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }

        if (mSdcardStatusReceiver != null) {
            unregisterReceiver(mSdcardStatusReceiver);
        }

        if (myFMRadioLayerListener != null) {
            unregisterReceiver(myFMRadioLayerListener);
        }

        unregisterReceiver(mWidgetIntentReceiver);

        if (isFmOn()) {
            DBLog.e(LOGTAG, "Service being destroyed while still playing and turn off FM");
            bRes = turnOffFMChip();
            if (!bRes) {
                DBLog.e(LOGTAG, "fmOff() failed");
            }
        }

        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            DBLog.e(LOGTAG, "tmgr failed");
        }

        DBLog.d(LOGTAG, "onDestroy: unbindFromService completed");

        saveMenuStatus();
        super.onDestroy();
        // The process is killed after super.onDestroy. Static state such as mCurrentFre and
        // mRadioState therefore starts from its initial values the next time the service is
        // created.
        android.os.Process.killProcess(android.os.Process.myPid());
        DBLog.d(LOGTAG, "- onDestroy()");
    }

    /**
     * Dispatches intent actions from widgets, the status bar and factory tests. It first cancels
     * the pending idle stop, because a command means the service is in use, and does not re-arm
     * it. START_STICKY makes the system recreate the service after a kill and call this with a
     * null intent, which is why the intent is checked for null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DBLog.d(LOGTAG, "+ onStartCommand()");
        mServiceStartId = startId;
        boolean bRes = false;

        mDelayedStopHandler.removeCallbacksAndMessages(null);

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (null != intent) {
            String action = intent.getAction();
            intent.getStringExtra("fqc_fm_command");
            // SEEK_CMD defaults to true, so a SEEK_ACTION without the extra seeks upward.
            boolean bSeek = intent.getBooleanExtra(SEEK_CMD, true);
            Log.v(LOGTAG, "onStartCommand " + action);
            // Power toggle. Turn-on is refused without a wired headset, in airplane mode or during
            // a call, each time with sticky state 4. If a call is active while FM is already on,
            // it re-broadcasts state 3 and does nothing else.
            if ((WIDGET_TURNONOFF_ACTION.equals(action)) || (TURNONOFF_ACTION.equals(action))) {
                if (!mAudioManager.isWiredHeadsetOn()) {

                    // The sticky "state" extra is 3 when FM is on and 4 when it is off or refused,
                    // as the QUERY_FM_ACTION branch shows.
                    Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                    barintent.putExtra("state", 4);
                    sendStickyBroadcast(barintent);
                    Toast.makeText(getApplicationContext(), R.string.need_headset_note, Toast.LENGTH_SHORT).show();
                } else if (isAirplaneModeOn(this)) {
                    Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                    barintent.putExtra("state", 4);
                    sendStickyBroadcast(barintent);
                    Toast.makeText(getApplicationContext(), R.string.airplane_mode, Toast.LENGTH_SHORT).show();
                } else if (isInCallOn()) {
                    if (isFmOn()) {
                        Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                        barintent.putExtra("state", 3);
                        sendStickyBroadcast(barintent);
                    } else {
                        Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                        barintent.putExtra("state", 4);
                        sendStickyBroadcast(barintent);
                        Toast.makeText(getApplicationContext(), R.string.toast_has_phonecall, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Turn-on is delayed by one second through TURN_ON_FM. Removing any earlier
                    // pending message first means several taps within that second give a single
                    // power-up.
                    if (!mFMOn) {
                        mHandler.removeMessages(TURN_ON_FM);
                        mHandler.sendEmptyMessageDelayed(TURN_ON_FM, 1000);
                    } else {
                        // Turn-off powers down at once, stops any recording, aborts search-all and
                        // tells the client through onOff. The adapter's power-down reply later
                        // leads to DISABLE_SUCCESS, which sends the sticky state and factory-test
                        // callbacks again.
                        bRes = turnOffFMChip();
                        if (mRecording) {
                            stopRecording();

                        }
                        mSearchAll = false;
                        if (mCallbacks != null) {
                            try {
                                mRadioState = false;
                                mCallbacks.onOff();

                            } catch (RemoteException e) {

                                e.printStackTrace();
                            }
                        }
                        Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                        barintent.putExtra("state", 4);
                        sendStickyBroadcast(barintent);
                        Log.v(LOGTAG, "TURNONOFF_ACTION fmOff() bStatus " + bRes);
                    }
                }

            } else if (FQC_TURNON_ACTION.equals(action)) {
                // Factory-test turn-on powers the chip right away. It checks the headset and
                // airplane mode but skips the call check and the one-second delay. ENABLE_SUCCESS
                // reports the result on FQC_FM_ACTION_CALLBACK.
                if (!mAudioManager.isWiredHeadsetOn()) {
                    Toast.makeText(getApplicationContext(), R.string.need_headset_note, Toast.LENGTH_SHORT).show();
                } else if (isAirplaneModeOn(this)) {
                    Toast.makeText(getApplicationContext(), R.string.airplane_mode, Toast.LENGTH_SHORT).show();
                } else {
                    if (!mFMOn) {
                        bRes = turnOnFMChip();
                    }
                }
            } else if (FQC_TURNOFF_ACTION.equals(action)) {
                // Factory-test turn-off acts only while mFMOn is true and, unlike the toggle path,
                // does not stop a recording.
                if (mFMOn) {
                    bRes = turnOffFMChip();
                    if (mCallbacks != null) {
                        try {
                            mRadioState = false;
                            mCallbacks.onOff();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (WIDGET_PREVIOUS_ACTION.equals(action) || (SEEK_ACTION.equals(action) && !bSeek)) {
                seek(false);
            } else if (WIDGET_NEXT_ACTION.equals(action) || (SEEK_ACTION.equals(action) && bSeek)) {

                seek(true);
            } else if (TUNE_ACTION.equals(action)) {
                // Seek_num carries the frequency as a decimal string in hundredths of a megahertz,
                // e.g. "9810" tunes 98.10 MHz. A missing or non-numeric value makes
                // Integer.valueOf throw.
                String feq_from_fqc = intent.getStringExtra("Seek_num");
                int dFeq = Integer.valueOf(feq_from_fqc);
                DBLog.d(LOGTAG, "+ FQCFM_TUNE dFeq = " + dFeq);
                tune(dFeq);

            } else if (WIDGET_ADD_ACTION.equals(action)) {
                // getTunedFrequency returns the adapter's value, which is divided by 10 here to
                // get hundredths. The step is 10 (0.10 MHz), or 5 (0.05 MHz) when
                // exactmultiple_key is set. Example: 98100 becomes 9810, then 9820, and tune sends
                // 98.2. With no adapter connected getTunedFrequency gives 0, and tune clamps 0 +
                // 10 to 8750.
                synchronized (this) {
                    // use exact multiple to decide
                    int fre = getTunedFrequency() / 10;
                    int exactFreq = 10;
                    boolean exactMultiple = mFMStrutsPref.getBoolean("exactmultiple_key", false);
                    if (exactMultiple) {
                        exactFreq = 5;
                    }
                    fre = fre + exactFreq;
                    tune(fre);
                }
            } else if (WIDGET_DECREASE_ACTION.equals(action)) {
                // Same step rule downward. Going below the band, e.g. 8750 - 10 = 8740, is clamped
                // by tune back to 8750 rather than wrapping to the top of the band.
                synchronized (this) {
                    // use exact multiple to decide
                    int fre = getTunedFrequency() / 10;
                    int exactFreq = 10;
                    boolean exactMultiple = mFMStrutsPref.getBoolean("exactmultiple_key", false);
                    if (exactMultiple) {
                        exactFreq = 5;
                    }
                    fre = fre - exactFreq;
                    tune(fre);
                }
            } else if (WIDGET_MUTE_ACTION.equals(action)) {
                if (mMuted) {
                    unMute();
                } else {
                    mute();
                }

            } else if (WIDGET_SPEAKER_ACTION.equals(action)) {
                changeFMAudioPath();
            } else if (QUERY_FM_ACTION.equals(action)) {
                Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                barintent.putExtra("state", isFmOn() ? 3 : 4);
                sendStickyBroadcast(barintent);
            }
        }

        return START_STICKY;
    }

    /**
     * Keeps the mute flag in line with a volume level. A positive level unmutes a muted radio.
     * Zero or below mutes it, except while recording. Each change is also saved in the menu status
     * so it survives a restart.
     */
    private void processVolumeChange(final int vol) {

        if (vol > 0 && isMuted()) {
            unMute();
            saveMuteStatus(false);
        } else if (vol <= 0 && !isMuted() && !mRecording) {
            mute();
            saveMuteStatus(true);
        }
    }

    /**
     * Loads the full menu status, changes only the mute field and writes it back, so other saved
     * fields such as the speaker flag are kept.
     */
    private void saveMuteStatus(final boolean mute) {
        DBLog.d(LOGTAG, "+ saveMenuStatus()");
        if (null != mFmSharePreference) {
            FMSharePreference.MenuStatus menuStatus = mFmSharePreference.loadMenuStatusData();
            menuStatus.setMute(mute);
            mFmSharePreference.saveMenuStatus(menuStatus);
        }
        DBLog.d(LOGTAG, "- saveMenuStatus()");
    }

    /**
     * Registers the receiver only once; later calls do nothing while it exists.
     */
    public void registerHeadsetListener() {
        if (mHeadsetReceiver == null) {
            mHeadsetReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    boolean bRes = false;
                    DBLog.d(LOGTAG, "+ onReceive()");
                    if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                        DBLog.d(LOGTAG, "ACTION_HEADSET_PLUG Intent received");
                        DBLog.d(LOGTAG, "    name: " + intent.getStringExtra("name"));
                        // A state extra of 1 means plugged; any other value, or a missing extra,
                        // counts as unplugged.
                        mHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
                        DBLog.d(LOGTAG, "    mHeadsetPlugged: " + mHeadsetPlugged);
                        // On plug, earlier pending runs are removed and the handler runs after 200
                        // ms, so quick plug bounces give one check. On unplug it runs after 100 ms
                        // without removing earlier posts. The handler reads mHeadsetPlugged when
                        // it runs, so it acts on the latest state either way.
                        if (mHeadsetPlugged) {
                            mHandler.removeCallbacks(mHeadsetPluginHandler);
                            bRes = mHandler.postDelayed(mHeadsetPluginHandler, 200);
                        } else {
                            bRes = mHandler.postDelayed(mHeadsetPluginHandler, 100);
                        }

                        if (!bRes) {
                            DBLog.d(LOGTAG, "mHandler.post failed");
                        }
                    }
                    DBLog.d(LOGTAG, "- onReceive()");
                }
            };

            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadsetReceiver, iFilter);
        }
    }

    /**
     * Cancels the idle stop and marks a client as bound. The same stub is returned to every
     * client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DBLog.d(LOGTAG, "+ onBind()");
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mIsServiceBinded = true;
        boolean bRes = setLowPowerMode(false);
        if (!bRes) {
            DBLog.e(LOGTAG, "setLowPowerMode failed");
        }
        DBLog.d(LOGTAG, "- onBind()");
        return mBinder;
    }

    /**
     * Called for later binds because onUnbind returns true. When FMConfig.isIron() is true and a
     * headset is plugged, the headset handler runs again so the client gets onEnabled. A leftover
     * search dialog in the client is dismissed unless search-all is still running.
     */
    @Override
    public void onRebind(Intent intent) {
        DBLog.e(LOGTAG, "+ onRebind()");
        if (FMConfig.isIron() && mHeadsetPlugged) {
            mHandler.post(mHeadsetPluginHandler);
        }
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mIsServiceBinded = true;
        boolean bRes = setLowPowerMode(false);
        if (!bRes) {
            DBLog.e(LOGTAG, "setLowPowerMode failed");
        }
        if (mCallbacks != null) {
            DBLog.d(LOGTAG, " ");
            if (!mSearchAll) {
                try {
                    mCallbacks.removeSearchDialog();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
        DBLog.d(LOGTAG, "- onRebind()");
    }

    /**
     * Records the start id and re-arms the one-minute idle check.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        DBLog.d(LOGTAG, "+ onStart()");
        mServiceStartId = startId;
        DBLog.d(LOGTAG, "onStart mServiceStartId = " + mServiceStartId);
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        boolean bRes = mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        if (!bRes) {
            DBLog.e(LOGTAG, "sendMessageDelayed() failed");
        }
        DBLog.d(LOGTAG, "- onStart()");
    }

    /**
     * Clears the client callbacks first so nothing is sent to a client that has gone. If FM is off
     * the service stops right away; with FM on it keeps playing in the foreground. Returning true
     * asks the system to call onRebind for the next client.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        DBLog.d(LOGTAG, "+ onUnbind()");
        mIsServiceBinded = false;
        unregisterCallbacks();
        boolean bRes = setLowPowerMode(true);
        if (!bRes) {
            DBLog.e(LOGTAG, "setLowPowerMode() failed");
        }
        if (!isFmOn()) {
            stopSelf(mServiceStartId);
            DBLog.d(LOGTAG, "- onUnbind()");
        }
        return true;
    }

    /**
     * Runs on the main thread after a plug change. With no headset it forces FM off, including
     * when mFMOn is false but the adapter still reports the device open and powered up. It also
     * stops recording, sends one onDisabled to a bound client (guarded by mRadioState) and saves
     * menu status. With a headset plugged and FM off, it sends the bound client onEnabled.
     */
    final Runnable mHeadsetPluginHandler = new Runnable() {
        public void run() {
            boolean bRes = false;

            DBLog.e(LOGTAG, "+ mHeadsetPluginHandler()");
            if (!isWiredHeadsetAvailable()) {
                // Unplugging cancels any pending resume after a call, so ending the call later
                // does not bring the sound back.
                mIsFMResumeAfterCall = false;
                DBLog.i(LOGTAG, " mIsFMResumeAfterCall = " + mIsFMResumeAfterCall);
                DBLog.i(LOGTAG, "no headset plugged in case");

                if (isFmOn()) {
                    DBLog.e(LOGTAG, "+ isFmOn()");
                    DBLog.e(LOGTAG, "+ mHeadsetPluginHandler(), call fmOff()");
                    bRes = turnOffFMChip();
                    if (mRecording) {
                        stopRecording();

                    }
                    DBLog.e(LOGTAG, "after call fmOff(bRes)" + bRes);
                    if (!bRes) {
                        DBLog.e(LOGTAG, "fmOff() failed");
                    }
                } else {
                    DBLog.e(LOGTAG, "headset not connect,but FM is off");
                    try {
                        if (null != mLayerService && mLayerService.isDeviceOpen() && mLayerService.isPowerUp()) {
                            DBLog.e(LOGTAG, "headset not connect,but the isDeviceOpen && isPowerUp");
                            bRes = turnOffFMChip();
                            if (mRecording) {
                                stopRecording();

                            }
                        }
                    } catch (RemoteException e) {
                        // ignored
                    }
                }

                DBLog.i(LOGTAG, "+ mHeadsetPluginHandler(), FM Radio setForceUse(AudioSystem.FOR_MEDIA," + "AudioSystem.FORCE_NONE");
                try {
                    if (mIsServiceBinded && mCallbacks != null && mRadioState) {
                        mCallbacks.onDisabled();

                        mRadioState = false;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                saveMenuStatus();
            } else {
                if (!isFmOn() && mIsServiceBinded && mCallbacks != null) {
                    try {
                        mCallbacks.onEnabled();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Ringing and off-hook both give up audio focus and pause FM; idle resumes it. In a
     * ring-then-answer sequence the second event does nothing in pauseFM, because
     * mIsFMResumeAfterCall is already set.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        boolean isMuteFist = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            DBLog.d(LOGTAG, "onCallStateChanged: " + "State - " + state);
            DBLog.d(LOGTAG, "onCallStateChanged: " + "incomingNumber - " + incomingNumber);
            DBLog.i(LOGTAG, "onCallStateChanged: isFmOn mFMOn==" + mFMOn);
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                DBLog.d(LOGTAG, "TelephonyManager CALL_STATE_RINGING: changeAudioFocus()");
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
                pauseFM();
            } else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                DBLog.d(LOGTAG, "TelephonyManager CALL_STATE_OFFHOOK:changeAudioFocus()");
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
                pauseFM();
            } else if (TelephonyManager.CALL_STATE_IDLE == state) {
                DBLog.d(LOGTAG, ">>>>>>CALL_STATE_IDLE mIsRetrieveMute:" + mFMCurrentMuteState);
                DBLog.d(LOGTAG, ">>>>>>CALL_STATE_IDLE resumeAudioFocus()");
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                resumeFM();
            }
        }
    };

    /**
     * Only a full or transient focus loss shuts FM down. A focus gain or a duckable loss is only
     * logged, so FM does not restart when focus comes back.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            DBLog.d(LOGTAG, "+ mAudioFocusListener(), focusChange:" + focusChange);
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DBLog.i(LOGTAG, "mAudioFocusListener AUDIOFOCUS_GAIN - resumeAudioFocus(), mIsRetrieveMute:" + mFMCurrentMuteState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DBLog.i(LOGTAG, "mAudioFocusListener AUDIOFOCUS_LOSS focusChange:" + focusChange);
                TunOffFMWhenAudioFocusChange();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DBLog.i(LOGTAG, "mAudioFocusListener AUDIOFOCUS_LOSS_TRANSIENT focusChange:" + focusChange);
                TunOffFMWhenAudioFocusChange();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DBLog.i(LOGTAG, "mAudioFocusListener AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK focusChange:" + focusChange);
                break;
            default:
                DBLog.d(LOGTAG, "mAudioFocusListener default, Unknown audio focus change code");
            }
        }
    };

    /**
     * With a client registered, it stops recording, powers down, sends onDisabled and clears the
     * forced media route directly. With no client it waits one second on the calling thread and
     * then calls turnOffFM, which also resets the speaker route and saves menu status.
     */
    private void TunOffFMWhenAudioFocusChange() {
        if (mCallbacks != null) {
            try {
                DBLog.i(LOGTAG, "mAudioFocusListener AUDIOFOCUS_LOSS focusChange: onDisabled");
                if (mRecording) {
                    stopRecording();

                }
                turnOffFMChip();
                mCallbacks.onDisabled();
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
                mSearchAll = false;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            turnOffFM();
        }
    }

    /**
     * Acts only on the first call event while FM is on. It saves whether the radio was muted,
     * stops a recording and shows a toast, and tells the client through onMute(false) that audio
     * is off. It then marks the sound track as off and the resume as pending.
     */
    private void pauseFM() {

        DBLog.d(LOGTAG, "+ changeAudioFocus()");
        if (!mIsFMResumeAfterCall && isFmOn()) {

            if (isMuted()) {
                mFMCurrentMuteState = true;
            } else {
                mFMCurrentMuteState = false;
            }
            DBLog.d(LOGTAG, "mIsRetrieveMute:" + mFMCurrentMuteState);
            if (mRecording) {
                stopRecording();
                Toast.makeText(getApplicationContext(), R.string.toste_two, Toast.LENGTH_SHORT).show();
            }
            try {
                if (mCallbacks != null) {
                    mCallbacks.onMute(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            closeVoiceChannel();
            mIsFMSoundTrack = false;
            mIsFMResumeAfterCall = true;
        }
        DBLog.d(LOGTAG, "- changeAudioFocus()");
    }

    /**
     * Acts only if pauseFM paused the radio. After waiting one second it calls openVoiceChannel,
     * which marks the resume as pending again if the call is still active. If the radio was not
     * muted before the call, onMute(true) tells the client the sound is back.
     */
    private void resumeFM() {
        if (mIsFMResumeAfterCall) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            mIsFMResumeAfterCall = false;
            openVoiceChannel();
            mIsFMSoundTrack = true;
            if (!mFMCurrentMuteState) {
                try {
                    if (mCallbacks != null) {
                        mCallbacks.onMute(true);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                FMConfig.isIron();
            }
        }

    }

    // in-call
    private void openVoiceChannel() {
        // Used on power-up and after a call. If a call is still active, it tells the client audio
        // is off and marks a resume as pending, so the next idle call state restores the sound.
        DBLog.i(LOGTAG, "+ openVoiceChannel()");
        if ((mTelephonyManager != null) && (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
            try {
                if (mCallbacks != null) {
                    DBLog.d(LOGTAG, "+startFM(): onMute(false)");
                    mCallbacks.onMute(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIsFMResumeAfterCall = true;
        }
        DBLog.i(LOGTAG, "- openVoiceChannel()");
    }

    private void closeVoiceChannel() {
        DBLog.i(LOGTAG, "+ closeVoiceChannel()");
        DBLog.i(LOGTAG, "- closeVoiceChannel()");
    }

    /**
     * Refuses to record during a call. Otherwise it needs mounted external storage with at least 5
     * * 1024 KB (5 MB) free, and the outcome goes to the client's onStartRecord. On success it
     * starts the space watcher before recording begins and returns the result of
     * startRecordingAfterDetect.
     */
    public boolean startRecording() throws RemoteException {
        DBLog.d(LOGTAG, "In startRecording of Recorder");

        if (isInCallOn()) {
            // in-call
            DBLog.d(LOGTAG, ">>>>>>ImageButtonRecord button: in CALL");
            return false;
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final String root = Environment.getExternalStorageDirectory().getPath();
                final StatFs stat = new StatFs(root);
                // The cast applies to getAvailableBlocks before the multiplication, so the product
                // is computed in float and cannot overflow int on large cards. Example: 1200
                // blocks of 4096 bytes is 4915200 bytes, or 4800 KB. That is below 5120, so
                // RECORD_SD_FULL_BEFER_RECORD is reported.
                final float sdSize = (float) stat.getAvailableBlocks() * stat.getBlockSize() / 1024;

                if (sdSize < 5 * 1024) {
                    DBLog.d(LOGTAG, ">>>>>>startRecording RECORD_SD_FULL_BEFER_RECORD");
                    mCallbacks.onStartRecord(RECORD_SD_FULL_BEFER_RECORD);
                    return false;
                } else {
                    DBLog.d(LOGTAG, ">>>>>>startRecording RECOED_START_RECORD");
                    mWatchSDSize = true;
                    new SDSpaceWatcher().start();
                    mCallbacks.onStartRecord(RECOED_START_RECORD);
                    return startRecordingAfterDetect();
                }

            } else {
                DBLog.d(LOGTAG, ">>>>>>startRecording RECORD_SD_NOT_MOUNTED");
                mCallbacks.onStartRecord(RECORD_SD_NOT_MOUNTED);
                return false;
            }
        }
    }

    /**
     * Free external storage in kilobytes, using the same formula as startRecording.
     */
    private float getSDSize() {
        final String root = Environment.getExternalStorageDirectory().getPath();
        final StatFs stat = new StatFs(root);
        return (float) stat.getAvailableBlocks() * stat.getBlockSize() / 1024;

    }

    // Polls the free space while recording and stops when the card is almost full.
    private class SDSpaceWatcher extends Thread {
        @Override
        public void run() {
            // Checks every 2 s. When free space falls below 5 MB and a client is registered, it
            // reports RECOED_SD_FULL_DURING_RECORD and stops recording. That clears mWatchSDSize,
            // so the loop ends after the next sleep.
            while (mWatchSDSize) {
                if (getSDSize() < 5 * 1024) {
                    if (mCallbacks != null) {
                        try {
                            mCallbacks.onStartRecord(RECOED_SD_FULL_DURING_RECORD);
                            stopRecording();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts recording on the adapter asynchronously and sets mRecording before any reply arrives.
     * It then refreshes the notification so the seek buttons are hidden. It returns true even if
     * the remote call threw.
     */
    private boolean startRecordingAfterDetect() {
        boolean startBool = true;
        DBLog.d(LOGTAG, "In startRecording of Recorder");
        try {
            mLayerService.startRecordingAsync();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        mRecording = true;
        startNotification();
        return startBool;
    }

    /**
     * Builds "FM", then the current time in the pattern from R.string.recording_file_name_format,
     * then the given extension.
     */
    private String createFileName(final String extension, final Context context) {

        Log.i(LOGTAG, "createFileName");
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.recording_file_name_format));
        String dataTime = dateFormat.format(date);
        Log.i(LOGTAG, "createFileName dataTime" + dataTime);

        return "FM" + dataTime + extension;
    }

    private BroadcastReceiver mSdcardStatusReceiver = null;

    public void registerSdcardStatusReceiver() {

        if (mSdcardStatusReceiver == null) {
            mSdcardStatusReceiver = new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    String action = intent.getAction();
                    // A card removal, unmount, bad removal or eject stops any recording and posts
                    // SDCARD_REVOMTED, which broadcasts SD_CARD_REMOVED_INTENT. Removing earlier
                    // pending posts first means several card events in a row give one broadcast.
                    if (action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        if (mRecording) {
                            stopRecording();
                        }
                        mHandler.removeMessages(SDCARD_REVOMTED);
                        mHandler.sendEmptyMessage(SDCARD_REVOMTED);
                    }
                }
            };
        }
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI, so the filter needs the "file" scheme to match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mSdcardStatusReceiver, intentFilter);

    }

    /**
     * Receives the adapter's replies as FM_MESSAGE broadcasts. Only senders holding
     * FM_MESSAGE_PERMISSION can deliver them. Each "FmMessage" bundle goes to PassFmMessage;
     * broadcasts without that extra are ignored.
     */
    public void registerFMRadioLayerListener() {

        if (myFMRadioLayerListener == null) {
            myFMRadioLayerListener = new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    Bundle fmMessage = intent.getBundleExtra("FmMessage");
                    if (fmMessage != null) {
                        PassFmMessage(fmMessage);
                    }
                }
            };
        }
        final IntentFilter intentFilter = new IntentFilter(FM_MESSAGE);
        registerReceiver(myFMRadioLayerListener, intentFilter, FM_MESSAGE_PERMISSION, null);

    }

    /**
     * Turns an adapter reply into an mHandler message. Its what is the bundle's callback_flag (0
     * if missing) and its data is the whole bundle. A pending message with the same flag is
     * removed first, so only the newest of each kind is handled, e.g. a burst of RDS text updates
     * gives one callback.
     */
    public void PassFmMessage(Bundle bundle) {
        int flag = bundle.getInt("callback_flag");
        DBLog.e(LOGTAG, "call back method flag:" + flag);
        // FM exit: drop everything still pending
        if (flag == FMRadioListener.MSGID_FM_EXIT) {
            mHandler.removeCallbacksAndMessages(null);
        }
        Message msg = mHandler.obtainMessage(flag);
        msg.setData(bundle);
        mHandler.removeMessages(flag);
        mHandler.sendMessage(msg);
    }

    /**
     * Stops recording on the adapter, tells the client, clears the recording and watcher flags,
     * and refreshes the notification so the seek buttons show again. It does all this even when no
     * recording is active.
     */
    public void stopRecording() {
        DBLog.d(LOGTAG, "stopRecording");

        try {
            mLayerService.stopRecordingAsync();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        if (mCallbacks != null) {
            try {
                mCallbacks.onStopRecord();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        mRecording = false;
        mWatchSDSize = false;
        startNotification();
    }

    /**
     * Builds a ".3gpp" target from mRecordedFile's ".temp" name inside the "FM Radio" folder of
     * external storage, e.g. "x.temp" becomes "x.3gpp", and returns the result of File.renameTo. A
     * name without ".temp" makes substring throw. That exception is caught and reported with a
     * toast, and the method returns false.
     */
    private boolean renameReceodingFile() {
        boolean bRetrun = false;

        mRecordedFileRenamed = null;
        File recordedFileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/FM Radio/");
        if (!recordedFileDir.isDirectory()) {
            recordedFileDir.mkdir();
        }
        if (!recordedFileDir.canWrite()) {
            recordedFileDir = new File("/sdcard/sdcard");
        }
        try {
            String oldName = mRecordedFile.getName();
            String newName = oldName.substring(0, oldName.indexOf(".temp")) + ".3gpp";
            DBLog.i(LOGTAG, "oldName = " + oldName + "newName = " + newName);
            mRecordedFileRenamed = new File(recordedFileDir, newName);
            DBLog.i(LOGTAG, "newFile = " + mRecordedFileRenamed);
        } catch (Exception e) {
            DBLog.e(LOGTAG, "Not able to access SD Card");
            Toast.makeText(this, "Not able to access SD Card", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return false;
        }

        if (null != mRecordedFileRenamed) {
            bRetrun = mRecordedFile.renameTo(mRecordedFileRenamed);
        }

        return bRetrun;
    }

    /**
     * Broadcasts ACTION_MEDIA_MOUNTED with the file URI of the "FM Radio" folder and returns that
     * URI.
     */
    private Uri addToMediaDB() {
        DBLog.d(LOGTAG, "addToMediaDB +");

        File recordedFileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/FM Radio/");
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(recordedFileDir));
        sendBroadcast(intent);
        DBLog.d(LOGTAG, "addToMediaDB -");
        return Uri.fromFile(recordedFileDir);
    }

    /**
     * Full shutdown used by focus loss, the camera receiver and similar triggers. It moves audio
     * off the speaker, saves menu status, stops recording, aborts search-all and powers down. A
     * bound client gets onDisabled only if it had marked the radio on through mRadioState.
     */
    private void turnOffFM() {
        boolean bRes = false;
        DBLog.e(LOGTAG, "turnOffFM() AudioSystem.FORCE_NONE");
        setFMAudioPath(false);
        saveMenuStatus();
        if (mRecording) {
            stopRecording();
        }
        mSearchAll = false;
        bRes = turnOffFMChip();
        if (!bRes) {
            DBLog.e(LOGTAG, "fmOff() failed");
        }
        try {
            if (mIsServiceBinded && mCallbacks != null && mRadioState) {
                mCallbacks.onDisabled();
                mRadioState = false;
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Both screen handlers only log; the receiver is registered once.
     */
    public void registerScreenOnOffListener() {

        if (mScreenOnOffReceiver == null) {
            mScreenOnOffReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        DBLog.i(LOGTAG, "ACTION_SCREEN_ON Intent received");
                        mHandler.post(mScreenOnHandler);
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        DBLog.i(LOGTAG, "ACTION_SCREEN_OFF Intent received");
                        mHandler.post(mScreenOffHandler);
                    }
                }
            };

            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_SCREEN_ON);
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenOnOffReceiver, iFilter);
        }
    }

    final Runnable mScreenOnHandler = new Runnable() {
        public void run() {
            DBLog.d(LOGTAG, "+ run()");

            DBLog.d(LOGTAG, "- run()");
        }
    };

    final Runnable mScreenOffHandler = new Runnable() {
        public void run() {
            DBLog.d(LOGTAG, "+ run()");
            DBLog.d(LOGTAG, "- run()");
        }
    };

    /**
     * Any message on this handler is an idle check. The service stops itself only when FM is off
     * and no client is bound, using the last start id so that a newer start request keeps it
     * alive. onCreate, onStart and gotoIdleState arm the check; onBind, onRebind and
     * onStartCommand cancel it.
     */
    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DBLog.d(LOGTAG, "+ handleMessage()");
            if (isFmOn() == false && mIsServiceBinded == false) {
                DBLog.d(LOGTAG, "- handleMessage()");
                FMRadioService.this.stopSelf(mServiceStartId);
            }
        }
    };

    /**
     * Main-thread state machine fed by PassFmMessage, the chip callbacks and the service itself.
     * Every power change, tune result and search step is handled here, one message at a time.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DBLog.d(LOGTAG, "+ handleMessage()");
            switch (msg.what) {

            // Power-up and power-down replies are re-posted as internal codes, so the same
            // branches also serve the FmRxEv enable/disable callbacks. An exit from the adapter is
            // treated as a finished power-down.
            case FMRadioListener.MSGID_POWERUP_FINISHED:
                DBLog.d("LOGTAG", "+receiver MSGID_POWERUP_FINISHED");
                FMRadioService.this.mHandler.sendEmptyMessage(ENABLE_SUCCESS);
                break;
            case FMRadioListener.MSGID_POWERDOWN_FINISHED:
                DBLog.d("LOGTAG", "+receiver MSGID_POWERDOWN_FINISHED");
                FMRadioService.this.mHandler.sendEmptyMessage(DISABLE_SUCCESS);
                break;
            case FMRadioListener.MSGID_FM_EXIT:
                DBLog.d("LOGTAG", "+receiver MSGID_FM_EXIT");
                FMRadioService.this.mHandler.sendEmptyMessage(DISABLE_SUCCESS);
                break;
            // Next step of search-all. It is skipped when the headset is gone, and the 20-s
            // timeout then ends the search.
            case SEARCH_ALL:
                DBLog.d(LOGTAG, "handleMessage SEARCH_ALL ");
                if (mHeadsetPlugged) {
                    seek(true);
                }
                break;
            case FMRadioListener.MSGID_TUNE_FINISHED: {
                DBLog.e(LOGTAG, "+ FMRadioListener.MSGID_TUNE_FINISHED:");
                final Bundle bundle = msg.getData();
                // A failed tune is only logged; the reported frequency is used anyway.
                boolean tuneFinish = bundle.getBoolean("key_is_tune");
                bundle.getBoolean("key_is_power_up");
                if (!tuneFinish) {
                    DBLog.e("LOGTAG", "+filed to tune the station");
                }
                // The adapter reports MHz as a float; multiplying by 100 and casting to int gives
                // hundredths, e.g. 87.5 becomes 8750. Values outside 8750 to 10800 are replaced by
                // 8750.
                final float frequency = bundle.getFloat("key_tune_to_station");
                int mfrequency = (int) (frequency * 100);
                DBLog.e(LOGTAG, "+ tune mfrequency = " + mfrequency);
                if (mfrequency > 10800 || mfrequency < BASE_FRE) {
                    mfrequency = BASE_FRE;
                }
                int mTunedFreq = mfrequency;
                FMRadioService.mCurrentFre = mTunedFreq;
                DBLog.e(LOGTAG, "MSGID_TUNE_FINISHED: Tuned Frequency: " + mTunedFreq);
                // The 20-s timeout is re-armed on every result. During search-all it then covers
                // the wait for the next seek; after a single seek it is cancelled below.
                mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
                mHandler.sendEmptyMessageDelayed(SEARCH_TIME_OUT_MESSAGE, SEARCH_TIME_OUT_TIME);
                DBLog.e(LOGTAG, "mSearchStopAll = " + mSearchStopAll + "mSearchAll =  " + mSearchAll + "mPreviousFre =  " + mPreviousFre);
                if (mSearchAll) {
                    DBLog.d(LOGTAG, "MSGID_TUNE_FINISHED: mSearchAll ");
                    // Search-all ends when the seek wraps around: e.g. a previous station of 10750
                    // and a result of 8790 sets mSearchStopAll. An equal result is ignored: it is
                    // not counted or saved, and the notification is not refreshed.
                    if (mPreviousFre > mTunedFreq) {
                        mSearchStopAll = true;
                    }
                    if (mPreviousFre == mTunedFreq) {
                        break;
                    } else if (mSearchStopAll) {
                        try {
                            mSearchAll = false;
                            DBLog.d(LOGTAG, "MSGID_TUNE_FINISHED: mSearchAll  stopSearchAll");
                            mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
                            if (mCallbacks != null) {
                                mCallbacks.stopSearchAll(mTotalChannels);
                            }

                            mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_FRECHANGE);

                        } catch (final RemoteException e) {
                            e.printStackTrace();
                        }
                        mTotalChannels = 0;
                        break;
                    } else {
                        // New station: it is counted, saved as current and added to the
                        // favourites, reported to the client and stored as mPreviousFre. The next
                        // seek is queued after 200 ms. If the user asked to stop, the search ends
                        // here with the count so far.
                        mTotalChannels++;
                        DBLog.d(LOGTAG, "MSGID_TUNE_FINISHED: mSearchAll mTotalChannels = " + mTotalChannels);
                        setStationToSharePreference(mTunedFreq);
                        try {
                            if (mCallbacks != null) {
                                mCallbacks.onSearchAllCallback(mTotalChannels, mTunedFreq);
                            }

                        } catch (final RemoteException e) {
                            e.printStackTrace();
                        }
                        mPreviousFre = mTunedFreq;
                        if (!mUserCancel) {
                            mHandler.sendEmptyMessageDelayed(SEARCH_ALL, 200);
                        } else {
                            try {
                                DBLog.d(LOGTAG, "MSGID_TUNE_FINISHED:User cancel search");
                                if (mCallbacks != null) {
                                    mCallbacks.stopSearchAll(mTotalChannels);
                                }
                                mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
                            } catch (final RemoteException e) {
                                e.printStackTrace();
                            }
                            mSearchAll = false;
                            mTotalChannels = 0;
                        }
                    }
                } else {
                    // Single seek: saves the station, reports it, cancels the timeout and sends
                    // the frequency to factory-test tools.
                    try {
                        DBLog.d(LOGTAG, "MSGID_TUNE_FINISHED: mSearchAll normalSeek  ");
                        setStationToSharePreference(mTunedFreq);
                        if (mCallbacks != null) {
                            mCallbacks.normalSeek(mTunedFreq);
                        }
                        mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
                        Intent fqc_fm_back_seek = new Intent(FQC_FM_ACTION_CALLBACK);
                        fqc_fm_back_seek.putExtra(FQCFM_BACK_STATE, FQCFM_BACK_SEEK);
                        fqc_fm_back_seek.putExtra(FQCFM_BACK_SEEK_NUM, mTunedFreq);
                        DBLog.d(LOGTAG, "send seek back to FQC FQCFM_BACK_SEEK_NUM = " + mTunedFreq);
                        FMRadioService.this.sendBroadcast(fqc_fm_back_seek);

                    } catch (final RemoteException e) {
                        e.printStackTrace();
                    }
                }
                startNotification();
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_FRECHANGE);
                break;
            }
            // RDS alternative frequency info
            case FMRadioListener.LISTEN_RDSSTATION_CHANGED: {
                // The station value in the bundle is read but not used; only the client callback
                // and a notification refresh follow.
                final Bundle bundleAF = msg.getData();
                bundleAF.getInt("key_rds_station");
                try {
                    DBLog.i("FMRadioServicenick", "AF start");
                    if (mCallbacks != null) {
                        mCallbacks.onRdsAFInfo();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                startNotification();
                break;
            }
            // RDS program service / radio text
            case FMRadioListener.LISTEN_PS_CHANGED:
            // PS and RT changes share one path and both strings are written. Bundle.getString
            // returns null for a missing key, so a message carrying only one of them writes null
            // over the other. The client gets onProgramServiceChanged in both cases.
            case FMRadioListener.LISTEN_RT_CHANGED: {
                final Bundle bundleRDS = msg.getData();
                String psString = bundleRDS.getString("key_ps_info");
                String rtString = bundleRDS.getString("key_rt_info");
                DBLog.e(LOGTAG, " RDS change psString = " + psString + "rtString = " + rtString);
                if (mFMRxRDSData != null) {
                    mFMRxRDSData.setPrgmServices(psString);
                    mFMRxRDSData.setRadioText(rtString);
                } else {
                    DBLog.e(LOGTAG, " LISTEN_RT_CHANGED mFMRxRDSData == null");
                }

                if (mCallbacks != null) {
                    try {
                        mCallbacks.onProgramServiceChanged();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_RDSCHANGE);
                break;
            }
            // The adapter has powered up. Airplane mode and the headset are checked again because
            // either may have changed in the meantime; if either check fails, the chip is muted
            // and shut down. Otherwise mFMOn is set, audio focus is requested, and the
            // notification, widget, sticky state 3 and factory-test "Opened" are sent. A
            // registered client tunes itself through onTurnOn; with no client the last saved
            // station is tuned here.
            case ENABLE_SUCCESS: {
                DBLog.d(LOGTAG, "+ENABLE_SUCCESS");
                boolean bStatus = false;
                if (!isAirplaneModeOn(getApplicationContext()) && mHeadsetPlugged) {
                    bStatus = setLowPowerMode(false);
                    DBLog.d(LOGTAG, "setLowPowerMode done, Status :" + bStatus);

                    openVoiceChannel();
                    bStatus = initFMStruts();
                    DBLog.d(LOGTAG, "initFMStruts, Status :" + bStatus);

                    DBLog.d(LOGTAG, "fmOn success !!!!, startNotification");
                    mFMOn = true;
                    mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    startNotification();

                    mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_ONOFFCHANGE);

                    Log.d(LOGTAG, "fmOn success !!!!, om.melrolia.fmradio.action.fm state 3");
                    Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                    barintent.putExtra("state", 3);
                    sendStickyBroadcast(barintent);
                    Intent fqc_fm_back_on = new Intent(FQC_FM_ACTION_CALLBACK);
                    fqc_fm_back_on.putExtra(FQCFM_BACK_STATE, FQCFM_BACK_ON);
                    sendBroadcast(fqc_fm_back_on);
                    Log.d(LOGTAG, "fmOn success !!!!, send Broadcaset ");

                    if (mCallbacks != null) {
                        try {
                            DBLog.e("shaw", "ENABLE_SUCCESS call mCallbacks.onTurnOn()");
                            mCallbacks.onTurnOn();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // getCurrentFrequencyLastQuit returns 0 when no station is saved, and tune
                        // clamps that to 8750.
                        tune(getCurrentFrequencyLastQuit());
                    }

                } else {
                    DBLog.e(LOGTAG, "+ENABLE_SUCCESS ,but is air plane mode");
                    try {
                        mLayerService.setMuteAsync(true);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    turnOffFM();
                }
                break;
            }
            // Power-up failed: the service returns to idle, marks FM off and tells the client
            // onDisabled.
            case ENABLE_FAILED:
                DBLog.d(LOGTAG, "+ENABLE_FAILED");
                gotoIdleState();
                setFMStatus(false);
                if (mCallbacks != null) {
                    try {
                        mCallbacks.onDisabled();

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Power-down confirmed. It updates the widget and sends sticky state 4 and the
            // factory-test "Closed". Through gotoIdleState it re-arms the idle stop and leaves the
            // foreground. Finally it tells the client onDisabled.
            case DISABLE_SUCCESS: {
                DBLog.e(LOGTAG, "+DISABLE_SUCCESS");
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_ONOFFCHANGE);

                Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                barintent.putExtra("state", 4);
                sendStickyBroadcast(barintent);
                Intent fqc_fm_back_off = new Intent(FQC_FM_ACTION_CALLBACK);
                fqc_fm_back_off.putExtra(FQCFM_BACK_STATE, FQCFM_BACK_OFF);
                FMRadioService.this.sendBroadcast(fqc_fm_back_off);

                DBLog.d(LOGTAG, "fmOff() -disable");
                gotoIdleState();
                setFMStatus(false);
                if (mCallbacks != null) {
                    try {
                        mCallbacks.onDisabled();

                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }

                break;
            }
            // The client is still told onDisabled; mFMOn stays as turnOffFMChip left it, already
            // false.
            case DISABLE_FAILED:
                if (mCallbacks != null) {
                    try {
                        mCallbacks.onDisabled();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                DBLog.e("LOGTAG", "+DISABLE_FAILED");

                break;
            // Shows the widget's "turning on" state before the power-up request goes out.
            case TURN_ON_FM:
                DBLog.d(LOGTAG, "handleMessage TURN_ON_FM ");
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_START_TURNON);
                turnOnFMChip();
                break;
            // No result arrived for 20 s after a seek. A search-all ends with the count found so
            // far; a single seek reports mCurrentFre so the client can leave its seeking state.
            case SEARCH_TIME_OUT_MESSAGE:
                DBLog.e(LOGTAG, "+SEARCH_TIME_OUT_MESSAGE");
                if (mSearchAll) {
                    DBLog.e(LOGTAG, "+SEARCH_TIME_OUT_MESSAGE  mSearchAll");
                    try {
                        if (mCallbacks != null) {
                            mCallbacks.stopSearchAll(mTotalChannels);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mSearchAll = false;
                } else {
                    DBLog.e(LOGTAG, "+SEARCH_TIME_OUT_MESSAGE  normalSeek");
                    try {
                        if (mCallbacks != null) {
                            mCallbacks.normalSeek(mCurrentFre);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reached only through the SD card receiver; it sends SD_CARD_REMOVED_INTENT to the
            // rest of the app.
            case SDCARD_REVOMTED: {
                Intent mIntent = new Intent(SD_CARD_REMOVED_INTENT);
                sendBroadcast(mIntent);
                break;
            }
            }
        }
    };

    /**
     * Created once per service instance and returned by every onBind.
     */
    private final IBinder mBinder = new ServiceStub(this);

    /**
     * Handles chip events in the FmRxEv style. Enable and disable results are forwarded to
     * mHandler as internal codes. Tune and search results are handled here directly, in the same
     * way as the MSGID_TUNE_FINISHED branch. Most other events only log.
     */
    FmRxEvCallbacksAdaptor fmCallbacks = new FmRxEvCallbacksAdaptor() {
        @Override
        public void FmRxEvEnableReceiver(int mEnable) {
            DBLog.d(LOGTAG, "FmRxEvEnableReceiver");
            // 1 means success; any other value counts as failure.
            if (mEnable == 1) {
                mHandler.sendEmptyMessage(ENABLE_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(ENABLE_FAILED);
            }
        }

        @Override
        public void FmRxEvDisableReceiver(int mDisable) {
            DBLog.d(LOGTAG, "FmRxEvEnableReceiver");
            if (mDisable == 1) {
                mHandler.sendEmptyMessage(DISABLE_SUCCESS);
            } else {
                mHandler.sendEmptyMessage(DISABLE_FAILED);
            }
        }

        public void FmRxEvConfigReceiver() {
            DBLog.d(LOGTAG, "FmRxEvConfigReceiver");
        }

        public void FmRxEvMuteModeSet() {
            DBLog.d(LOGTAG, "FmRxEvMuteModeSet");
        }

        public void FmRxEvStereoModeSet() {
            DBLog.d(LOGTAG, "FmRxEvStereoModeSet");
        }

        public void FmRxEvRadioStationSet() {
            DBLog.d(LOGTAG, "FmRxEvRadioStationSet");
        }

        public void FmRxEvPowerModeSet() {
            DBLog.d(LOGTAG, "FmRxEvPowerModeSet");
        }

        public void FmRxEvSetSignalThreshold() {
            DBLog.d(LOGTAG, "FmRxEvSetSignalThreshold");
        }

        @Override
        public void FmRxEvRadioTuneStatus(int frequency) {
            DBLog.d(LOGTAG, "FmRxEvRadioTuneStatus: Tuned Frequency: ");
            DBLog.i(LOGTAG, "nick data  Tuned Frequency=" + frequency);
            try {
                // The event frequency is in kHz, and dividing by 10 gives hundredths, e.g. 98100
                // becomes 9810. Setting mFMRxRDSData to null stops RDS strings from the old
                // station from being returned.
                mCurrentFre = frequency / 10;
                mFMRxRDSData = null;
                if (mCallbacks != null) {
                    mCallbacks.onTuneStatusChanged();
                }
                startNotification();
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_FRECHANGE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvStationParameters() {
            DBLog.d(LOGTAG, "FmRxEvStationParameters");
        }

        @Override
        public void FmRxEvRdsLockStatus(boolean bRDSSupported) {
            DBLog.d(LOGTAG, "FmRxEvRdsLockStatus: " + bRDSSupported);
            try {
                if (mCallbacks != null) {
                    mCallbacks.onStationRDSSupported(bRDSSupported);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void FmRxEvStereoStatus(boolean stereo) {
            DBLog.d(LOGTAG, "FmRxEvStereoStatus: " + stereo);
            try {
                if (mCallbacks != null) {
                    mCallbacks.onAudioUpdate(stereo);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvServiceAvailable() {
            DBLog.d(LOGTAG, "FmRxEvServiceAvailable");
        }

        public void FmRxEvGetSignalThreshold() {
            DBLog.d(LOGTAG, "FmRxEvGetSignalThreshold");
        }

        @Override
        public void FmRxEvSearchInProgress() {
            DBLog.d(LOGTAG, "FmRxEvSearchInProgress");
        }

        public void FmRxEvSearchRdsInProgress() {
            DBLog.d(LOGTAG, "FmRxEvSearchRdsInProgress");
        }

        public void FmRxEvSearchListInProgress() {
            DBLog.d(LOGTAG, "FmRxEvSearchListInProgress");
        }

        @Override
        public void FmRxEvSearchComplete(int frequency) {
            // Out-of-band kHz values are replaced by 87500 before the division, so 120000 becomes
            // 8750 and 98100 becomes 9810.
            int mTunedFreq = (frequency > 108000 || frequency < 87500 ? 87500 : frequency) / 10;
            mCurrentFre = mTunedFreq;
            DBLog.d(LOGTAG, "FmRxEvSearchComplete: Tuned Frequency: " + mTunedFreq);
            mFMRxRDSData = null;
            DBLog.d(LOGTAG, "mSearchStopAll = " + mSearchStopAll + "mSearchAll =  " + mSearchAll + "mPreviousFre =  " + mPreviousFre);
            if (mSearchAll) {
                DBLog.d(LOGTAG, "FmRxEvSearchComplete: mSearchAll ");
                // Unlike MSGID_TUNE_FINISHED, an equal frequency also ends the search here: a
                // previous station of 9810 and a result of 9810 stops it.
                if (mPreviousFre >= mTunedFreq) {
                    mSearchStopAll = true;
                }
                if (mSearchStopAll) {
                    try {
                        mSearchAll = false;
                        DBLog.d(LOGTAG, "FmRxEvSearchComplete: mSearchAll  stopSearchAll");
                        if (mCallbacks != null) {
                            mCallbacks.stopSearchAll(mTotalChannels);
                        }
                        mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_FRECHANGE);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mTotalChannels = 0;
                    return;
                }
                mTotalChannels++;
                DBLog.d(LOGTAG, "FmRxEvSearchComplete: mSearchAll mTotalChannels = " + mTotalChannels);
                setStationToSharePreference(mTunedFreq);
                try {
                    if (mCallbacks != null) {
                        mCallbacks.onSearchAllCallback(mTotalChannels, mTunedFreq);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mPreviousFre = mTunedFreq;
                if (!mUserCancel) {
                    mHandler.sendEmptyMessageDelayed(SEARCH_ALL, 200);
                } else {
                    try {
                        DBLog.d(LOGTAG, "FmRxEvSearchComplete:User cancel search");
                        if (mCallbacks != null) {
                            mCallbacks.stopSearchAll(mTotalChannels);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mSearchAll = false;
                    mTotalChannels = 0;
                }
            } else {
                try {
                    DBLog.d(LOGTAG, "FmRxEvSearchComplete: mSearchAll normalSeek  ");
                    setStationToSharePreference(mTunedFreq);
                    if (mCallbacks != null) {
                        mCallbacks.normalSeek(mTunedFreq);
                    }
                    Intent fqc_fm_back_seek = new Intent(FQC_FM_ACTION_CALLBACK);
                    fqc_fm_back_seek.putExtra(FQCFM_BACK_STATE, FQCFM_BACK_SEEK);
                    fqc_fm_back_seek.putExtra(FQCFM_BACK_SEEK_NUM, mTunedFreq);
                    DBLog.d(LOGTAG, "send seek back to FQC FQCFM_BACK_SEEK_NUM = " + mTunedFreq);
                    sendBroadcast(fqc_fm_back_seek);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            startNotification();
            mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_FRECHANGE);
        }

        public void FmRxEvSearchRdsComplete() {
            DBLog.d(LOGTAG, "FmRxEvSearchRdsComplete");
        }

        @Override
        public void FmRxEvSearchListComplete() {
            DBLog.d(LOGTAG, "FmRxEvSearchListComplete");
            try {
                if (mCallbacks != null) {
                    mCallbacks.onSearchListComplete();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvSearchCancelled() {
            DBLog.d(LOGTAG, "FmRxEvSearchCancelled");
        }

        @Override
        public void FmRxEvRdsGroupData() {
            DBLog.d(LOGTAG, "FmRxEvRdsGroupData");
        }

        @Override
        public void FmRxEvRdsPsInfo() {
            DBLog.d(LOGTAG, "FmRxEvRdsPsInfo: ");
            try {
                if (mFMRxRDSData != null) {
                    DBLog.d(LOGTAG, "PI: [" + mFMRxRDSData.getPrgmId() + "]");
                    DBLog.d(LOGTAG, "PTY: [" + mFMRxRDSData.getPrgmType() + "]");
                    DBLog.d(LOGTAG, "PS: [" + mFMRxRDSData.getPrgmServices() + "]");
                }
                if (mCallbacks != null) {
                    mCallbacks.onProgramServiceChanged();
                }
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_RDSCHANGE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void FmRxEvRdsRtInfo() {
            DBLog.d(LOGTAG, "FmRxEvRdsRtInfo");
            try {
                if (mFMRxRDSData != null) {
                    DBLog.i("FMRadioServicenick", "PS: [" + mFMRxRDSData.getPrgmServices() + "]");
                    DBLog.i("FMRadioServicenick", "RT: [" + mFMRxRDSData.getRadioText() + "]");
                }
                if (mCallbacks != null) {
                    mCallbacks.onRadioTextChanged();
                }
                mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_RDSCHANGE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void FmRxEvRdsAfInfo() {
            try {
                DBLog.i("FMRadioServicenick", "AF start");
                if (mCallbacks != null) {
                    mCallbacks.onRdsAFInfo();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            startNotification();
            DBLog.d(LOGTAG, "FmRxEvRdsAfInfo");
        }

        public void FmRxEvRdsPiMatchAvailable() {
            DBLog.d(LOGTAG, "FmRxEvRdsPiMatchAvailable");
        }

        public void FmRxEvRdsGroupOptionsSet() {
            DBLog.d(LOGTAG, "FmRxEvRdsGroupOptionsSet");
        }

        public void FmRxEvRdsProcRegDone() {
            DBLog.d(LOGTAG, "FmRxEvRdsProcRegDone");
        }

        public void FmRxEvRdsPiMatchRegDone() {
            DBLog.d(LOGTAG, "FmRxEvRdsPiMatchRegDone");
        }
    };

    private void setFMStatus(boolean fmStatus) {
        DBLog.d(LOGTAG, "+ setFMStatus()");
        mFMOn = fmStatus;
        DBLog.d(LOGTAG, "- setFMStatus() mFMOn = " + mFMOn);
    }

    /**
     * Returns the service to a state where it may stop itself: it re-arms the one-minute idle
     * check, removes the foreground notification and aborts search-all.
     */
    private void gotoIdleState() {
        DBLog.d(LOGTAG, "+ gotoIdleState()");

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        boolean bRes = mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        if (!bRes) {
            DBLog.e(LOGTAG, "sendMessageDelayed failed");
        }
        stopForeground(true);
        mSearchAll = false;
        DBLog.d(LOGTAG, "- gotoIdleState()");
    }

    /**
     * Refuses in airplane mode with a toast. Otherwise it broadcasts the music-pause and
     * sound-recorder commands, then asks the adapter to initialise at mCurrentFre and power up at
     * that frequency in MHz, e.g. 8750 becomes 87.5. A true result only means the requests were
     * sent; ENABLE_SUCCESS or ENABLE_FAILED follows asynchronously.
     */
    private boolean turnOnFMChip() {
        boolean bStatus = false;
        DBLog.e(LOGTAG, "+ turnOnFMChip");

        boolean isAirplaneModeOn = isAirplaneModeOn(getApplicationContext());
        if (isAirplaneModeOn) {
            Toast.makeText(getApplicationContext(), R.string.turnon_fail, Toast.LENGTH_SHORT).show();
        } else {
            Intent stopAndroidMusic = new Intent("com.android.music.musicservicecommand.pause");
            sendBroadcast(stopAndroidMusic);
            Intent stopFIHVoiceNote = new Intent("com.android.soundrecorder.soundrecordercommand");
            sendBroadcast(stopFIHVoiceNote);

            try {
                if (null != mLayerService) {
                    mLayerService.initService(mCurrentFre);
                    mLayerService.powerUpAsync(mCurrentFre / 100F);
                } else {

                    // The adapter binder is not connected yet: start and bind the adapter again
                    // and retry TURN_ON_FM after 1.5 s.
                    Intent intent = new Intent("com.melrolia.fmadapterservice.action.FM_REMOTE_SERVICE").setPackage("com.melrolia.fmadapterservice");
                    if (startService(intent) == null) {
                        DBLog.e(LOGTAG, "Error: Cannot start FM service");
                    }
                    mIsLayerServiceBinded = bindService(intent, mLayerServiceConnection, Context.BIND_AUTO_CREATE);
                    if (!mIsLayerServiceBinded) {
                        DBLog.e(LOGTAG, "Error: Cannot bind FM service");
                    } else {
                        DBLog.e(LOGTAG, "bind to FM layer service ");
                    }
                    mHandler.removeMessages(TURN_ON_FM);
                    mHandler.sendEmptyMessageDelayed(TURN_ON_FM, 1500);

                }
                // Each power-up attempt gets a new RDS holder.
                mFMRxRDSData = new FmRxRdsData(0);
                bStatus = true;
                DBLog.i(LOGTAG, "mReceiver.enable done, Status :" + bStatus);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            DBLog.i(LOGTAG, "- fmOn()");
        }
        return bStatus;
    }

    /**
     * Clears mFMOn before the adapter confirms, so isFmOn reads false at once. Returns true when
     * powerDownAsync was sent, and false when the adapter is not connected or the call threw.
     */
    private boolean turnOffFMChip() {
        DBLog.i(LOGTAG, "+ fmOff()");

        boolean bStatus = false;

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        setFMStatus(false);
        try {
            if (null != mLayerService) {
                mLayerService.powerDownAsync();
                bStatus = true;
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        DBLog.i(LOGTAG, "- fmOff()");
        return bStatus;
    }

    /**
     * Unbinds from the adapter service and then stops it. Both steps depend on
     * mIsLayerServiceBinded, which is cleared at the end.
     */
    private void exitService() {
        DBLog.e(LOGTAG, "exitService");
        if (mIsLayerServiceBinded) {
            unbindService(mLayerServiceConnection);
            Log.d(LOGTAG, "unbindService");
            mIsServiceBinded = false;
        }

        if (mIsLayerServiceBinded) {
            boolean isSuccess = stopService(new Intent("com.melrolia.fmadapterservice.action.FM_REMOTE_SERVICE").setPackage("com.melrolia.fmadapterservice"));
            if (!isSuccess) {
                DBLog.e(LOGTAG, "Error: Cannot stop the FM service.");
            }
            Log.d(LOGTAG, "Stop the FM service success.");
            mIsLayerServiceBinded = false;
        }
    }

    public boolean isFmOn() {
        DBLog.d(LOGTAG, "+ isFmOn(mFMOn): " + mFMOn);
        return mFMOn;
    }

    /**
     * Builds an FmConfig with 100 kHz spacing when isChSpace is true and 50 kHz otherwise, a 87500
     * to 108000 band and FM_DE_EMP50 emphasis, then returns false; isRDS is not read.
     */
    public boolean fmReconfigure(final boolean isChSpace, final boolean isRDS) {
        DBLog.d(LOGTAG, "+ fmReconfigure()");
        final boolean bStatus = false;

        FmConfig config = new FmConfig();
        if (isChSpace) {
            config.setChSpacing(FmTransceiver.FM_CHSPACE_100_KHZ);
        } else {
            config.setChSpacing(FmTransceiver.FM_CHSPACE_50_KHZ);
        }

        // Default settings
        config.setEmphasis(FmTransceiver.FM_DE_EMP50);
        config.setLowerLimit(87500);
        config.setRadioBand(4);
        config.setUpperLimit(108000);

        DBLog.d(LOGTAG, "- fmReconfigure()");
        return bStatus;
    }

    /**
     * Keeps a single client; a second registration replaces the first.
     */
    public void registerCallbacks(final IFMRadioServiceCallbacks cb) {
        DBLog.d(LOGTAG, "+ registerCallbacks()");
        mCallbacks = cb;

        DBLog.d(LOGTAG, "- registerCallbacks()");
    }

    public void unregisterCallbacks() {
        DBLog.d(LOGTAG, "+ unregisterCallbacks()");
        mCallbacks = null;

        DBLog.d(LOGTAG, "- unregisterCallbacks()");
    }

    /**
     * Sets mMuted before the asynchronous adapter call, so isMuted shows the new state at once.
     * The client callback uses the opposite sense: onMute(false) means audio is now silent,
     * matching unMute's onMute(true). Returns false in every case.
     */
    public boolean mute() {
        DBLog.d(LOGTAG, "+ mute()");
        boolean bCommandSent = false;
        DBLog.d(LOGTAG, "mute:");
        mMuted = true;
        try {
            if (null != mLayerService) {
                mLayerService.setMuteAsync(true);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        try {
            if (mCallbacks != null) {
                mCallbacks.onMute(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startNotification();
        mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_MUTECHANGE);

        DBLog.d(LOGTAG, "- mute()");
        return bCommandSent;
    }

    public boolean unMute() {
        DBLog.d(LOGTAG, "+ unMute()");
        boolean bCommandSent = false;
        DBLog.d(LOGTAG, "unMute:");
        mMuted = false;
        try {
            if (null != mLayerService) {
                mLayerService.setMuteAsync(false);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        try {
            if (mCallbacks != null) {
                mCallbacks.onMute(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startNotification();
        mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_MUTECHANGE);

        DBLog.d(LOGTAG, "- unMute()");
        return bCommandSent;
    }

    public boolean isMuted() {
        DBLog.d(LOGTAG, "+ isMuted()");
        DBLog.d(LOGTAG, "- isMuted()");
        return mMuted;
    }

    /**
     * Clamps to 8750 to 10800 (87.50 to 108.00 MHz), using 8750 for anything outside, and stores
     * the result in mCurrentFre right away. It clears old RDS text and sends the MHz value, e.g.
     * 9820 as 98.2. It always returns true; the confirmed frequency arrives later through a tune
     * event.
     */
    public boolean tune(int frequency) {
        DBLog.d(LOGTAG, "+ tune() frequency=" + frequency);
        DBLog.d(LOGTAG, "+ tune() FMRadio.mCurrentFre=" + mCurrentFre);

        boolean bCommandSent = true;

        if (frequency > 10800 || frequency < BASE_FRE) {
            frequency = BASE_FRE;

            DBLog.d(LOGTAG, "tune() Matt reset frequency:" + frequency);
            DBLog.d(LOGTAG, "tune() Matt reset FMRadio.mCurrentFre:" + mCurrentFre);
        }
        mCurrentFre = frequency;

        if (null != mFMRxRDSData) {
            DBLog.i(LOGTAG, "clear mFMRxRDSData, clear RDS(ps,rt)");
            mFMRxRDSData.setRadioText("");
            mFMRxRDSData.setPrgmServices("");
        }

        try {
            if (null != mLayerService) {
                mLayerService.tuneStationAsync(frequency / 100F);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        DBLog.d(LOGTAG, "- tune()");
        return bCommandSent;
    }

    /**
     * Reads the frequency from the adapter; callers in this class divide it by 10 to get
     * hundredths. Returns 0 when the adapter is not connected or the call throws.
     */
    public int getTunedFrequency() {
        DBLog.d(LOGTAG, "+ getTunedFrequency()");
        int frequency = 0;
        try {
            if (null != mLayerService) {
                int mFreq = mLayerService.getFrequency();
                DBLog.d(LOGTAG, "+ getTunedFrequency() mFreq " + mFreq);
                frequency = mFreq;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            DBLog.e(LOGTAG, "mReceiver = null and return tuned frequency for 0");
            DBLog.d(LOGTAG, "- getTunedFrequency()");
        }

        return frequency;
    }

    /**
     * Starts a seek from mCurrentFre in the given direction, clears RDS text and arms the 20-s
     * timeout. The result comes back as MSGID_TUNE_FINISHED or FmRxEvSearchComplete, and those
     * paths also drive search-all.
     */
    public boolean seek(boolean up) {
        DBLog.d(LOGTAG, "+ seek()");
        boolean bCommandSent = true;
        if (null != mFMRxRDSData) {
            DBLog.i(LOGTAG, "clear mFMRxRDSData, clear RDS(ps,rt)");
            mFMRxRDSData.setRadioText("");
            mFMRxRDSData.setPrgmServices("");
        }
        mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
        mHandler.sendEmptyMessageDelayed(SEARCH_TIME_OUT_MESSAGE, SEARCH_TIME_OUT_TIME);

        DBLog.d(LOGTAG, "seek:  Up");
        try {
            if (null != mLayerService) {
                mLayerService.seekStationAsync(mCurrentFre / 100F, up);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        DBLog.d(LOGTAG, "- seek() bCommandSent=" + bCommandSent);
        return bCommandSent;
    }

    /**
     * Returns false without sending anything to the adapter; the same holds for
     * searchStrongStationList, seekPI and cancelSearch below. Search-all is cancelled through
     * stopSearchAllStation instead.
     */
    public boolean scan(final int pty) {
        DBLog.d(LOGTAG, "+ scan()");
        final boolean bCommandSent = false;

        DBLog.d(LOGTAG, "- scan()");
        return bCommandSent;
    }

    public boolean searchStrongStationList(final int numStations) {
        DBLog.d(LOGTAG, "+ searchStrongStationList()");
        final boolean bCommandSent = false;

        DBLog.d(LOGTAG, "- searchStrongStationList()");
        return bCommandSent;
    }

    public boolean seekPI(final int piCode) {
        DBLog.d(LOGTAG, "+ seekPI()");
        final boolean bCommandSent = false;

        DBLog.d(LOGTAG, "- seekPI()");
        return bCommandSent;
    }

    public boolean cancelSearch() {
        DBLog.d(LOGTAG, "+ cancelSearch()");
        final boolean bCommandSent = false;
        DBLog.d(LOGTAG, "- cancelSearch()");
        return bCommandSent;
    }

    /**
     * Returns an empty string when RDS is turned off, no RDS holder exists or no PS has arrived
     * yet; it never returns null.
     */
    public String getProgramService() {
        DBLog.d(LOGTAG, "+ getProgramService()");

        String mPs = "";

        if (mIsRDS) {
            if (mFMRxRDSData != null) {
                mPs = mFMRxRDSData.getPrgmServices();
                if (mPs == null)
                    mPs = "";
            }
            DBLog.d(LOGTAG, "Program Service: [" + mPs + "]");
            DBLog.d(LOGTAG, "- getProgramService()");

        }
        return mPs;
    }

    /**
     * Same rules as getProgramService, applied to the radio text.
     */
    public String getRadioText() {
        DBLog.d(LOGTAG, "+ getRadioText()");

        String mRt = "";

        if (mIsRDS) {
            if (mFMRxRDSData != null) {
                mRt = mFMRxRDSData.getRadioText();
                if (mRt == null)
                    mRt = "";
            }
            DBLog.d(LOGTAG, "Radio Text: [" + mRt + "]");
            DBLog.d(LOGTAG, "- getRadioText()");
        }
        return mRt;

    }

    /**
     * Returns -1 when there is no RDS holder, e.g. after a tune event reset it.
     */
    public int getProgramType() {
        DBLog.d(LOGTAG, "+ getProgramType()");

        int mPtype = -1;
        if (mFMRxRDSData != null) {
            mPtype = mFMRxRDSData.getPrgmType();
        }
        DBLog.d(LOGTAG, "PTY: [" + mPtype + "]");
        DBLog.d(LOGTAG, "- getProgramType()");
        return mPtype;
    }

    public int getProgramID() {
        DBLog.d(LOGTAG, "+ getProgramID()");

        int mPid = -1;
        if (mFMRxRDSData != null) {
            mPid = mFMRxRDSData.getPrgmId();
        }
        DBLog.d(LOGTAG, "PI: [" + mPid + "]");
        DBLog.d(LOGTAG, "+ getProgramID()");

        return mPid;
    }

    /**
     * Returns null; callers must handle a missing list.
     */
    public int[] getSearchList() {
        DBLog.d(LOGTAG, "+ getSearchList()");
        int[] frequencyList = null;

        DBLog.d(LOGTAG, "- getSearchList()");
        return frequencyList;
    }

    /**
     * Returns false and changes nothing, although onBind, onRebind and onUnbind call it on every
     * bind change.
     */
    public boolean setLowPowerMode(boolean bLowPower) {
        DBLog.d(LOGTAG, "+ setLowPowerMode()");
        final boolean bCommandSent = false;

        DBLog.d(LOGTAG, "- setLowPowerMode()");
        return bCommandSent;
    }

    public int getPowerMode() {
        DBLog.d(LOGTAG, "+ getPowerMode()");
        final int powerMode = 0;

        DBLog.d(LOGTAG, "+ getPowerMode()");
        return powerMode;
    }

    /**
     * Only enabling is sent to the adapter; passing false sends nothing. Returns false either way.
     */
    public boolean enableAutoAF(final boolean bEnable) {
        DBLog.d(LOGTAG, "+ enableAutoAF()");
        final boolean bCommandSent = false;

        try {
            if (bEnable)
                mLayerService.activeAFAsync();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        DBLog.d(LOGTAG, "- enableAutoAF()");
        return bCommandSent;
    }

    /**
     * The adapter takes a mono flag, so the argument is inverted: enableStereo(true) sends
     * setStereoMono(false).
     */
    public boolean enableStereo(final boolean bEnable) {
        DBLog.d(LOGTAG, "+ enableStereo()");
        final boolean bCommandSent = false;

        try {
            mLayerService.setStereoMono(!bEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        DBLog.d(LOGTAG, "- enableStereo()");

        return bCommandSent;
    }

    public boolean isWiredHeadsetAvailable() {
        DBLog.d(LOGTAG, "+ isWiredHeadsetAvailable()");

        DBLog.d(LOGTAG, "- isWiredHeadsetAvailable()");
        return mHeadsetPlugged;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Service Stub (listener or receiver) definition
    static class ServiceStub extends IFMRadioService.Stub {

        /**
         * The binder stub is a static class that holds the service only weakly, so a client
         * holding the binder does not keep the service object reachable. Each call gets the
         * service through get().
         */
        WeakReference<FMRadioService> mService;

        ServiceStub(FMRadioService service) {
            mService = new WeakReference<FMRadioService>(service);
        }

        /**
         * Calls turnOnFMChip directly. Unlike the intent path it skips the headset check, the call
         * check and the one-second delay; only airplane mode is checked.
         */
        @Override
        public boolean fmOn() throws RemoteException {

            return mService.get().turnOnFMChip();
        }

        @Override
        public boolean fmOff() throws RemoteException {

            return mService.get().turnOffFMChip();
        }

        @Override
        public boolean isFmOn() {

            return mService.get().isFmOn();
        }

        @Override
        public boolean fmReconfigure(final boolean isChSpace, final boolean isRDS) {

            return mService.get().fmReconfigure(isChSpace, isRDS);
        }

        @Override
        public void registerCallbacks(final IFMRadioServiceCallbacks cb) throws RemoteException {
            mService.get().registerCallbacks(cb);
        }

        @Override
        public void unregisterCallbacks() throws RemoteException {
            mService.get().unregisterCallbacks();
        }

        /**
         * Returns false and changes nothing; speaker routing goes through changeFMAudioPath
         * instead.
         */
        @Override
        public boolean routeAudio(final int device) {
            return false;
        }

        @Override
        public boolean mute() {
            return mService.get().mute();
        }

        @Override
        public boolean unMute() {
            return mService.get().unMute();
        }

        @Override
        public boolean isMuted() {
            return mService.get().isMuted();
        }

        @Override
        public boolean tune(final int frequency) {
            return mService.get().tune(frequency);
        }

        @Override
        public boolean seek(final boolean up) {
            return mService.get().seek(up);
        }

        @Override
        public int getTunedFrequency() {
            return mService.get().getTunedFrequency();
        }

        @Override
        public boolean scan(final int pty) {
            return mService.get().scan(pty);
        }

        @Override
        public boolean seekPI(final int piCode) {
            return mService.get().seekPI(piCode);
        }

        @Override
        public boolean searchStrongStationList(final int numStations) {
            return mService.get().searchStrongStationList(numStations);
        }

        @Override
        public boolean cancelSearch() {
            return mService.get().cancelSearch();
        }

        @Override
        public String getProgramService() {
            return mService.get().getProgramService();
        }

        @Override
        public String getRadioText() {
            return mService.get().getRadioText();
        }

        @Override
        public int getProgramType() {
            return mService.get().getProgramType();
        }

        @Override
        public int getProgramID() {
            return mService.get().getProgramID();
        }

        @Override
        public int[] getSearchList() {
            return mService.get().getSearchList();
        }

        @Override
        public boolean setLowPowerMode(final boolean enable) {
            return mService.get().setLowPowerMode(enable);
        }

        @Override
        public int getPowerMode() {
            return mService.get().getPowerMode();
        }

        @Override
        public boolean enableAutoAF(final boolean bEnable) {
            return mService.get().enableAutoAF(bEnable);
        }

        @Override
        public boolean enableStereo(final boolean bEnable) {
            return mService.get().enableStereo(bEnable);
        }

        /**
         * Returns false in every case.
         */
        @Override
        public boolean isAntennaAvailable() {
            return false;
        }

        @Override
        public boolean isWiredHeadsetAvailable() {
            return mService.get().isWiredHeadsetAvailable();
        }

        /**
         * The radio-state, screen-mode and RDS setters write static fields directly and do not go
         * through the service instance.
         */
        @Override
        public void setRadioStateOff() throws RemoteException {
            mRadioState = false;
        }

        @Override
        public void setRadioStateOn() throws RemoteException {
            mRadioState = true;

        }

        @Override
        public void setScreenMode(boolean isScreenMode) {
            FMRadioService.mScreenMode = isScreenMode;
        }

        @Override
        public boolean isScreenMode() {
            return FMRadioService.mScreenMode;
        }

        @Override
        public void setIsRDS(boolean isRDS) {
            FMRadioService.mIsRDS = isRDS;
        }

        @Override
        public boolean startRecording() throws RemoteException {

            return mService.get().startRecording();
        }

        @Override
        public void stopRecording() {
            mService.get().stopRecording();
        }

        @Override
        public String getStationName(String frequency) {
            return mService.get().getStationName(frequency);

        }

        @Override
        public void startSearchAllStation() {
            mService.get().startSearchAllStation();

        }

        @Override
        public void stopSearchAllStation() {
            mService.get().stopSearchAllStation();
        }

        @Override
        public void changeFMAudioPath() {

            mService.get().changeFMAudioPath();
        }

        @Override
        public boolean getIsSearchStopAll() throws RemoteException {
            return mService.get().getIsSearchStopAll();
        }

    }

    /**
     * Reloads the stations and looks up the given frequency string, which must match the stored
     * form, e.g. as built by formatFrequency. Returns an empty string when there are no
     * preferences or no station matches.
     */
    public String getStationName(String frequency) {

        DBLog.d(LOGTAG, "+ getStationName()");

        String s = "";
        if (mFmSharePreference == null) {

            return s;
        }
        if (null != mFmSharePreference)
            mFmSharePreference.loadData();
        else {
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        }
        FMSharePreference.StationIndexAndName station = mFmSharePreference.contain(frequency);
        if (station != null) {
            s = station.name;
        } else {
            DBLog.w(LOGTAG, "frequency=" + frequency);

        }
        DBLog.d(LOGTAG, "- getStationName()");
        return s;
    }

    /**
     * Resets the search state, with mPreviousFre at the band start so the first result counts as
     * new, and starts the first upward seek. Each result then queues the next step through
     * SEARCH_ALL until the seek wraps, the user cancels or 20 s pass without a result.
     */
    public void startSearchAllStation() {
        mPreviousFre = BASE_FRE;
        mTotalChannels = 0;
        mSearchAll = true;
        mSearchStopAll = false;
        mUserCancel = false;
        seek(true);
        mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
        mHandler.sendEmptyMessageDelayed(SEARCH_TIME_OUT_MESSAGE, SEARCH_TIME_OUT_TIME);
    }

    /**
     * Only sets mUserCancel and removes the timeout. The running seek still finishes, and its
     * result ends the search, so that last station is still counted and saved.
     */
    public void stopSearchAllStation() {
        mHandler.removeMessages(SEARCH_TIME_OUT_MESSAGE);
        mUserCancel = true;
    }

    /**
     * True once a search-all has wrapped around the band; startSearchAllStation resets it.
     */
    public Boolean getIsSearchStopAll() {
        return mSearchStopAll;
    }

    /**
     * Reads AIRPLANE_MODE_ON from Settings.System, treating any nonzero value as on and a missing
     * setting as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        boolean bResult = false;
        if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
            bResult = true;
        }
        DBLog.d(LOGTAG, "isAirplaneModeOn: " + bResult);
        return bResult;
    }

    /**
     * Any call state other than idle, ringing or off-hook, counts as in a call.
     */
    public static boolean isInCallOn() {
        boolean bResult = false;
        if (mTelephonyManager != null && mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            bResult = true;
        }
        DBLog.d(LOGTAG, "isInCall: " + bResult);
        return bResult;
    }

    private FMSharePreference mFmSharePreference;

    /**
     * Turns hundredths into a two-decimal MHz string with a '.' separator, then forces the last
     * digit onto the channel grid. Example: 9817 gives "98.17". With exactmultiple_key the 7
     * becomes 5, giving "98.15"; without it the last digit is always 0, giving "98.10". FM values
     * stay under 1000, so grouping never inserts separators.
     */
    private String formatFrequency(int mFeq) {
        double frequncy = mFeq / 100.00;
        NumberFormat format = DecimalFormat.getInstance(Locale.US);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) format).setGroupingUsed(true);
            ((DecimalFormat) format).setMaximumFractionDigits(2); // max floating
            ((DecimalFormat) format).setMinimumFractionDigits(2);
        }
        String freString = format.format(frequncy);

        if (freString == null || freString.equals("")) {
            Log.i(LOGTAG, "formatFrequency() freString: " + freString);
            return freString;
        }
        // round the last digit down to 0 or 5
        String lastBit = freString.substring(freString.length() - 1, freString.length());
        // Last digits 5 to 9 become 5 and 0 to 4 become 0, before the 100 kHz rule below may force
        // it to 0.
        if (Integer.valueOf(lastBit) >= 5) {
            lastBit = "5";
        } else {
            lastBit = "0";
        }

        int exactFreq = 10;
        boolean exactMultiple = mFMStrutsPref.getBoolean("exactmultiple_key", false);
        if (exactMultiple) {
            exactFreq = 5;
        }
        if (exactFreq == 10) {
            lastBit = "0";
        }
        freString = freString.substring(0, freString.length() - 1) + lastBit;
        Log.i(LOGTAG, "formatFrequency() freString: " + freString);

        return freString;
    }

    // Stores the tuned station as current station; during a full search new stations are added to the favourites.
    private void setStationToSharePreference(int mTunedFreq) {
        // Both the lookup key and the stored frequency come from formatFrequency, so stations
        // match only on the grid-rounded string. With no match, the station is saved as current
        // with index -1 and name "87.5". During search-all it is then renamed to
        // R.string.new_channel and added to the favourites, and the new index goes to
        // mStationIndexAdded. Outside search-all, unknown stations are never added.
        if (null != mFmSharePreference) {
            mFmSharePreference.loadData();
            FMSharePreference.StationIndexAndName stationName = mFmSharePreference.contain(formatFrequency(mTunedFreq));
            int mStationIndex = -1;
            String mStationName = "87.5";
            if (stationName != null) {
                mStationIndex = stationName.index;
                mStationName = stationName.name;
            }
            // The formatted string is parsed back to a double, e.g. "98.10" becomes 98.1.
            StationInfo stationInfo = new StationInfo(mStationName, Double
                    .valueOf(formatFrequency(mTunedFreq)));

            mFmSharePreference.setCurrentStation(stationInfo, mStationIndex);
            if (mSearchAll && (stationName == null)) {
                String addNameString = getString(R.string.new_channel);
                stationInfo.setName(addNameString);
                mStationIndexAdded = mFmSharePreference.addToFavList(stationInfo);
            }
            mFmSharePreference.saveData();
        }

    }

    /**
     * Converts mCurrentFre to MHz, e.g. 9810 to 98.1, formats it through StationInfo and appends
     * "MHZ".
     */
    private String getTunedFrequencyString() {
        DBLog.d(LOGTAG, "getTunedFrequencyString()");

        final double frequncy = mCurrentFre / 100.00;

        String freString = StationInfo.formatDoubleFreqToStr(frequncy);

        DBLog.i(LOGTAG, "formatFrequency() freString: " + freString);
        return freString + "MHZ";
    }

    /**
     * Rebuilds the status-bar view on every call: the frequency text when FM is on, seek buttons
     * hidden while recording, and four button broadcasts. The PendingIntents share request code 0
     * but differ by action, so they remain separate. The notification is posted through
     * startForeground only while FM is on; otherwise the object is only updated, and gotoIdleState
     * handles removal.
     */
    public void startNotification() {
        DBLog.i(LOGTAG, "+ startNotification");
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.newstatusbar);

        if (isFmOn()) {

            views.setTextViewText(R.id.frequency,

            getTunedFrequencyString());

            if (!mRecording) {

                views.setViewVisibility(R.id.previous, View.VISIBLE);
                views.setViewVisibility(R.id.next, View.VISIBLE);
                views.setImageViewResource(R.id.previous, (R.drawable.btn_notification_previous));
                views.setImageViewResource(R.id.next, (R.drawable.btn_notification_next));

            } else {
                views.setViewVisibility(R.id.previous, View.INVISIBLE);
                views.setViewVisibility(R.id.next, View.INVISIBLE);

            }

        } else {
            views.setTextViewText(R.id.frequency, "");

        }

        Intent intentPrevious = new Intent();
        intentPrevious.setAction(ACTION_PREVIOUS);

        Intent intentStop = new Intent();
        intentStop.setAction(ACTION_PLAY_STOP);

        Intent intentNext = new Intent();
        intentNext.setAction(ACTION_NEXT);

        Intent intentCancel = new Intent();
        intentCancel.setAction(ACTION_CANCEL);

        views.setOnClickPendingIntent(R.id.previous, PendingIntent.getBroadcast(this, 0, intentPrevious, 0));
        views.setOnClickPendingIntent(R.id.play, PendingIntent.getBroadcast(this, 0, intentStop, 0));
        views.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(this, 0, intentNext, 0));
        views.setOnClickPendingIntent(R.id.cancel, PendingIntent.getBroadcast(this, 0, intentCancel, 0));

        if (mStatus == null) {
            mStatus = new Notification();
        }

        mStatus.contentView = views;
        // The notification object is reused, so the flags build up across calls; setting an
        // already-set bit again changes nothing.
        mStatus.flags |= Notification.FLAG_ONGOING_EVENT;
        mStatus.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        if (FMConfig.isIron()) {
            mStatus.icon = R.drawable.fm_state_icon; // IRON use fm_state_icon
        } else {
            mStatus.icon = R.drawable.icon; // normal use original icon
        }
        // Tapping the notification opens the radio activity as single top, so an existing instance
        // at the top of the stack is reused.
        Intent intent = new Intent("com.melrolia.fmradio.FMRADIO_ACTIVITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mStatus.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        if (isFmOn()) {
            startForeground(FMRADIOSERVICE_STATUS, mStatus);
        }

        DBLog.d(LOGTAG, "- startNotification");
    }

    /**
     * While initEM is true (its default), channel spacing comes from getCDAData; otherwise it
     * comes from exactmultiple_key. True means 50 kHz and false 100 kHz. The method also sets the
     * static mIsRDS from stationInfo_key. RDS decoding follows FMConfig's Support_RDS flag, and
     * the band 87500 to 108000 kHz matches the clamp in tune.
     */
    private FmConfig getFMConfiguration() {
        FmConfig config = new FmConfig();

        // Set the default value
        boolean isEM = false;
        boolean isStationInfo = true;

        // Get the value from preferences
        if (mFMStrutsPref != null) {
            if (mFMStrutsPref.getBoolean("initEM", true)) {
                isEM = getCDAData();
            } else {
                isEM = mFMStrutsPref.getBoolean("exactmultiple_key", false);
            }
            isStationInfo = mFMStrutsPref.getBoolean("stationInfo_key", true);
        }

        if (isEM) {
            config.setChSpacing(FmTransceiver.FM_CHSPACE_50_KHZ);
        } else {
            config.setChSpacing(FmTransceiver.FM_CHSPACE_100_KHZ);
        }

        if (isStationInfo) {
            mIsRDS = true; // Rds is enabled here
        } else {
            mIsRDS = false; // Rds is disabled here
        }

        // Default settings
        config.setEmphasis(FmTransceiver.FM_DE_EMP50);
        config.setLowerLimit(87500);
        config.setRadioBand(4);

        if (FMConfig.isSupport("Support_RDS", true)) {
            config.setRdsStd(FmTransceiver.FM_RDS_STD_RDS);
            DBLog.d(LOGTAG, "+ normal region getFMConfiguration(), RDS on");
        } else {
            config.setRdsStd(FmTransceiver.FM_RDS_STD_NONE);
            DBLog.d(LOGTAG, "+ normal region getFMConfiguration(), RDS off");
        }
        config.setUpperLimit(108000);

        return config;
    }

    private CDAParser mCDAParser;

    /**
     * Resolves a file path from a system resource value and parses that file with CDAParser.
     * Returns true only when the parsed "Exact-multiple" value is "off". A failed lookup leaves
     * the path empty, and a failed parse, a missing key or any other value gives false.
     */
    public boolean getCDAData() {
        boolean isDefult = false;
        TypedValue outValue = new TypedValue();
        final Resources res = Resources.getSystem();
        String mFilePath = "";
        try {
            res.getValue("@FIHCDA@getFile@FMRadioSettings.xml", outValue, false);
            mFilePath = outValue.coerceToString().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isCDA = mCDAParser.parseCDAData(mFilePath);
        if (isCDA) {
            Map<String, String> map = mCDAParser.getParamData();
            if (map != null && map.size() > 0) {
                String defultValue = map.get("Exact-multiple");
                if (defultValue == null) {
                    defultValue = "";
                }
                if (defultValue.equals("off")) {
                    isDefult = true;
                }
            }
        }
        return isDefult;
    }

    /**
     * Applies the saved speaker flag to the adapter after power-up; without preferences the route
     * is left unchanged. Returns false in every case.
     */
    public boolean initFMStruts() {

        boolean bStatus = false;

        if (null != mFmSharePreference) {
            FMSharePreference.MenuStatus menustatus = mFmSharePreference.loadMenuStatusData();
            DBLog.d(LOGTAG, "menustatus.getIsSpeakerOn() = "
                    + menustatus.getIsSpeakerOn());

            if (mAudioManager == null) {
                mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (!menustatus.getIsSpeakerOn()) {
                setFMAudioPath(false);

            } else {
                setFMAudioPath(true);

            }
        }
        return bStatus;
    }

    /**
     * Loads the menu status and writes it back unchanged.
     */
    private void saveMenuStatus() {
        DBLog.d(LOGTAG, "+ saveMenuStatus()");
        if (null != mFmSharePreference) {
            FMSharePreference.MenuStatus menuStatus = mFmSharePreference.loadMenuStatusData();
            mFmSharePreference.saveMenuStatus(menuStatus);
        }
        DBLog.d(LOGTAG, "- saveMenuStatus()");
    }

    /**
     * Each of these broadcasts turns FM off: camera recording, a foreign FM service command, a
     * music pause command, the music service command with command=pause, shutdown, or airplane
     * mode being switched on. Switching airplane mode off is ignored.
     */
    public void registerCameraOnOffListener() {
        if (cameraReceiver == null) {
            cameraReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String command = intent.getStringExtra(CMDNAME);
                    DBLog.d(LOGTAG, "+registerCameraOnOffListener() >>>>>>>>>>>>recieve signal:" + action);

                    if (action.equals("com.android.camera.RECORDING") || action.equals("com.android.fmradio.fmradioservicecommand") || action.equals("com.melrolia.music.musicservicecommand.pause") || (action.equals(MESSAGE_FROMSOUNDER_TOFM_POWERDOWN) && CMDPAUSE.equals(command)) || action.equals(Intent.ACTION_SHUTDOWN) || (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) && isAirplaneModeOn(FMRadioService.this))) {
                        if (mCallbacks != null) {
                            try {
                                if (mRecording) {
                                    stopRecording();
                                }
                                turnOffFM();
                                mCallbacks.onDisabled();
                                mSearchAll = false;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no client registered, the receiver waits one second on the main
                            // thread and then calls turnOffFM.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            turnOffFM();
                        }
                    }
                }
            };

        }

        final IntentFilter cameraFilter = new IntentFilter();
        cameraFilter.addAction("com.android.camera.RECORDING");
        cameraFilter.addAction("com.android.fmradio.fmradioservicecommand");
        cameraFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        cameraFilter.addAction(MESSAGE_FROMSOUNDER_TOFM_POWERDOWN);
        cameraFilter.addAction("com.melrolia.music.musicservicecommand.pause");
        cameraFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(cameraReceiver, cameraFilter);
    }

    public void registerNotificationListener() {
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    DBLog.d(LOGTAG, "+ registerNotificationListener");
                    String action = intent.getAction();
                    DBLog.d(LOGTAG, action);
                    if (action.equals(ACTION_PREVIOUS)) {
                        // ignore clicks less than a second apart
                        if (System.currentTimeMillis() - clickTime < 1000) {
                            DBLog.e("FM", " click too quickly!!!");
                        } else {
                            clickTime = System.currentTimeMillis();
                            seek(false);
                        }
                    } else if (action.equals(ACTION_PLAY_STOP)) {
                        // Play/stop acts only while no call holds the audio. It unmutes when
                        // muted; otherwise it stops an active recording; only otherwise does it
                        // mute. With a recording running, the first tap stops the recording and a
                        // second tap mutes.
                        if (mIsFMSoundTrack) {
                            if (isMuted()) {
                                unMute();
                            } else if (mRecording) {
                                stopRecording();
                            } else {
                                mute();
                            }
                        }
                    } else if (action.equals(ACTION_NEXT)) {
                        // Next shares clickTime with previous, so a previous tap also blocks next
                        // for one second; a click that comes too soon is dropped without a log
                        // line.
                        if (System.currentTimeMillis() - clickTime >= 1000) {
                            clickTime = System.currentTimeMillis();
                            seek(true);
                        }
                    } else if (action.equals(ACTION_CANCEL)) {
                        // Cancel shuts everything down: sticky state 4, recording stopped, chip
                        // powered down, speaker route off, client told onOff, and finally this
                        // service stopped.
                        DBLog.d(LOGTAG, "ACTION_CANCEL");
                        Intent barintent = new Intent("com.melrolia.fmradio.action.fm");
                        barintent.putExtra("state", 4);
                        sendStickyBroadcast(barintent);
                        if (mRecording) {
                            stopRecording();
                        }
                        if (isFmOn()) {
                            boolean bRes = turnOffFMChip();
                            DBLog.e(LOGTAG, "after call fmOff(bRes)" + bRes);
                            if (!bRes) {
                                DBLog.e(LOGTAG, "fmOff() failed");
                            }
                        }
                        setFMAudioPath(false);
                        if (mCallbacks != null) {
                            try {
                                mRadioState = false;
                                mCallbacks.onOff();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        stopService(new Intent(context, FMRadioService.class));
                    }
                }
            };

            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ACTION_PREVIOUS);
            iFilter.addAction(ACTION_PLAY_STOP);
            iFilter.addAction(ACTION_NEXT);
            iFilter.addAction(ACTION_CANCEL);
            registerReceiver(mNotificationReceiver, iFilter);
        }
        DBLog.d(LOGTAG, "- registerNotificationListener");
    }

    /**
     * Reloads preferences and returns the saved current station's MHz value times 100, e.g. 87.5
     * gives 8750, also storing it in mCurrentFre. Returns 0 and leaves mCurrentFre unchanged when
     * no station is saved.
     */
    private int getCurrentFrequencyLastQuit() {
        int frequency = 0;
        if (null != mFmSharePreference) {
            mFmSharePreference.loadData();
            StationInfo stationInfo = mFmSharePreference.getCurrentStation();
            DBLog.d(LOGTAG, "after stationInfo:" + stationInfo);
            if (stationInfo != null) {
                DBLog.d(LOGTAG, "stationInfo.getFrequency(),favorite station case");
                stationInfo.getName();
                frequency = (int) (stationInfo.getFrequency() * 100.0);
                mCurrentFre = frequency;
                DBLog.d(LOGTAG, "stationInfo.getFrequency(), 2nd mFrequency:" + frequency);
                DBLog.d(LOGTAG, "stationInfo.getFrequency(), 2nd mCurrentFre:" + mCurrentFre);
            } else {
                DBLog.d(LOGTAG, "stationInfo NULL mFrequency:" + frequency);
            }
        } else {
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        }
        return frequency;
    }

    /**
     * Toggles based on the saved flag, not on the adapter's actual route. A saved true routes
     * audio to the headset and saves false, and the other way round. The client gets the new
     * speaker state and the widget is redrawn.
     */
    public void changeFMAudioPath() {
        boolean bSpeaker = getSpeakerStatus();
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (bSpeaker) {
            DBLog.i(LOGTAG, "OnClickListener, AudioSystem.FORCE_NONE (Headset)");
            try {
                if (null != mLayerService) {
                    mLayerService.setSpeakerPhoneOn(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (null != mLayerService) {
                    mLayerService.setSpeakerPhoneOn(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        saveSpeakerStatus(!bSpeaker);
        DBLog.i(LOGTAG, "changeFMAudioPath bSpeaker = " + bSpeaker);
        if (mCallbacks != null) {
            try {
                mCallbacks.fmAudioPathChanged(!bSpeaker);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mFMRadioWidget.notifyChange(FMRadioService.this, WIDGET_SPEAKERCHANGE);
    }

    /**
     * Sets the route without saving it, so the saved flag, and with it changeFMAudioPath's next
     * toggle, stays as it was.
     */
    public void setFMAudioPath(boolean bSpeaker) {
        if (bSpeaker) {
            try {
                if (null != mLayerService) {
                    mLayerService.setSpeakerPhoneOn(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (null != mLayerService) {
                    mLayerService.setSpeakerPhoneOn(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without preferences the speaker counts as off, so a toggle then turns the speaker on.
     */
    public boolean getSpeakerStatus() {
        boolean isSpeakerOn;
        if (null != mFmSharePreference) {
            FMSharePreference.MenuStatus menustatus = mFmSharePreference.loadMenuStatusData();
            isSpeakerOn = menustatus.getIsSpeakerOn();
        } else {
            isSpeakerOn = false;
        }
        return isSpeakerOn;
    }

    /**
     * Load-modify-save, so only the speaker field of the menu status changes.
     */
    public void saveSpeakerStatus(boolean isSpeakerOn) {
        if (null != mFmSharePreference) {
            FMSharePreference.MenuStatus menuStatus = mFmSharePreference.loadMenuStatusData();
            menuStatus.setSpeakerOn(isSpeakerOn);
            mFmSharePreference.saveMenuStatus(menuStatus);
        }
    }

    /**
     * Returns the static mSettingsExactMultiple, which starts at 10 and is not changed anywhere in
     * this class.
     */
    public static int getFMExactMultiple() {
        return mSettingsExactMultiple;
    }

}
