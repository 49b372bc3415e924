/*
 * Runs the FM radio screen. It binds to FMRadioService through bindToService, registers
 * mCallbacks, and swaps three fragments (radio, favorites, recordings) through action bar list
 * navigation. User input (step buttons, seek bar, seek, search-all, power, record, favourite
 * dialogs) becomes calls on the static mService handle. Service callbacks mostly post runnables to
 * mHandler or send messages to mProgressHandler, which redraw the screen. The current frequency is
 * kept twice: FMRadioService.mCurrentFre is shared with the service side, and mFrequency is the
 * activity's own copy, both in hundredths of a MHz (8750 is 87.50 MHz). onCreate binds,
 * mServiceConnection syncs state once connected, onPause saves the current station, and onDestroy
 * unregisters and unbinds.
 */
package com.melrolia.fmradio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.config.FMConfig;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several flags and the service handle below are static, so every instance of this activity in the
 * process shares them and they keep their values when the activity is recreated.
 */
public class FMRadioActivity extends Activity {
    private static final String LOGTAG = "FMRadio";

    private static final int AUTO_POWEROFF = 997;

    /**
     * Message code handled by mHandler. MyOnTouchListener sends it while a long-pressed previous
     * or next button is dragged, and it starts one continuous seek in that direction.
     */
    private static final int SEARCH_CONTINUOUS = 998;

    /**
     * Menu kept by onCreateOptionsMenu. It stays null until the options menu is first built, so
     * setMenuPowerStatus and mRadioEnabled check for null before using it.
     */
    private Menu mMenu;

    /**
     * Starts true and is refreshed from AudioManager.isWiredHeadsetOn in several places. Most tune
     * calls are skipped while it is false, so the screen can change without the chip being
     * retuned.
     */
    private static boolean mHeadSet = true;

    /**
     * Set true by the record button's mute branch and false by the stop button, then passed to
     * changeToPlayOrStop to pick the play or stop image.
     */
    private static boolean mIsMute = false;

    /**
     * Copied into StationInfo.mFractionDigits in onCreate, so StationInfo formats frequencies with
     * this many digits after the point.
     */
    private static int mFractionDigits = 1;

    /**
     * FM radio service
     */
    private static IFMRadioService mService = null;

    /**
     * Obtained in onCreate and used for wired headset checks and, in showSearchAllDialog, fetched
     * again if it is still null.
     */
    private AudioManager audioManager;

    /**
     * Read from FMConfig in onCreate. setRDS reads radio text and program service from the service
     * only while this and mHeadSet are both true.
     */
    public static boolean mIsSupportRDS = true;

    /**
     * Set by fmmExactMultipleControl after the step size changes with FM on. When FM then goes
     * off, mDisableFmWhenFmIsOn resets mFrequency to BASE_FRE and clears it; initRadioScreen
     * clears it when a headset is present.
     */
    private static boolean initFre = false;

    /**
     * True after a child activity (settings, share chooser, record files) was started. When FM
     * turns off, mDisableFmWhenFmIsOn finishes those requests by code and clears it; onResume also
     * clears it.
     */
    private static boolean mIsResumeActivity = false;

    /**
     * Command lock. It is true from a successful tune in tuneFrequecy or searchAll until
     * onTuneStatusChanged arrives or the 500 ms timeout fires, and tuneFrequecy refuses new tunes
     * while it is set.
     */
    private static boolean mCommandActive = false;

    /**
     * Set when a touch on the seek bar starts. onStopTrackingTouch sends MSG_SEEKBAR only while it
     * is set, and seekBarChanged clears it.
     */
    private boolean mPressSeekBar = false;

    /**
     * The activity's view of the chip's power. It is saved and restored with the instance state,
     * and togglePower uses it to choose the turn-on or turn-off path.
     */
    private boolean mFmIsOn = false;

    private boolean mIsMenuChange = false;

    /**
     * Current frequency in hundredths of a MHz, kept between BASE_FRE (8750) and MAX_FRE (10800)
     * by the step code; for example 9810 is 98.10 MHz.
     */
    private int mFrequency = 8750;

    /**
     * Station name shown with the current frequency and saved with the current station in onPause.
     */
    private String mStationName = "FM";

    /**
     * Whether recording is offered, read from FMConfig in onCreate.
     */
    private boolean mIsSupportRec = false;

    private boolean mIsSearchOver = false;

    /**
     * Index of the selected list navigation entry (0 radio, 1 favorites, 2 recordings). It is
     * saved with the instance state and used by onConfigurationChanged.
     */
    public int mItemPosition = -1;

    /**
     * Position of the last selected action bar tab; it stays -1 until a tab is selected.
     * onConfigurationChanged checks it together with mItemPosition.
     */
    public int mTabPosition = -1;

    /**
     * True while the recordings page is shown. onBackPressed then finishes after a 2 second delay
     * instead of the default back handling.
     */
    private static boolean isRecordFragment = false;

    /**
     * True from the start of a seek or search until the service reports a tune or seek result.
     * Seek starts check it so only one seek runs, and cancelSearch acts only while it is set.
     */
    private boolean isSeekking = false;

    /**
     * While true, onTuneStatusChanged posts mTuneComplete to refresh the fine-tuning buttons and
     * RDS text.
     */
    private boolean mIsSeekBar = true;

    /**
     * Set when a station was chosen before the service connected; mServiceConnection tunes it
     * and clears the flag.
     */
    private boolean mIsActivityResult = false;

    private boolean mIsSDSizeFull = false;

    /**
     * Shared debounce timestamp in milliseconds. togglePower ignores taps within 800 ms of it, the
     * step buttons and sharing within 500 ms, and the release of a long-press step updates it.
     */
    private long clickTime = 0;

    /**
     * Chooses the text of the DIALOG_SEARCH dialog: 0 gives the search wait message and 1 the
     * turn-on wait message. The text is fixed when the dialog is created, so it must be set before
     * showDialog.
     */
    private int mSearchOrTurnOnWaitMsg = 0;

    private boolean mIsTurnOnComplete = false;

    /**
     * Set by a long click on the add or decrease button. While set, move events step the frequency
     * and the touch release sends MSG_TRUNFRE; the release clears it.
     */
    private boolean mIsLongClickUp = false;

    /**
     * True while a seek started from the previous or next button runs. On isIron builds it blocks
     * the step buttons, favourite taps and the seek bar.
     */
    private boolean mIsSearching = false;

    /**
     * tunable channel number in an scan
     */
    private int mTotalChannels = 0;

    private int mPreviousFre = 8740;

    /**
     * Set by a long click on the previous button (and mIsLongClickNext by one on next).
     * SEARCH_CONTINUOUS uses them to choose the seek direction.
     */
    private boolean mIsLongClickPre = false;

    private boolean mIsLongClickNext = false;

    /**
     * Spinner dialog created for DIALOG_WAIT or DIALOG_SEARCH. Null means none is tracked;
     * searchProgress checks this, and every removal of DIALOG_SEARCH sets it back to null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Progress dialog for search-all, built by showSearchAllProgressDialog.
     * updateSearchProgressDialog writes the channel count into it only while it is showing.
     */
    private ProgressDialog mProgressSearchDialog;

    private ActionBar mActionBar;

    private ActionBar.Tab mFMRadioTab;

    private ActionBar.Tab mRecordFileTab;

    /**
     * Default shared preferences. The code reads exactmultiple_key, AF_key, stereo_key and
     * ShareMassge from it.
     */
    private SharedPreferences mSharedPreferences;

    private FragmentManager mFragmentManager;

    private PowerManager mPowerManager;

    /**
     * The three page fragments are created once per onCreate and reused; the navigation and tab
     * listeners replace the content view with them.
     */
    private RadioRecordFragment mRadioRecordFragmemt;

    private FMRadioFragment mFMRadioFragment;

    private FavoriteListFragment mFavoriteListFragment;

    /**
     * keep broadcastreceiver reference
     */
    private BroadcastReceiver cameraReceiver = null;

    /**
     * listener for on/off state get back
     */
    private fmIsOnListener mFmIsOnListener;

    /**
     * mFmSharePreference file handler
     */
    private FMSharePreference mFmSharePreference;

    /**
     * @category Message ID
     */
    public static class Constants {

        /**
         * The MSG_ values are message codes for mProgressHandler. They share numbers with some
         * DIALOG_ ids, which is harmless because those ids go to a different method.
         */
        private static final int MSG_DECREASEFRE = 2;

        private static final int MSG_SEEKBAR = 3;

        private static final int MSG_TRUNFRE = 5;

        private static final int MSG_TurnOnComplete = 9;

        private static final int MSG_INCREASEFRE = 1;

        /**
         * Dialog ids for showDialog, removeDialog and onCreateDialog. Some also serve as request
         * codes for startActivityForResult and finishActivity, such as DIALOG_SETTING and
         * DIALOG_SHARE.
         */
        private static final int DIALOG_FAV = 1;

        private static final int DIALOG_SET = 2;

        private static final int DIALOG_DEL = 3;

        private static final int DIALOG_HEADSET_OUT = 4;

        private static final int DIALOG_WAIT = 5;

        private static final int DIALOG_SAVE = 6;

        private static final int DIALOG_SHARE = 7;

        /**
         * Request code used by openFMSetting when starting SettingsActivity.
         */
        public static final int DIALOG_SETTING = 8;

        private static final int DIALOG_Determine = 9;

        private static final int DIALOG_EDIT = 10;

        private static final int DIALOG_WARNING = 11;

        private static final int DIALOG_SEARCHALL = 12;

        private static final int DIALOG_CLEAR_SEARCHALL = 13;

        private static final int DIALOG_PROGERSS_SEARCHALL = 14;

        private static final int DIALOG_DEL_PRESET = 15;

        private static final int DIALOG_SEARCH = 16;

        private static final int DIALOG_RECORD_DEL = 18;

        private static final int DIALOG_RECORD_RENAME = 19;

        /**
         * mHandler message that turns the power key display on.
         */
        private static final int POWER_KEY_ON = 17;
        
        private static final int MSG_ON_STOP_RECROD = 7;
        private static final int SD_IS_FULL = 6;

        /**
         * Sent with a delay to mCommandTimeoutHandler by postTimeoutHandler.
         */
        private static final int MSG_TIMEOUT = 101;

        /**
         * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
         */
        private static final String CURRENT_STAR = "current_star";

        private static final String CURRENT_RECORDING = "current_record";

        private static final String CURRENT_FRE = "current_fre";

        private static final String EXACTMULTIPLE = "EXACTMULTIPLE";

        /**
         * Frequency text used by editStationInfo when the frequency field was left empty.
         */
        private static final String DEFAULT_FRE = "87.50";

        /**
         * Length limit for the add-favourite frequency field, enough for text such as 108.0 or
         * 87.50.
         */
        private static final int MAX_STATION_FREQUENCY_LENGTH = 5;

        /**
         * Index meaning no favourite is playing; it is the default when a saved index is absent.
         */
        private static final int NONE = -1;

        /** @category all Sava Fragment ID */
        private static final String SELECT_FRAGMENT_INDEX = "FragmentIndex";

        private static final String SELECT_FMFRAGMENT = "FMRadioFragment";

        private static final String SELECT_RFFRAGMENT = "RadioFilesFragment";

        /**
         * Intent extras read in onActivityResult when the station list activity returns.
         */
        private static final String STATIONPLAY_FLAG = "stationplay_flag";

        private static final String STATIONPLAY_INDEX = "stationplay_index";

        /**
         * ONOFF_FLAG and ONOFF_TurnFMRadio hold the same key string, so both name the same bundle
         * entry.
         */
        private static final String ONOFF_FLAG = "onoffflag";

        /**
         * These two keys also name the fields of each station map in the favourites list, which
         * setListView binds to the row views.
         */
        private static final String STATION_NAME = "name";

        private static final String STATION_FRE = "frequency";

        private static final String STATION_INDEX = "station_index";

        private static final String ONOFF_HeadSet = "headsetflag";

        private static final String ONOFF_TurnFMRadio = "onoffflag";

        /**
         * How long a tune command may hold mCommandActive before the lock is released without a
         * service reply.
         */
        private static final int CMD_TIMEOUT_DELAY_MS = 500;

        /**
         * Converts MHz to the internal units, for example 98.5 * 100 = 9850.
         */
        private static final int HUNDRED = 100;

        /**
         * Bottom of the band in internal units, 87.50 MHz.
         */
        private final static int BASE_FRE = 8750;

        private static final int MAXSEEK_FRE = 10750;

        /**
         * Top of the band in internal units, 108.00 MHz.
         */
        private static final int MAX_FRE = 10800;

        /**
         * Divides the service's tuned frequency down to internal units, for example 98100 / 10 =
         * 9810.
         */
        private static final int TEN = 10;

        private static final int THOUSAND = 1000;

        private static final int TENTHOUSAND = 10000;
        
        /**
         * Width of the band in internal units: 10800 - 8750 = 2050.
         */
        private static final int SEEKBAR_LEN = MAX_FRE - BASE_FRE;

        /**
         * mHandler message codes: DISMISS_MENU closes the options menu, and START_RECORD starts a
         * recording from the menu.
         */
        private static final int DISMISS_MENU = 111;

        private static final int START_RECORD = 123;

        /**
         * mProgressHandler message that removes the search wait dialog.
         */
        private static final int END_PROGRESS_DLG = 4;

    }

    /**
     * Main handler: delayed search-all prompt, power key, menu dismissal,
     * recording start and continuous seek on long press.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DBLog.d(LOGTAG, "+ handleMessage()");
            // Runs on the thread that created the handler, so the dialogs, fragments and menu it
            // touches are handled in queue order with the other UI work.
            switch (msg.what) {
            // Sent 1000 ms after the first turn-on on isIron builds. The search-all prompt is
            // shown only if FM is still on when the message arrives.
            case Constants.DIALOG_SEARCHALL:
                Log.v("JaneDoe", "show Dialog again");
                if (mService != null) {
                    try {
                        if (mService.isFmOn()) {
                            showDialog(Constants.DIALOG_SEARCHALL);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case Constants.POWER_KEY_ON:
                setPowerkeyStatus(true);
                break;
            // Delayed close sent by dismissMenu(false), one second after the call.
            case Constants.DISMISS_MENU:
                dismissMenu(true);
                break;
            // If another page is showing, the radio page is selected first so the recording state
            // is visible, then recording starts.
            case Constants.START_RECORD:
                if (!mFMRadioFragment.isResumed()) {
                    mActionBar.setSelectedNavigationItem(0);
                }
                startRecord();
                break;
            // Starts one seek only when none is running and a long press on previous or next was
            // recorded. isSeekking then takes seek's return value, so a seek that did not start
            // leaves it false and the next move event can try again.
            case SEARCH_CONTINUOUS:
                Log.v("JaneDoe", "SEARCH_CONTINUOUS");
                if (mService != null) {
                    try {
                        if (!isSeekking) {
                            if (!mIsLongClickPre && !mIsLongClickNext) {
                                Log.v("JaneDoe", "receive SEARCH_CONTINUOUS");
                            } else {
                                isSeekking = true;
                                showAnimationView();
                                if (mIsLongClickPre) {
                                    Log.v("JaneDoe", "SEARCH_CONTINUOUS seek(false)");
                                    isSeekking = mService.seek(false);
                                } else {
                                    Log.v("JaneDoe", "SEARCH_CONTINUOUS seek(true)");
                                    isSeekking = mService.seek(true);
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
            }
            DBLog.d(LOGTAG, "- handleMessage()");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DBLog.i(LOGTAG, "+ onCreate()");
        Log.i(LOGTAG, "2.0230.01");
        // fragments are rebuilt below, so no saved state is passed on
        super.onCreate(null);
        // Feature switches come from FMConfig: recording defaults to off and RDS to on.
        mIsSupportRec = FMConfig.isSupport("FMRadio-Record", false);
        DBLog.d(LOGTAG, "onCreate() mIsSupportRec = " + mIsSupportRec);
        mIsSupportRDS = FMConfig.isSupport("Support_RDS", true);
        DBLog.d(LOGTAG, "onCreate() mIsSupportRDS = " + mIsSupportRDS);
        StationInfo.mFractionDigits = mFractionDigits;

        // Each onCreate makes new fragment instances, which the navigation and tab listeners later
        // reuse.
        mFragmentManager = getFragmentManager();
        mRadioRecordFragmemt = new RadioRecordFragment();
        mFMRadioFragment = new FMRadioFragment();
        mFavoriteListFragment = new FavoriteListFragment();

        // Screen metrics are read once here and exposed through getDisplayMetrics.
        mMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(mMetrics);
        DBLog.d(LOGTAG, "mMetrics.densityDpi = " + mMetrics.densityDpi);

        // The radio page is shown first; initialActionBar sets mItemPosition to 0 to match.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, mFMRadioFragment);
        transaction.commit();

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // initialActivity creates the listeners, mFmSharePreference and mSharedPreferences, which
        // onResume and mServiceConnection read later.
        initialActionBar();
        initialActivity();
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Starts and binds the service. The connection arrives later through mServiceConnection,
        // so mService may still be null in onStart and onResume of this first pass.
        bindToService(this, mServiceConnection);

        // Initial headset check. Without a wired headset the headset dialog is shown, except on
        // isIron builds in airplane mode, where only the airplane toast appears.
        mHeadSet = audioManager.isWiredHeadsetOn();
        if (FMConfig.isIron()) {
            if (FMRadioService.isAirplaneModeOn(this)) {
                Toast.makeText(getApplicationContext(), R.string.airplane_mode,
                        Toast.LENGTH_SHORT).show();
            } else if (!mHeadSet) {
                // Managed dialogs are cached per id, so removing first makes showDialog build a
                // fresh instance.
                removeDialog(Constants.DIALOG_HEADSET_OUT);
                showDialog(Constants.DIALOG_HEADSET_OUT);
            }
        } else if (!mHeadSet) {
            removeDialog(Constants.DIALOG_HEADSET_OUT);
            showDialog(Constants.DIALOG_HEADSET_OUT);
        }
        DBLog.i(LOGTAG, "- onCreate()");
    }

    private void initialActivity() {
        DBLog.d(LOGTAG, "+ initialActivity()");
        // initComponent also calls initModelData, which creates its own FMSharePreference; the
        // instance made a few lines below replaces it.
        initComponent();
        // Recording state starts cleared; the service reports a new recording through
        // onStartRecord.
        mRecording = false;
        if (mFMRadioFragment.isResumed()) {
            mFMRadioFragment.setStarChecked(false);
        }
        mFmSharePreference = new FMSharePreference(getApplicationContext());
        if (mFmSharePreference == null) {
            mFmSharePreference.getInitStatinInfo();
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        }
        // -1 means no favourite is marked as playing.
        mStationIndex = -1;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The exactmultiple_key preference sets the tuning step: 5 (50 kHz) when set, 10 (100 kHz)
        // otherwise. For example, one step up from 9810 gives 9815 or 9820.
        if (mSharedPreferences.getBoolean("exactmultiple_key", false)) {
            FMRadioService.mSettingsExactMultiple = 5;
        } else {
            FMRadioService.mSettingsExactMultiple = 10;
        }
        DBLog.d(LOGTAG, "- initialActivity()");
    }

    /**
     * Restores frequency, station and on/off state after a recreation.
     * @param inState
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        DBLog.d(LOGTAG, "+ onRestoreInstanceState()");
        // The value was saved from FMRadioService.mCurrentFre, and both the local and the shared
        // frequency are restored from it; a missing key reads as 0.
        mFrequency = inState.getInt(Constants.CURRENT_FRE);

        FMRadioService.mCurrentFre = inState.getInt(Constants.CURRENT_FRE);

        mStationName = inState.getString(Constants.STATION_NAME);

        mStationIndex = inState
                .getInt(Constants.STATIONPLAY_INDEX, Constants.NONE);

        // Restores which navigation page was selected.
        mItemPosition = inState.getInt(Constants.SELECT_FRAGMENT_INDEX);
        DBLog.d(LOGTAG, " onRestoreInstanceState -- mItemPosition = "
                + mItemPosition);
        boolean isStaron = inState.getBoolean(Constants.CURRENT_STAR);

        // The star and name are applied only when the radio fragment is already resumed at this
        // point.
        if (mFMRadioFragment.isResumed()) {
            mFMRadioFragment.setStarChecked(isStaron);
            mFMRadioFragment.setStationName(mStationName);
        }

        // ONOFF_TurnFMRadio and ONOFF_HeadSet restore the power and headset flags that
        // onSaveInstanceState wrote.
        mFmIsOn = inState.getBoolean(Constants.ONOFF_TurnFMRadio);

        mHeadSet = inState.getBoolean(Constants.ONOFF_HeadSet);

        if (mFmIsOn) {
            setComponentToVisableWhenon();
        }

        DBLog.d(LOGTAG, "- onRestoreInstanceState() mOnOrOff:" + mFmIsOn);

        // Any headset dialog that onCreate showed after its own headset check is removed here.
        removeDialog(Constants.DIALOG_HEADSET_OUT);
        DBLog.d(LOGTAG, "- onRestoreInstanceState()");
    }

    /**
     * Saves frequency, station and on/off state.
     * @param outState
     *            [in]
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DBLog.d(LOGTAG, "+ onSaveInstanceState()");
        // if change orientation then stop search fre thread
        cancelSearch();

        boolean isStarOn = mFMRadioFragment.getStarChecked();
        outState.putBoolean(Constants.CURRENT_STAR, isStarOn);
        // Saves the shared service frequency rather than mFrequency.
        outState.putInt(Constants.CURRENT_FRE, FMRadioService.mCurrentFre);
        outState.putString(Constants.STATION_NAME, mStationName);
        outState.putBoolean(Constants.ONOFF_TurnFMRadio, mFmIsOn);
        outState.putInt(Constants.STATIONPLAY_INDEX, mStationIndex);
        outState.putBoolean(Constants.ONOFF_HeadSet, mHeadSet);
        DBLog.d(LOGTAG, " onSaveInstanceState -- mItemPosition = "
                + mItemPosition);
        outState.putInt(Constants.SELECT_FRAGMENT_INDEX, mItemPosition);

        // The service is told screen mode is off before the state is handed to the framework.
        if (mService != null) {
            try {
                mService.setScreenMode(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    /* true while recording */
    private boolean mRecording;

    /* index of the playing station in the favorite list */
    private int mStationIndex;

    /**
     * Listener instances are created once in initComponent and handed to the fragments through the
     * get...Listner methods.
     */
    public MyClickListner myOnClickListner;

    public MyOnLongClickListener myOnLongClickListener;

    /**
     * List navigation entries built from R.array.action_list in initialActionBar.
     */
    private ArrayAdapter mSpinnerAdapter;

    private MyOnNavigationListener mOnNavigationListener;

    /* load station from all station list */
    StationInfo mCurrentStationInfo;

    /**
     * Index of the favourites row last tapped or long-pressed, taken from the adapter item id; the
     * edit and delete dialogs act on it.
     */
    int mCurrentStationIndex;

    public MyOnKeyListener myOnKeyListener;

    public MyOnTouchListener myOnTouchListener;

    /**
     * @category back key: stop a running recording, or wait before finishing
     *           while the record list is shown
     */
    @Override
    public void onBackPressed() {
        DBLog.d(LOGTAG, "+ onBackPressed()");
        // A running recording is stopped and the activity finishes 2000 ms later via back_handler
        // instead of at once; on the recordings page back also finishes after the same delay.
        if (mRecording) {
            stopRecord();
            back_handler.postDelayed(runnable, 2000);
        } else if (isRecordFragment) {
            back_handler.postDelayed(runnable, 2000);
        } else {
            super.onBackPressed();
        }

        DBLog.d(LOGTAG, "- onBackPressed()");
    }

    /**
     * Separate handler used only to post the delayed finish for onBackPressed.
     */
    Handler back_handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * @category swaps the content fragment when an action bar tab is selected
     */
    private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            DBLog.d(LOGTAG, "+ onTabUnSelected");
            tab.getPosition();
            DBLog.d(LOGTAG, "- onTabUnSelected");
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            DBLog.d(LOGTAG, "+ onTabSelected");
            // The tab position is recorded before any fragment change.
            int position = tab.getPosition();
            mTabPosition = position;
            switch (position) {
            case 0:
                // The fragment is replaced only if it is not already added. The framework commits
                // ft after this callback, so the early returns just leave it empty.
                if (!mFMRadioFragment.isAdded())
                    ft.replace(android.R.id.content, mFMRadioFragment);
                else
                    return;

                break;
            case 1:
                if (!mRadioRecordFragmemt.isAdded())
                    ft.replace(android.R.id.content, mRadioRecordFragmemt);
                else
                    return;
                break;
            default:
                break;
            }
            DBLog.d(LOGTAG, "- onTabSelected");
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    /**
     * @category action bar list navigation: radio, favorites, recordings
     */
    class MyOnNavigationListener implements ActionBar.OnNavigationListener {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            FragmentTransaction transaction = mFragmentManager
                    .beginTransaction();
            DBLog.d(LOGTAG, "itemPosition = " + itemPosition);
            // The position is recorded before any transaction so save, restore and configuration
            // changes see the page the user picked.
            mItemPosition = itemPosition;
            // Each branch sets isRecordFragment for onBackPressed. If the target fragment is
            // already added, the method returns before committing, so the new transaction is
            // dropped.
            if (itemPosition == 0) {
                isRecordFragment = false;
                if (mFMRadioFragment.isAdded()) {
                    DBLog.d(LOGTAG, "mFMRadioFragment is resuming");
                    return false;
                } else
                    transaction.replace(android.R.id.content, mFMRadioFragment);
                transaction.commit();
            } else if (1 == itemPosition) {
                isRecordFragment = false;
                if (mFavoriteListFragment.isAdded()) {
                    DBLog.d(LOGTAG, "mFavoriteListFragment is resuming");
                    return false;
                } else
                    transaction.replace(android.R.id.content,
                            mFavoriteListFragment);
                transaction.commit();
            } else if (2 == itemPosition) {
                isRecordFragment = true;
                if (mRadioRecordFragmemt.isAdded()) {
                    DBLog.d(LOGTAG, "mRadioRecordFragment is resuming");
                    return false;
                } else
                    transaction.replace(android.R.id.content,
                            mRadioRecordFragmemt);
                transaction.commit();
            }
            DBLog.d(LOGTAG, "- onNavigationItemSelected()");
            // Every path returns false.
            return false;
        }
    }

    /**
     * @category menu key refreshes the options menu; a long press is consumed
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        {
            switch (keyCode) {
            // On menu key down the options menu is invalidated so onPrepareOptionsMenu re-applies
            // power, recording and call state. A long press is consumed; other menu events fall
            // through to normal dispatch.
            case KeyEvent.KEYCODE_MENU:
               if(action == KeyEvent.ACTION_DOWN) {
                    DBLog.d(LOGTAG, "@@@@@@@@@@@@@@@@" + keyCode + "s"
                            + event.getAction());
                    DBLog.i(LOGTAG, "call  invalidateOptionsMenu();");
                    invalidateOptionsMenu();
                    if (event.isLongPress()) {
                        return true;
                    }
                }
                // fall through
            default:
                return super.dispatchKeyEvent(event);
            }
        }
    }

    @Override
    protected void onResume() {
        DBLog.i(LOGTAG, "+ onResume()");
        // loadData re-reads the stored favourites and current station, so changes saved by other
        // FMSharePreference instances are seen.
        if (mFmSharePreference != null) {
            DBLog.d(LOGTAG, "onResume() before loading mFmSharePreference mFrequency:" + mFrequency);
            mFmSharePreference.loadData();
            StationInfo stationInfo = mFmSharePreference.getCurrentStation();
            DBLog.d(LOGTAG, "onResume() stationInfo:" + stationInfo);
            if (stationInfo != null) {
                mStationName = stationInfo.getName();
                // The stored MHz value becomes internal units by multiplying by 100 and
                // truncating, for example 87.5 gives 8750; the shared frequency is updated to
                // match.
                mFrequency = (int) (stationInfo.getFrequency() * Constants.HUNDRED);
                FMRadioService.mCurrentFre = mFrequency;
                DBLog.d(LOGTAG, "onResume() mCurrentFre:" + FMRadioService.mCurrentFre);
            } else {
                DBLog.e(LOGTAG, "onResume() stationInfo is null mFrequency = " + mFrequency);
                DBLog.e(LOGTAG, "onResume() stationInfo is null mCurrentFre =" + FMRadioService.mCurrentFre);
            }
        } else {
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        }
        // With a connected service, initRadioScreen syncs the screen to the chip; on the first
        // resume after onCreate the service is usually not connected yet and it does nothing.
        initRadioScreen();
        mIsResumeActivity = false;
        // The tracked spinner is forgotten and any search or add-favourite dialog left from before
        // the pause is removed.
        mProgressDialog = null;
        removeDialog(Constants.DIALOG_SEARCH);
        removeDialog(Constants.DIALOG_FAV);
        super.onResume();
        DBLog.i(LOGTAG, "- onResume()");
    }

    @Override
    protected void onPause() {
        DBLog.d(LOGTAG, "+ onPause()");
        try {
            // Only with FM on: a running recording is stopped and a running seek is cancelled
            // before the page goes away.
            if (mService != null && mService.isFmOn()) {
                DBLog.d(LOGTAG, "cancelSearch() FM is OFF, do nothing");
                if (mRecording) {
                    stopRecord();
                }
                DBLog.d(LOGTAG, "+ onPause()isSeekking=" + isSeekking);
                cancelSearch();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The current station is built from mStationName and the clamped frequency string, then
        // stored with mStationIndex and written out together with the menu status.
        StationInfo stationInfo = new StationInfo(mStationName,
                Double.valueOf(getCurrentStringFre()));
        // The favourites page, paused just before, may have saved favourites this copy lacks.
        mFmSharePreference.loadData();
        mFmSharePreference.setCurrentStation(stationInfo, mStationIndex);
        mFmSharePreference.saveData();
        saveFMStatus();
        super.onPause();
        DBLog.d(LOGTAG, "- onPause()");
    }

    @Override
    public void onStart() {
        DBLog.i(LOGTAG, "+ onStart()");
        try {
            // On the first start mService is still null, and mServiceConnection registers the
            // callbacks once connected.
            if (mService != null) {
                DBLog.d(LOGTAG, "+ onStart() registerCallbacks OK");
                // On later starts the service is already connected, so the callbacks are
                // registered again here.
                mService.registerCallbacks(mCallbacks);
            } else {
                DBLog.d(LOGTAG, "+ onStart() registerCallbacks Fail");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onStart();
        DBLog.i(LOGTAG, "- onStart()");
    }

    @Override
    protected void onStop() {
        DBLog.d(LOGTAG, "+ onStop()");
        super.onStop();
        DBLog.d(LOGTAG, "- onStop()");
    }

    /**
     * @category current frequency as a display string, clamped to the band
     */
    public static String getCurrentStringFre() {
        // Internal units become MHz by dividing by 100.0, for example 9810 gives 98.1. Values
        // outside 87.5 to 108.0, including 0 before any tune, fall back to 87.5.
        double frequncy = FMRadioService.mCurrentFre / 100.0;
        if (frequncy < 87.5 || frequncy > 108.0) {
            frequncy = 87.5;
        }
        // The result is the string that findStationFromList and the add-favourite dialog use to
        // match and prefill favourites.
        String freString = StationInfo.formatDoubleFreqToStr(frequncy);
        DBLog.i(LOGTAG, "formatFrequency() freString: " + freString);
        return freString;
    }

    /**
     * @category connection to the FM radio service
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // Wraps the binder in the AIDL interface; mService stays null only if asInterface
            // returns null.
            mService = IFMRadioService.Stub.asInterface(obj);
            DBLog.d(LOGTAG, "ServiceConnection() mService :"
                    + String.valueOf(mService));

            if (mService != null) {
                try {

                    // Callbacks are registered before the state checks below, so tune and power
                    // events from here on reach mCallbacks.
                    mService.registerCallbacks(mCallbacks);

                    // FM is already on in the service: the screen adopts the chip's state instead
                    // of turning it on.
                    if (mService.isFmOn()) {
                        DBLog.d(LOGTAG,
                                "ServiceConnection isFmOn()=true, FM chip is on 1st (mFrequency)"
                                        + mFrequency);
                        // A station picked before the connection existed is tuned now, and the
                        // flag is cleared so it is tuned only once.
                        if (mIsActivityResult) {
                            DBLog.d(LOGTAG,
                                    "ServiceConnection isFmOn() mIsActivityResult, FM chip is on tune(mFrequency)"
                                            + mFrequency);
                            mService.tune(mFrequency);
                            mIsActivityResult = false;
                        } else {
                            // Otherwise the chip's frequency is adopted: 0 means nothing is tuned
                            // and BASE_FRE is used; otherwise it is divided by 10, so 98100 gives
                            // 9810.
                            if (mService.getTunedFrequency() == 0) {
                                mFrequency = Constants.BASE_FRE;

                            } else
                                mFrequency = mService.getTunedFrequency()
                                        / Constants.TEN;
                        }
                        setComponentToVisableWhenon();

                        // Marks the radio state on, then applies the auto AF and stereo
                        // preferences, both false when unset.
                        mService.setRadioStateOn();
                        mFmIsOn = true;

                        fmAutoAFSwitch(mSharedPreferences
                                .getBoolean("AF_key", false));

                        fmStereoControl(mSharedPreferences.getBoolean(
                                "stereo_key", false));

                        DBLog.d(LOGTAG,
                                "updateRadioScreen() case 2 at ServiceConnection");
                        // initRadioScreen redraws from FMRadioService.mCurrentFre, and the tracked
                        // spinner is forgotten.
                        initRadioScreen();
                        mIsResumeActivity = false;
                        mProgressDialog = null;

                    } else {
                        DBLog.i(LOGTAG,
                                "ServiceConnection isFmOn()=false, FM chip not turn on ");
                        // FM is off in the service: the fine-tuning buttons and RDS text are
                        // refreshed first.
                        setFineTuningButton();
                        setRDS();
                        // Unless a station choice is pending and FM was on before, the off screen
                        // is shown and nothing else happens.
                        if (!mIsActivityResult || !mFmIsOn) {
                            setComponentToInvisableWhenoff();
                            mFmIsOn = false;
                            return;
                        }
      
                        // Without a headset the chip is not turned on.
                        if (!mHeadSet) {
                            return;
                        }
                        // The menu status is saved, then the chip is turned on synchronously; on
                        // success mFrequency is tuned and shown, otherwise the off screen returns.
                        saveFMStatus();
                        boolean mFmStatus = mService.fmOn();
                        DBLog.e(LOGTAG, "ServiceConnection mFmStatus="
                                + mFmStatus);
                        if (mFmStatus) {
                            updateFrequncy(mFrequency);
                        } else {
                            setComponentToInvisableWhenoff();
                            mFmIsOn = false;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                DBLog.e(LOGTAG, "IFMRadioService onServiceConnected failed");
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
        }
    };

    /**
     * @category :send different message,change fre
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The step buttons go through this handler, so their tuning runs in queue order with
            // other UI work.
            case Constants.MSG_INCREASEFRE:
                increaseFre();
                break;
            case Constants.MSG_DECREASEFRE:
                decreaseFre();
                break;
            // Sent by onStopTrackingTouch after mFrequency was computed from the released seek
            // bar.
            case Constants.MSG_SEEKBAR:
                seekBarChanged();
                break;
            // Removes the search wait dialog and forgets it, so searchProgress can show a new one.
            case Constants.END_PROGRESS_DLG:
                removeDialog(Constants.DIALOG_SEARCH);
                mProgressDialog = null;
                break;
            // Sent when a long-press step is released. The move events only changed the display,
            // so the final mFrequency is tuned here once (with a headset) and the star is
            // refreshed.
            case Constants.MSG_TRUNFRE:
                if (mService != null) {
                    try {
                        if (mHeadSet) {
                            FMRadioService.mCurrentFre = mFrequency;
                            mService.tune(mFrequency);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    findStationFromList();
                }
                break;

            // Reported by onStartRecord when the card fills during recording.
            case Constants.SD_IS_FULL:
                Toast.makeText(getApplicationContext(), R.string.toste_five,
                        Toast.LENGTH_SHORT).show();
                break;
            // Sent by onStopRecord: the fragment and menu drop the recording look and a toast
            // reports the stop.
            case Constants.MSG_ON_STOP_RECROD:
                if (mFMRadioFragment.isResumed()) {
                    mFMRadioFragment.setRecording(mRecording);
                    mFMRadioFragment.displayWhenRecording(mRecording);
                }
                invalidateOptionsMenu();
                Toast.makeText(getApplicationContext(), R.string.toste_two,
                        Toast.LENGTH_SHORT).show();
                break;
            // Sent by onTurnOn. If the chip reports on, polling of the turn-on thread starts on
            // mHandler, which leads to mFmOnComplete once the thread ends.
            case Constants.MSG_TurnOnComplete:
                DBLog.d(LOGTAG, "+ Constants.MSG_TurnOnComplete");
                if (mService != null) {
                    try {
                        if (mService.isFmOn())
                            mHandler.post(mObserveFmOnAliveThread);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                DBLog.d(LOGTAG, "- Constants.MSG_TurnOnComplete");
                break;
            default:
                break;
            }

        }
    };

    /**
     * @category :releases the command lock when a tune command times out
     */
    private Handler mCommandTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Fires CMD_TIMEOUT_DELAY_MS after postTimeoutHandler. If no onTuneStatusChanged has
            // released the lock by then, it is released here so tuneFrequecy can send again.
            case Constants.MSG_TIMEOUT:
                if (mCommandActive) {
                    mCommandTimeoutHandler.removeMessages(Constants.MSG_TIMEOUT);
                    cleanupTimeoutHandler();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * @category :favorite item click tunes to the station
     */
    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            DBLog.d(LOGTAG, "+ onItemClick()");
            // On isIron builds taps are ignored while a seek runs.
            if (FMConfig.isIron() && mIsSearching) {
                return;
            }
            RelativeLayout relativeLayout = (RelativeLayout) view;
            TextView stationNameTextView = (TextView) relativeLayout
                    .findViewById(R.id.fav_name);
            TextView frequencyTextView = (TextView) relativeLayout
                    .findViewById(R.id.fav_frequency);
            // An empty frequency means the row has no station, so only a toast is shown.
            String fre = frequencyTextView.getText().toString();
            if (fre.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.toste_three,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Keeps the text before the first M, so a row showing 98.1MHz gives 98.1.
            fre = fre.substring(0, fre.indexOf("M"));
            String stationNameString = stationNameTextView.getText().toString();
            // The shared mCurrentStationInfo is overwritten and marked as the current station in
            // preferences; onPause writes it out later.
            mCurrentStationInfo.setName(stationNameString);
            mCurrentStationInfo.setFrequency(Double.valueOf(fre));
            mCurrentStationIndex = (int) id;
            mFmSharePreference.setCurrentStation(mCurrentStationInfo,
                    mCurrentStationIndex);

            // With FM off, the confirm dialog offers to turn FM on at this station.
            if (!mFmIsOn) {
                showDialog(Constants.DIALOG_Determine);
            } else {
                // listenStation only warns about a zero or out-of-band frequency; the tap still
                // goes ahead.
                listenStation();
                // station play index
                mStationIndex = mCurrentStationIndex;
                // Without a service the choice is kept, and mServiceConnection tunes mFrequency
                // when it connects.
                if (mService != null) {
                    try {
                        mService.setScreenMode(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else
                    mIsActivityResult = true;

                // Shows the name with the star, converts the MHz value to internal units, tunes it
                // and moves the seek bar.
                updateStationFrame(Double.valueOf(fre), stationNameString);
            }
            DBLog.d(LOGTAG, "- onItemClick()");
        }
    };

    /**
     * @category :fre tune by seekbar; on Iron the bar is locked while
     *           searching or recording
     */
    SeekBar.OnSeekBarChangeListener mSeekBarChangeListner = new SeekBar.OnSeekBarChangeListener() {
        // Progress saved when a locked drag starts, so onProgressChanged can snap the bar back to
        // it.
        private int originalProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            DBLog.d(LOGTAG, "+ onProgressChanged()");
            // On isIron builds, while searching or recording, a drag by the user is undone.
            if (FMConfig.isIron()){
                if(fromUser && (mIsSearching || mRecording))
                    seekBar.setProgress(originalProgress);
            }
            // Progress maps linearly onto the band with integer division. With a bar maximum of
            // 2050, progress 1060 gives 1060 * 2050 / 2050 + 8750 = 9810.
            if (fromUser) {
                mFrequency = (seekBar.getProgress() * Constants.SEEKBAR_LEN)
                        / seekBar.getMax() + Constants.BASE_FRE;
            }
            
            // Only the displayed number follows the drag; nothing is tuned until the touch ends.
            setFreNum(mFrequency);
            DBLog.d(LOGTAG, "- onProgressChanged()");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            DBLog.d(LOGTAG, "+ onStartTrackingTouch()");
            if (FMConfig.isIron())
                if(mIsSearching || mRecording)
                    originalProgress = seekBar.getProgress();
            mPressSeekBar = true;
            DBLog.d(LOGTAG, "- onStartTrackingTouch()");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            DBLog.d(LOGTAG, "+ onStopTrackingTouch()");
            // A locked drag ends without tuning.
            if(FMConfig.isIron() && (mIsSearching || mRecording)) 
                return;
            // The release position is mapped again the same way, and seekBarChanged, reached
            // through mProgressHandler, tunes it.
            if (mPressSeekBar) {
                mFrequency = seekBar.getProgress() * Constants.SEEKBAR_LEN
                        / seekBar.getMax() + Constants.BASE_FRE;
                Message msg = new Message();
                msg.what = Constants.MSG_SEEKBAR;
                mProgressHandler.sendMessage(msg);
            }
            DBLog.d(LOGTAG, "- onStopTrackingTouch()");
        }
    };

    /**
     * Applies a chosen station: name and star first, then the MHz value is multiplied by 100 and
     * truncated into mFrequency, tuned, and shown on the seek bar.
     */
    protected void updateStationFrame(Double freDouble, String stationString) {
        mStationName = stationString;
        enableStarButton(stationString);
        mFrequency = (int) (freDouble * Constants.HUNDRED);
        updateFrequncy(mFrequency);
        updateSeekBar();
    }

    /**
     * @category :warns when the clicked station has no valid frequency
     */
    private void listenStation() {
        // A frequency of 0 means the row had none; anything outside 87.5 to 108.0 MHz gets the
        // out-of-band toast.
        double frequency = mCurrentStationInfo.getFrequency();
        if (frequency == 0) {
            Toast.makeText(getApplicationContext(), R.string.toste_three,
                    Toast.LENGTH_SHORT).show();
        } else if (frequency < 87.5 || frequency > 108.0) {
            Toast.makeText(getApplicationContext(), R.string.toste_seven,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the star and name on the radio page and marks no favourite as playing.
     */
    private void disableStarButton() {
        if (mFMRadioFragment.isResumed()) {
            mFMRadioFragment.setStarChecked(false);
            mFMRadioFragment.setStationName("");
        }
        mStationIndex = -1;
    }


    /**
     * @category :tunes to a frequency unless a tune command is still pending
     * @param level
     */
    private boolean tuneFrequecy(int level) {
        boolean bStatus = false;
        // The shared frequency is updated before the checks, so it changes even when the tune is
        // refused.
        FMRadioService.mCurrentFre = level;

        // Refused with no service or while an earlier tune still holds the command lock; false is
        // returned.
        if (mService == null || mCommandActive)
            return false;

        try {
            // The chip is tuned only with a headset, and a successful tune takes the lock for up
            // to 500 ms. The display, seek bar, star, buttons and RDS are updated either way.
            if (mHeadSet) {
                bStatus = mService.tune(FMRadioService.mCurrentFre);
                if (bStatus)
                    postTimeoutHandler();
            }
            setFreNum(level);
            updateSeekBar();
            findStationFromList();
            setFineTuningButton();
            setRDS();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bStatus;
    }

    /**
     * Takes the command lock and arms the timeout. Both lock methods are synchronized on the
     * activity because cleanupTimeoutHandler is also called from a service callback.
     */
    private synchronized void postTimeoutHandler() {
        mCommandActive = true;
        mCommandTimeoutHandler.sendEmptyMessageDelayed(
                Constants.MSG_TIMEOUT, Constants.CMD_TIMEOUT_DELAY_MS);
    }

    /**
     * Releases the lock and drops any pending timeout so it cannot fire later.
     */
    private synchronized void cleanupTimeoutHandler() {
        mCommandActive = false;
        mCommandTimeoutHandler.removeMessages(Constants.MSG_TIMEOUT);
    }

    /**
     * Marks the star and name on the radio page when it is resumed; mStationName is updated either
     * way.
     */
    private void enableStarButton(String stationName) {
        DBLog.d(LOGTAG, "+ enableStarButton()");
        if (mFMRadioFragment.isResumed()) {
            mFMRadioFragment.setStarChecked(true);
            mFMRadioFragment.setStationName(stationName);
        }
        mStationName = stationName;
        DBLog.d(LOGTAG, "- enableStarButton()");
    }

    /**
     * Looks up the current frequency string among the favourites. A match turns the star on with
     * that name and index; no match clears the star and sets the index to -1.
     */
    public void findStationFromList() {
        DBLog.d(LOGTAG, "+findStationFromList()");
        if (mFmSharePreference != null) {
            FMSharePreference.StationIndexAndName stationName = mFmSharePreference
                    .contain(getCurrentStringFre());
            DBLog.d(LOGTAG, "stationName = " + stationName);
            if (stationName != null) {

                enableStarButton(stationName.name);
                mStationIndex = stationName.index;

            } else {
                disableStarButton();
            }
            DBLog.d(LOGTAG, "-findStationFromList()");
            // On isIron builds the favourites list is redrawn after each lookup.
            if (FMConfig.isIron()) {
                updateListView();
            }
        }

    }

    public void turnOnIfHeadsetConnected() {
        DBLog.d(LOGTAG, "+ isHeadSetConnected()");
        // The headset is checked again before turning on; without one the chip stays off.
        mHeadSet = audioManager.isWiredHeadsetOn();
        if (mHeadSet) {

            if (mService != null) {
                try {
                    // The service is told the radio state is on before the chip is started.
                    mService.setRadioStateOn();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // At most one turn-on thread runs; the reference is cleared by mObserveFmOnAliveThread
            // or mDisableFmWhenTurningOn when it is done.
            if (mTurnOnFMThread == null) {
                mTurnOnFMThread = new TurnOnFMThread();
                mTurnOnFMThread.start();
            }

        } else {
            // This is posted so that togglePower's own posted showDialog runs first; the wait
            // dialog is then removed in queue order before the headset dialog appears.
            mHandler.post(new Runnable() {
                public void run() {
                    mSearchOrTurnOnWaitMsg = 0;
                    removeDialog(Constants.DIALOG_SEARCH);
                    mProgressDialog = null;
                }
            });
            DBLog.d(LOGTAG, "onCreate(), removeDialog DIALOG_HEADSET_OUT");
            // The headset dialog is rebuilt fresh, and on isIron builds the power key is shown
            // off.
            removeDialog(Constants.DIALOG_HEADSET_OUT);
            showDialog(Constants.DIALOG_HEADSET_OUT);

            if (FMConfig.isIron()) {
                setPowerkeyStatus(false);
            }
        }
        DBLog.d(LOGTAG, "- isHeadSetConnected()");
    }

    /**
     * @category:callbacks from the FM service; UI work is posted to the
     *                     handlers
     */
    private IFMRadioServiceCallbacks mCallbacks = new IFMRadioServiceCallbacks.Stub() {
        @Override
        public void onTuneStatusChanged() throws RemoteException {
            DBLog.d(LOGTAG, " onTuneStatusChanged()");
            // A finished tune releases the command lock and ends any seek before the screen
            // refresh is posted.
            cleanupTimeoutHandler();
            isSeekking = false;
            if (mIsSeekBar) {
                mHandler.post(mTuneComplete);
            }
        }

        public void onStationRDSSupported(boolean bRDSSupported)
                throws RemoteException {
            DBLog.i(LOGTAG, "onStationRDSSupported()");
            // Each RDS change only posts mSetRDS, so setRDS reads the new strings on the handler's
            // thread.
            mHandler.post(mSetRDS);
        }

        public void onRadioTextChanged() throws RemoteException {
            DBLog.i(LOGTAG, "onRadioTextChanged()");
            mHandler.post(mSetRDS);
        }

        public void onProgramServiceChanged() throws RemoteException {
            DBLog.i(LOGTAG, "onProgramServiceChanged()");
            mHandler.post(mSetRDS);
        }

        public void onAlternateFrequencyChanged() throws RemoteException {
        }

        @Override
        public void onMute(boolean bSoundOn) throws RemoteException {
            DBLog.d(LOGTAG, "mServiceCallbacks.onMute :" + bSoundOn);
            // MuteUpdateUI reads the mute state from the service when it runs.
            mHandler.post(new MuteUpdateUI());
        }

        public void onStartRecord(int recState) throws RemoteException {
            // recState is one of FMRadioService's recording codes; only RECOED_START_RECORD sets
            // mRecording to true.
            switch (recState) {
            case FMRadioService.RECORD_SD_FULL_BEFER_RECORD: // no space left on the SD card
                mRecording = false;
                Toast.makeText(getApplicationContext(), R.string.toste_six,
                        Toast.LENGTH_SHORT).show();
                DBLog.e(LOGTAG, "SD is full,don't record.");
                break;
            case FMRadioService.RECORD_SD_NOT_MOUNTED: // no SD card
                Toast.makeText(getApplicationContext(), R.string.toste_four,
                        Toast.LENGTH_SHORT).show();
                mRecording = false;
                DBLog.e(LOGTAG, "there is no sd card");
                break;
            // The toast for a card that filled during recording goes through mProgressHandler as
            // SD_IS_FULL.
            case FMRadioService.RECOED_SD_FULL_DURING_RECORD: // SD card filled up while recording
                mRecording = false;
                Message msg = new Message();
                msg.what = Constants.SD_IS_FULL;
                mProgressHandler.sendMessage(msg);

                DBLog.i(LOGTAG, "RECOED_SD_FULL_DURING_RECORD");
                break;
            // Recording started: the fragment switches to its recording look and the menu is
            // rebuilt so its items hide.
            case FMRadioService.RECOED_START_RECORD: // recording started
                mRecording = true;
                if (mFMRadioFragment.isResumed()) {
                    mFMRadioFragment.setRecording(mRecording);
                    mFMRadioFragment.displayWhenRecording(mRecording);
                }
                invalidateOptionsMenu();
                break;
            default:
                break;
            }

        }

        /**
         * @description:recording has stopped
         */
        public void onStopRecord() {
            // mRecording is cleared at once; the fragment, menu and toast are updated through
            // MSG_ON_STOP_RECROD.
            mRecording = false;
            Message msg = new Message();
            msg.what = Constants.MSG_ON_STOP_RECROD;
            mProgressHandler.sendMessage(msg);
            DBLog.i(LOGTAG, "RECOED_SD_FULL_DURING_RECORD");
        }

        @Override
        public void fmAudioPathChanged(boolean isSpeaker) {
            FMRadioActivity.this.mFMRadioFragment.setSpeakerOnOrOff(isSpeaker);
        }

        // On isIron() builds, an enable in airplane mode resets the power key. With the radio page
        // resumed it calls togglePower instead, which toggles FM subject to its 800 ms debounce.
        public void onEnabled() throws RemoteException {
            DBLog.d(LOGTAG, "+ onEnabled()");
            // mRadioEnabled is posted first, so the headset dialog is removed and the menu closed
            // before the isIron handling below.
            mHandler.post(mRadioEnabled);

            if (FMConfig.isIron()) {
                if (FMRadioService.isAirplaneModeOn(FMRadioActivity.this))
                    setPowerkeyStatus(false);
                else if ((mFMRadioFragment != null)
                        && mFMRadioFragment.isResumed())
                    togglePower();
            }

            DBLog.d(LOGTAG, "- onEnabled()");
        }

        public void onDisabled() throws RemoteException {
            DBLog.d(LOGTAG, "+ onDisabled()");

            // mRadioDisabled waits for any running turn-on thread before tearing the screen down.
            mHandler.post(mRadioDisabled);

            DBLog.d(LOGTAG, "- onDisabled()");
        }

        public void onAudioUpdate(boolean bStereo) throws RemoteException {

        }

        public void onRdsAFInfo() throws RemoteException {
            DBLog.d(LOGTAG, "+ onRdsAFInfo()");
            DBLog.i("FMRadioPat activity", "AF start");
            try {
                // After an AF switch the chip may be on a new frequency, so mFrequency is read
                // back: 0 gives BASE_FRE, otherwise 98100 gives 9810.
                if (mService == null) {
                    return;
                }
                if (mService.getTunedFrequency() == 0) {
                    mFrequency = Constants.BASE_FRE;
                    DBLog.d(LOGTAG, "+ onRdsAFInfo() case00000 mFrequency:"
                            + mFrequency);
                } else {
                    mFrequency = mService.getTunedFrequency()
                            / Constants.TEN;
                    DBLog.d(LOGTAG, "+ onRdsAFInfo()getTunedFrequency mFrequency:"
                            + mFrequency);
                    // The screen refresh is posted only when the chip reports a nonzero frequency.
                    mHandler.post(mUpdateUI);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            DBLog.i("FMRadioPat activity", "AF end");
            DBLog.d(LOGTAG, "- onRdsAFInfo()");
        }

        public void onSearchListComplete() throws RemoteException {

        };

        public void onSearchAllCallback(int totalChannels,
                int tunedFreq) {
            DBLog.d(LOGTAG, "mCallbacks.onSearchComplete :");
            // Each progress report gets its own runnable holding that report's count and
            // frequency; the field just keeps the latest.
            mSearchAllUpdateUI = new SearchAllUpdateUI(totalChannels,
                    tunedFreq);
            mHandler.post(mSearchAllUpdateUI);
        };

        public void stopSearchAll(int totalChannels) {
            // End of search-all: the runnable carries the number of channels found.
            mStopSearchAll = new StopSearchAll(totalChannels);
            mHandler.post(mStopSearchAll);
        };

        public void normalSeek(int tunedFreq) {
            // Result of a single seek: the runnable carries the frequency the chip stopped on.
            mNormalSeekUpdateUI = new NormalSeekUpdateUI(tunedFreq);
            mHandler.post(mNormalSeekUpdateUI);
        };

        public void removeSearchDialog() {
            removeDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
        };

        public void onSignalStrengthChanged() throws RemoteException {
        };

        @Override
        public void onTurnOn() throws RemoteException {
            // Turn-on is treated as complete only with a headset present. On isIron builds during
            // a call the radio is muted right away.
            mHeadSet = audioManager.isWiredHeadsetOn();
            if (mHeadSet) {
                if (mProgressHandler != null) {
                    Message msg = new Message();
                    msg.what = Constants.MSG_TurnOnComplete;
                    mProgressHandler.sendMessage(msg);
                }
                if (FMConfig.isIron() && (mService != null)) {
                    if (FMRadioService.isInCallOn())
                        try {
                            mService.mute();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
            }
        }

        public void onOff() throws RemoteException {
            DBLog.d(LOGTAG, "+ onOff()");
            // The service asked to close, so mRadioOnOff finishes the activity.
            mHandler.post(mRadioOnOff);
            DBLog.d(LOGTAG, "- onOff()");
        }
    };

    /**
     * @category :turns the FM chip on off the UI thread
     */
    private class TurnOnFMThread extends Thread {

        /**
         * fmOn runs on this thread so the UI thread does not wait for it; mObserveFmOnAliveThread
         * polls isAlive to learn when it has ended.
         */
        @Override
        public void run() {
            if (mService != null) {
                try {
                    mService.fmOn();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            DBLog.i(LOGTAG, "TurnOnOff thread over");
        }
    }

    /**
     * Set by turnOnIfHeadsetConnected and cleared once the turn-on is finished or abandoned.
     */
    private TurnOnFMThread mTurnOnFMThread;

    /**
     * Polls the turn-on thread every 100 ms until it has ended, then posts mFmOnComplete. With no
     * thread it posts mFmOnComplete at once.
     */
    private Runnable mObserveFmOnAliveThread = new Runnable() {
        public void run() {

            try {
                DBLog.d(LOGTAG, "+ mObserveFmOnAliveThread.run()");
                if (mTurnOnFMThread != null) {

                    if (mTurnOnFMThread.isAlive()) {
                        // Removing before re-posting keeps only one poll queued.
                        mHandler.removeCallbacks(mObserveFmOnAliveThread);
                        mHandler.postDelayed(mObserveFmOnAliveThread, 100);
                    } else {
                        // Clearing the reference lets turnOnIfHeadsetConnected start a new turn-on
                        // thread next time.
                        mTurnOnFMThread = null;
                        mHandler.post(mFmOnComplete);
                    }
                } else {
                    mHandler.post(mFmOnComplete);
                }
                DBLog.d(LOGTAG, "- mObserveFmOnAliveThread.run()");

            } catch (NullPointerException e) {
                DBLog.d(LOGTAG, "mObserveFmOnAliveThread.run()"
                        + "NullPointerException ");
            }
        }
    };

    /**
     * Refreshes the screen once the FM chip has been turned on.
     */
    private Runnable mFmOnComplete = new Runnable() {
        // Runs after the turn-on thread ends and finishes the switch to the on screen, but only if
        // the chip reports on.
        public void run() {
            DBLog.d(LOGTAG, "+ mFmOnComplete.run()");
            try {

                if (mService.isFmOn()) {

                    isSeekking = false;
                    mIsSearching = false;
                    // Tunes the shared frequency, which the confirm dialog may have set to a
                    // tapped preset before turning on.
                    mService.tune(FMRadioService.mCurrentFre);

                    // The shared value is adopted only when it is inside the band, so 0 leaves
                    // mFrequency as it was.
                    if (FMRadioService.mCurrentFre >= Constants.BASE_FRE)
                        mFrequency = FMRadioService.mCurrentFre;
                    setComponentToVisableWhenon();
                    initRadioScreen();
                    mFmIsOn = true;
                    if (mFavoriteListFragment.isResumed())
                        mFavoriteListFragment.updateListView();

                    // The turn-on wait dialog goes away and is forgotten.
                    mSearchOrTurnOnWaitMsg = 0;
                    removeDialog(Constants.DIALOG_SEARCH);
                    mProgressDialog = null;
                    mIsTurnOnComplete = false;
                    // On isIron builds, the first launch is marked done and the search-all prompt
                    // is queued for one second later; removeMessages keeps just one prompt
                    // pending.
                    if (FMConfig.isIron()) {
                        Log.i(LOGTAG, "Constants.MSG_TurnOnComplete");
                        if (mFmSharePreference.isFirstLaunch()) {
                            mFmSharePreference.diableFirstLaunch();

                            mHandler.removeMessages(Constants.DIALOG_SEARCHALL);
                            mHandler.sendEmptyMessageDelayed(
                                    Constants.DIALOG_SEARCHALL, 1000);

                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            DBLog.d(LOGTAG, "- mFmOnComplete()");
        }
    };

    /**
     * Posted after each finished tune; refreshes the fine-tuning buttons and RDS text.
     */
    final Runnable mTuneComplete = new Runnable() {
        public void run() {
            DBLog.d(LOGTAG, "+ mTuneComplete");
            setFineTuningButton();
            setRDS();
            DBLog.d(LOGTAG, "- mTuneComplete");
        }
    };

    /**
     * refreshes frequency, seek bar and RDS after an AF switch
     */
    final Runnable mUpdateUI = new Runnable() {
        public void run() {
            DBLog.d(LOGTAG, "mUpdateUI:hideAnimationView start");
            hideAnimationView();
            DBLog.d(LOGTAG, "mUpdateUI:setFreNum start");
            setFreNum(mFrequency);
            DBLog.d(LOGTAG, "mUpdateUI:updateSeekBar start");
            updateSeekBar();
            DBLog.d(LOGTAG, "mUpdateUI:setFineTuningButton start");
            setFineTuningButton();

            DBLog.d(LOGTAG, "mUpdateUI:setRDS start");
            setRDS();

        }
    };

    final Runnable mSetRDS = new Runnable() {
        public void run() {
            setRDS();
        }
    };

    /**
     * The service is enabled again: the seek is over, the headset is assumed present, the headset
     * dialog is removed and any open menu closes.
     */
    final Runnable mRadioEnabled = new Runnable() {
        public void run() {

            isSeekking = false;
            mHeadSet = true;
            removeDialog(Constants.DIALOG_HEADSET_OUT);
            if (mMenu != null) {
                DBLog.d(LOGTAG, "+ mRadioEnabled close menu");
                mMenu.close();
            }
        }
    };

    final Runnable mRadioDisabled = new Runnable() {
        public void run() {
            DBLog.i(LOGTAG, "+ mRadioDisabled.run()");

            // While the turn-on thread is still running, this runnable re-posts itself every 200
            // ms and tears down only once the thread has ended.
            if ((mTurnOnFMThread != null) && mTurnOnFMThread.isAlive()) {
                DBLog.i(LOGTAG, "+ mRadioDisabled.run() delayed");
                mHandler.removeCallbacks(mRadioDisabled);
                mHandler.postDelayed(mRadioDisabled, 200);
            } else {
                DBLog.i(LOGTAG, "+ mRadioDisabled.run() mDisableFmWhenTurningOn");
                mHandler.post(mDisableFmWhenTurningOn);
            }

            DBLog.d(LOGTAG, "- mRadioDisabled.run()");
        }
    };

    private Runnable mDisableFmWhenTurningOn = new Runnable() {
        public void run() {

            // Forgets the turn-on thread and marks FM off. The posted runnable removes the wait
            // dialog first and only then posts mDisableFmWhenFmIsOn, so the teardown follows in
            // queue order.
            mTurnOnFMThread = null;
            mFmIsOn = false;
            mHandler.post(new Runnable() {
                public void run() {
                    mSearchOrTurnOnWaitMsg = 0;
                    removeDialog(Constants.DIALOG_SEARCH);
                    mProgressDialog = null;

                    mHandler.post(mDisableFmWhenFmIsOn);
                }
            });
            DBLog.i(LOGTAG, "+ mDisableFmWhenTurningOn set mIsTurnOnComplete false");
            mIsTurnOnComplete = false;
        }
    };

    private Runnable mDisableFmWhenFmIsOn = new Runnable() {
        public void run() {

            if (mService != null) {
                try {
                    // Tears down only when the service confirms the chip is off.
                    if (!mService.isFmOn()) {
                        removeDialog(Constants.DIALOG_FAV);
                        removeDialog(Constants.DIALOG_DEL);
                        // Child activities started with these request codes are closed, since they
                        // belong to the on state.
                        if (mIsResumeActivity) {

                            finishActivity(Constants.DIALOG_FAV);
                            finishActivity(Constants.DIALOG_SAVE);
                            finishActivity(Constants.DIALOG_SHARE);
                            finishActivity(Constants.DIALOG_SETTING);
                            mIsResumeActivity = false;
                        }

                        dismissMenu(false);
                        cancelSearch();
                        hideAnimationView();
                        isSeekking = false;
                        mIsSearching = false;

                        // After a step size change with FM on, the frequency starts again at the
                        // bottom of the band.
                        if (initFre) {
                            initFre = false;
                            mFrequency = Constants.BASE_FRE;
                        }
                        // The shared frequency and the current station are stored for the next
                        // start.
                        FMRadioService.mCurrentFre = mFrequency;

                        StationInfo stationInfo = new StationInfo(mStationName,
                                Double.valueOf(getCurrentStringFre()));
                        mFmSharePreference.setCurrentStation(stationInfo,
                                mStationIndex);

                        // On isIron builds the stored speaker flag is cleared so the next start
                        // uses the headset path.
                        if (FMConfig.isIron()) {
                            FMSharePreference.MenuStatus menustatus = mFmSharePreference
                                    .loadMenuStatusData();
                            DBLog.d(LOGTAG,
                                    "Got headset ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                            menustatus.setSpeakerOn(false);
                            if (mFmSharePreference != null)
                                mFmSharePreference.saveMenuStatus(menustatus);
                        }
                        saveFMStatus();
                        // An active recording is shown as stopped and reported with a toast.
                        if (mRecording && mIsSupportRec) {
                            mRecording = false;
                            if (mFMRadioFragment.isResumed()) {
                                mFMRadioFragment.setRecording(false);
                                mFMRadioFragment.displayWhenRecording(mRecording);
                            }

                            Toast.makeText(getApplicationContext(),
                                    R.string.toste_two, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // The screen goes to the off state and all search dialogs are removed; on
                        // isIron the power key also shows off.
                        mHeadSet = false;
                        setComponentToInvisableWhenoff();
                        mFmIsOn = false;
                        if (mFavoriteListFragment.isResumed())
                            mFavoriteListFragment.updateListView();
                        removeDialog(Constants.DIALOG_SEARCH);
                        removeDialog(Constants.DIALOG_SEARCHALL);
                        removeDialog(Constants.DIALOG_CLEAR_SEARCHALL);
                        removeDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
                        
                        if (FMConfig.isIron()) {
                            setPowerkeyStatus(false);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    final Runnable mRadioOnOff = new Runnable() {
        public void run() {
            finish();
        }
    };

    class SearchAllUpdateUI implements Runnable {

        int mTotal;

        int mFreq;

        public SearchAllUpdateUI(int totalChannels, int tunedFreq) {
            mTotal = totalChannels;
            mFreq = tunedFreq;
        }

        /**
         * Applies one search-all progress report: the new frequency, channel count, seek bar,
         * star, buttons, RDS and both lists.
         */
        public void run() {
            DBLog.d(LOGTAG, "+ SearchAllUpdateUI");
            mFrequency = mFreq;
            updateSearchProgressDialog(mTotal);
            setFreNum(mFreq);
            DBLog.d(LOGTAG, "mFreq =" + mFreq);
            updateSeekBar();
            findStationFromList();
            setFineTuningButton();
            setRDS();
            hideAnimationView();
            updateListView();
            if (mFavoriteListFragment.isResumed())
                mFavoriteListFragment.updateListView();
            DBLog.d(LOGTAG, "- SearchAllUpdateUI");
        }
    }

    SearchAllUpdateUI mSearchAllUpdateUI;

    class StopSearchAll implements Runnable {

        int mTotal;

        public StopSearchAll(int totalChannels) {
            mTotal = totalChannels;
        }

        public void run() {
            isSeekking = false;
            mIsSearching = false;
            try
            {
                // dismissDialog throws IllegalArgumentException when the dialog was never shown,
                // which is caught here.
                dismissDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
            } catch (IllegalArgumentException e)
            {
                Log.v(LOGTAG, "e.message" + mFrequency);
            }


            CharSequence levelText = getString(
                    R.string.searchall_scan_channels, mTotal);
            Toast.makeText(FMRadioActivity.this, levelText, Toast.LENGTH_SHORT)
                    .show();

            // When the service reports the search stopped and at least one station was found, the
            // first station is tuned and made current.
            try {
                if (mService != null) {
                mFmSharePreference.loadData();
                Boolean isSearchStopAll = mService.getIsSearchStopAll();
                if (isSearchStopAll
                        && mFmSharePreference.getAllStation().size() > 0) {
                    String currentFreString = (String) mFmSharePreference
                            .getAllStation().get(0).get(Constants.STATION_FRE);
                    // The stored text is cut before its M and scaled, so a first station of
                    // 100.0MHz gives 10000.
                    double fre = Double.valueOf(currentFreString.substring(0,
                            currentFreString.indexOf("M")))
                            * Constants.HUNDRED;
                    mFrequency = (int) fre;
                    tuneFrequecy(mFrequency);
                    // Index 0 is the first found station; it is saved as the current station and
                    // written out.
                    mStationIndex = 0;
                    StationInfo stationInfo = new StationInfo(mStationName,
                            Double.valueOf(getCurrentStringFre()));
                    mFmSharePreference.setCurrentStation(stationInfo,
                            mStationIndex);
                    mFmSharePreference.saveData();
                    updateSeekBar();
                    findStationFromList();
                }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    StopSearchAll mStopSearchAll;

    class NormalSeekUpdateUI implements Runnable {

        int mFreq;

        public NormalSeekUpdateUI(int tunedFreq) {
            mFreq = tunedFreq;
        }

        /**
         * Applies a finished seek: the seek flags clear and the screen moves to the frequency the
         * chip found.
         */
        public void run() {
            DBLog.d(LOGTAG, "+ NormalSeekUpdateUI");
            mFrequency = mFreq;
            isSeekking = false;
            mIsSearching = false;
            setFreNum(mFreq);
            updateSeekBar();
            findStationFromList();
            setFineTuningButton();
            setRDS();
            hideAnimationView();
            DBLog.d(LOGTAG,
                    "mFavoriteListFragment.isResumed() ="
                            + mFavoriteListFragment.isResumed());
            DBLog.d(LOGTAG, "mFavoriteListFragment.isAdded() ="
                    + mFavoriteListFragment.isAdded());
            if (mFavoriteListFragment.isResumed())
                mFavoriteListFragment.updateListView();
            DBLog.d(LOGTAG, "- NormalSeekUpdateUI");
        }
    }

    NormalSeekUpdateUI mNormalSeekUpdateUI;

    public void updateSeekBar() {
        // On non-isIron builds the chip's frequency is read back first (98100 gives 9810) and also
        // written to the shared value; on isIron mFrequency is used as it stands.
        if (!FMConfig.isIron()) {
            if (mService != null) {
                try {
                    mFrequency = mService.getTunedFrequency()
                            / Constants.TEN;
                    FMRadioService.mCurrentFre = mFrequency;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // The multiply and divide by SEEKBAR_LEN cancel, so progress is mFrequency - BASE_FRE;
        // 9810 gives 1060.
        int progress = ((mFrequency - Constants.BASE_FRE) * Constants.SEEKBAR_LEN)
                / Constants.SEEKBAR_LEN;
        if ((mFMRadioFragment != null) && mFMRadioFragment.isResumed()) {
            mFMRadioFragment.setProgress(progress);
        }
    }

    protected void togglePower() {
        Log.i(LOGTAG, "+ButtonStop");
        // A tap within 800 ms of the last one is ignored, apart from resetting the power key when
        // no headset is present; the timestamp is refreshed so a burst of taps stays ignored.
        if (System.currentTimeMillis() - clickTime < 800) {
            Log.i(LOGTAG, "+ButtonStop time <800");
            mHeadSet = audioManager.isWiredHeadsetOn();
            if (!mHeadSet) {
                setPowerkeyStatus(false);
            }
            clickTime = System.currentTimeMillis();
            return;
        }

        // notify the user that airplane mode blocks FM
        if (FMRadioService.isAirplaneModeOn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.airplane_mode,
                    Toast.LENGTH_SHORT).show();
            // In airplane mode the tap still counts for the debounce, and on isIron the power key
            // shows off.
            clickTime = System.currentTimeMillis();

            if (FMConfig.isIron()) {
                setPowerkeyStatus(false);
            }
        } else if ((mService != null) && FMRadioService.isInCallOn()) {
            DBLog.d(LOGTAG, "IN CALL");
            Toast.makeText(getApplicationContext(),
                    R.string.toast_has_phonecall, Toast.LENGTH_SHORT).show();
        } else {
            clickTime = System.currentTimeMillis();
            isSeekking = false;
            mIsSearching = false;

            // Off to on: the turn-on wait dialog is shown from a post, and turnOnIfHeadsetConnected
            // either starts TurnOnFMThread or shows the headset dialog when nothing is plugged in.
            if (!mFmIsOn) {

                // The power key shows off until the turn-on completes, at which point
                // initRadioScreen sets it on.
                setPowerkeyStatus(false);
                mHandler.post(new Runnable() {
                    public void run() {

                        mSearchOrTurnOnWaitMsg = 1;
                        mIsTurnOnComplete = true;

                        showDialog(Constants.DIALOG_SEARCH);

                    }
                });
                turnOnIfHeadsetConnected();
            } else {
                // Saved while mFmIsOn is still true, because saveFMStatus records the speaker and
                // mute state only in that case.
                saveFMStatus();

                if (mService != null) {
                    try {
                        // A recording is stopped before the radio state and the chip are switched
                        // off.
                        if (mRecording)
                            stopRecord();

                        mService.setRadioStateOff();
                        
                        mService.fmOff();
                        DBLog.d(LOGTAG, "ButtonStop--AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,AudioSystem.FORCE_NONE)");

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Local state goes to off even when no service is connected.
                mFmIsOn = false;
                setPowerkeyStatus(false);
                if (mFavoriteListFragment.isResumed())
                    mFavoriteListFragment.updateListView();
                hideAnimationView();
            }
            Log.i(LOGTAG, "-ButtonStop");
        }
    }

    /**
     * Turns FM off and finishes the activity.
     */
    public void quitFM() {
        Log.i(LOGTAG, "+quitFM");
        isSeekking = false;
        mIsSearching = false;
        setComponentToInvisableWhenoff();
        // Saved while mFmIsOn is still true, for the same reason as in togglePower.
        saveFMStatus();
        if (mService != null) {
            try {
                if (mRecording) {
                    stopRecord();
                }

                mService.setRadioStateOff();

                mService.fmOff();
                DBLog.d(LOGTAG, "quitFM--AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,AudioSystem.FORCE_NONE)");
                // After fmOff, media audio routing is reset to no forced device.
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        mFmIsOn = false;
        setPowerkeyStatus(false);
        hideAnimationView();

        // finish runs whether or not the service calls succeeded.
        finish();
        Log.i(LOGTAG, "-quitFM");

    }

    public boolean isSupportRecording() {
        return mIsSupportRec;
    }

    private void showAnimationView() {
        if (mFMRadioFragment.isResumed())
            mFMRadioFragment.showAnimationView();
    }

    private void hideAnimationView() {
        if (mFMRadioFragment.isResumed())
            mFMRadioFragment.hideAnimationView();
    }

    protected void updateListNavigation() {
        mSpinnerAdapter.notifyDataSetChanged();
    }

    protected ActionBar getFMRadioActionBar() {
        return mActionBar;
    }

    protected int getStationPlayIndex() {
        return mStationIndex;
    }

    protected void onClickSpeaker() {
        if (mService != null)
            try {
                mService.changeFMAudioPath();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public void searchAll() {
        Log.v("JaneDoe", "menuSearchAll");
        // The menu closes one second later through DISMISS_MENU.
        dismissMenu(false);
        // With stations already saved, the clear-and-search dialog asks first and repeats the
        // steps below on OK.
        if (mFmSharePreference.getAllStation().size() > 0) {
            Log.v("JaneDoe", "size>0");
            showDialog(Constants.DIALOG_CLEAR_SEARCHALL);

        } else {
            Log.v("JaneDoe", "size=0");

            if (mService != null) {
                // With a headset, the chip starts at the bottom of the band, and a successful tune
                // takes the command lock.
                if (mHeadSet) {
                    boolean bStatus = false;
                    try {
                        bStatus = mService.tune(Constants.BASE_FRE);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (bStatus) {
                        postTimeoutHandler();
                    }
                }
                // The old favourites are cleared before the search starts.
                UpdateViewBeferSearchAll();
                try {
                    Log.v(LOGTAG, "mService.startSearchAllStation()");
                    // isSeekking is set so cancelSearch can stop the search.
                    isSeekking = true;
                    if (mService != null)
                        mService.startSearchAllStation();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a fresh search-all progress dialog, deletes and saves an empty favourites list, and
     * redraws it.
     */
    private void UpdateViewBeferSearchAll() {
        Log.v(LOGTAG, "SearchAllAction");
        removeDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
        showDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
        mFmSharePreference.removeAll();
        mFmSharePreference.saveData();
        updateListView();
    }

    public AdapterView.OnItemClickListener getItemClickListner() {
        return mOnItemClickListener;
    }

    public View.OnClickListener getClickListner() {
        return myOnClickListner;
    }

    public View.OnLongClickListener getLongClickListener() {
        return myOnLongClickListener;
    }

    public SeekBar.OnSeekBarChangeListener getSeekBarChangeListner() {
        return mSeekBarChangeListner;
    }

    public boolean isFmOn() {
        return mFmIsOn;
    }

    public AdapterView.OnItemLongClickListener getItemLongClickListner() {
        return mOnItemLongClickListener;
    }

    private void increaseFre() {
        DBLog.d(LOGTAG, "+ increaseFre()");
        // Synchronized on the activity, the same lock that the command lock methods and
        // searchProgress use.
        synchronized (this) {
            // One step is mFrequency plus the step size, for example 10750 + 10 = 10760, which is
            // then tuned. Past 10800 the value is clamped and the method returns without tuning.
            mFrequency = mFrequency + FMRadioService.mSettingsExactMultiple;
            if (mFrequency > Constants.MAX_FRE) {
                mFrequency = Constants.MAX_FRE;
                return;
            }
            tuneFrequecy(mFrequency);
        }
        DBLog.d(LOGTAG, "- increaseFre()");
    }

    private void decreaseFre() {
        DBLog.d(LOGTAG, "+ decreaseFre()");
        synchronized (this) {
            // One step down, for example 8770 - 10 = 8760, which is then tuned. Below 8750 the
            // value is clamped and the method returns without tuning.
            mFrequency = mFrequency - FMRadioService.mSettingsExactMultiple;
            if (mFrequency < Constants.BASE_FRE) {
                mFrequency = Constants.BASE_FRE;
                return;
            }
            tuneFrequecy(mFrequency);
        }
        DBLog.d(LOGTAG, "- decreaseFre()");
    }

    private void seekBarChanged() {
        DBLog.d(LOGTAG, "+ seekBarChanged()");

        // The dragged value is passed through StationInfo.formatStringFrequencyToInt before it is
        // tuned and shown.
        mFrequency = StationInfo.formatStringFrequencyToInt(String
                .valueOf(mFrequency));
        updateFrequncy(mFrequency);

        // The press flag clears so a later release without a press sends nothing.
        mPressSeekBar = false;
        findStationFromList();
        DBLog.d(LOGTAG, "- seekBarChanged()");
    }

    public boolean getFMIsSearching() {
        return mIsSearching;
    }

    /**
     * @category:record state
     */
    public boolean getFMIsRecording() {
        return mRecording;
    }

    public void setFMIsResumeActivity(boolean isResumeActivity) {
        mIsResumeActivity = isResumeActivity;
    }

    public void openFMSetting() {
        mIsResumeActivity = true;
        Intent intent = new Intent().setClass(getApplicationContext(),
                SettingsActivity.class);
        startActivityForResult(intent, Constants.DIALOG_SETTING);
    }

    DisplayMetrics mMetrics;

    public DisplayMetrics getDisplayMetrics() {
        return mMetrics;
    }

    public boolean getFMRadioIsMute() {
        // Asks the service when connected, otherwise falls back to the mute flag in the stored
        // menu status.
        boolean isMute = false;
        try {
            if (mService != null) {
                isMute = mService.isMuted();
            } else {
                FMSharePreference.MenuStatus menustatus = mFmSharePreference
                        .loadMenuStatusData();
                isMute = menustatus.getIsMute();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isMute;
    }

    /**
     * @category :speaker state as stored in the menu status preferences
     */
    public boolean isSpeakerOn() {
        DBLog.d(LOGTAG, "+ initialSpeakerStatus()");
        // Read from the stored menu status rather than from the service.
        FMSharePreference.MenuStatus menustatus = mFmSharePreference
                .loadMenuStatusData();

        DBLog.d(LOGTAG, "+ initialSpeakerStatus()----menustatus.getIsSpeakerOn() = "
                + menustatus.getIsSpeakerOn());
        return menustatus.getIsSpeakerOn();
    }

    /**
     * @category :Dialog box create
     * @param id
     *            [in]
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DBLog.d(LOGTAG, "+ onCreateDialog() id:" + id);
        Context dialogContext = new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault_Dialog);
        LayoutInflater.from(dialogContext);
        // onCreateDialog runs only when no cached dialog exists for the id, so callers call
        // removeDialog first when they need a rebuilt dialog.
        switch (id) {
        case Constants.DIALOG_FAV:
            return showAddFavDialog();
        case Constants.DIALOG_EDIT:
            return showEditPresetDialog();
        case Constants.DIALOG_WARNING:
            return showWarningDialog();
        case Constants.DIALOG_DEL:
            return showFavDelDialog();
        case Constants.DIALOG_Determine:
            return showDetermineDialog();
        case Constants.DIALOG_DEL_PRESET:
            return showDeletePresetDialog();
        case Constants.DIALOG_HEADSET_OUT:
            return showHeadsetOutDialog();
        case Constants.DIALOG_WAIT:
            return createProgressDialog(id);
        case Constants.DIALOG_SEARCH:
            return createSeachDialog(id);
        case Constants.DIALOG_SEARCHALL:
            return showSearchAllDialog();
        case Constants.DIALOG_CLEAR_SEARCHALL:
            return showClearSearchAllDialog();
        case Constants.DIALOG_PROGERSS_SEARCHALL:
            return showSearchAllProgressDialog();
        default:
            DBLog.d(LOGTAG, "- onCreateDialog()");
            return super.onCreateDialog(id);
        }
    }

    private Dialog createProgressDialog(int id) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progressdialog_info));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnKeyListener(myOnKeyListener);
        return mProgressDialog;
    }

    private Dialog createSeachDialog(int id) {
        mProgressDialog = new ProgressDialog(this);
        // The text is chosen from mSearchOrTurnOnWaitMsg when the dialog is built.
        if (mSearchOrTurnOnWaitMsg == 0)
            mProgressDialog.setMessage(getString(R.string.seach_wait));
        else
            mProgressDialog.setMessage(getString(R.string.turnon_wait));

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnKeyListener(myOnKeyListener);
        // The cancel listener stops a running seek. Because the dialog is not cancelable, back
        // does not trigger it.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSearch();
            }
        });
        mProgressDialog.setCancelable(false);
        return mProgressDialog;
    }

    private Dialog showEditPresetDialog() {
        Log.v("JaneDoe", "showEditPresetDialog");
        View textEntryViewEdit = View.inflate(FMRadioActivity.this,
                R.layout.favoritedialog, null);
        if (textEntryViewEdit == null) {
            DBLog.e(LOGTAG, "textEntryViewEdit is null, inflate() failed!");
        }
        final EditText favNameEditText = (EditText) textEntryViewEdit
                .findViewById(R.id.favname_edit);
        final EditText favFreEditText = (EditText) textEntryViewEdit
                .findViewById(R.id.frequency_edit);

        // The fields are prefilled from mCurrentStationInfo, which the long-press handler filled
        // from the pressed row.
        String stationNameString = mCurrentStationInfo.getName();
        String stationNamefre = StationInfo
                .formatDoubleFreqToStr(mCurrentStationInfo.getFrequency());
        favFreEditText.setText(stationNamefre);
        favNameEditText.setText(stationNameString);
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.ic_dialog_menu_generic);
        aBuilder.setTitle(R.string.edit);
        aBuilder.setView(textEntryViewEdit);
        aBuilder.setOnKeyListener(myOnKeyListener);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_EDIT);
                        String nameString = favNameEditText.getText()
                                .toString();
                        // The typed text goes to editStationInfo, then the star is refreshed for
                        // the current frequency.
                        String freString = favFreEditText.getText().toString();
                        editStationInfo(nameString, freString);
                        findStationFromList();
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_EDIT);
                    }
                });

        AlertDialog editFavAlertDialog = aBuilder.create();
        editFavAlertDialog.setOnCancelListener(mFavDialogCancelListener);
        return editFavAlertDialog;
    }

    private void editStationInfo(String nameString, String freString) {
        String oldNameString = mCurrentStationInfo.getName();
        double oldFrequency = mCurrentStationInfo.getFrequency();
        // The name is trimmed so a name of only spaces counts as empty.
        if (nameString != null && nameString.length() > 0) {
            nameString = nameString.trim();
        }

        boolean emptyNameFlag = false;
        boolean emptyFreFlag = false;
        emptyNameFlag = nameString.equals("");
        emptyFreFlag = freString.equals("");
        // Both fields empty opens the warning dialog, whose OK deletes the preset.
        if (emptyNameFlag && emptyFreFlag) {
            showDialog(Constants.DIALOG_WARNING);

        } else if (!emptyNameFlag && !StationInfo.isValidFileName(nameString)) {
            Toast.makeText(getApplicationContext(), R.string.wrong_station_name,
                    Toast.LENGTH_LONG).show();
        } else {
            double frequency = 0;
            // An empty frequency field falls back to 87.50 MHz with a toast.
            if (emptyFreFlag) {
                freString = Constants.DEFAULT_FRE;
                Toast.makeText(getApplicationContext(), R.string.toste_eight,
                        Toast.LENGTH_LONG).show();
            }

            // Text that does not parse leaves frequency at 0, which the range check below rejects.
            try {
                frequency = Double.valueOf(freString);
            } catch (NumberFormatException e) {
                DBLog.e(LOGTAG, "NumberFormatException");

            }
            if (frequency < 87.5 || frequency > 108.0) {
                Toast.makeText(getApplicationContext(), R.string.toste_seven,
                        Toast.LENGTH_LONG).show();
            } else {

                // An empty name gets the default name with a toast.
                if (emptyNameFlag) {
                    nameString = getString(R.string.default_name);
                    Toast.makeText(getApplicationContext(), R.string.toste_ten,
                            Toast.LENGTH_LONG).show();
                }

                // Change detection compares the text with String.valueOf of the stored double, so
                // typing 98.10 for a stored 98.1 counts as a change.
                if (!oldNameString.equals(nameString)
                        || !String.valueOf(mCurrentStationInfo.getFrequency())
                                .equals(freString)) {

                    mCurrentStationInfo.setName(nameString);
                    mCurrentStationInfo.setFrequency(StationInfo
                            .formatDoubleFrequencyToDouble(frequency));
                    // Duplicate checks skip the row being edited.
                    if (checkIfCanSaveFav(mCurrentStationInfo, mCurrentStationIndex)) {
                        mFmSharePreference.eidtFavList(mCurrentStationIndex,
                                mCurrentStationInfo);
                        mFmSharePreference.saveData();
                    }
                    // When the frequency changed, the current station and both index fields are
                    // reset.
                    if (oldFrequency != Double.valueOf(freString)) {

                        mFmSharePreference.setCurrentStation(null, -1);
                        mCurrentStationIndex = -1;
                        mStationPlayIndex = -1;

                    }
                    updateListView();
                    findStationFromList();
                }

            }
        }
    }

    private boolean addToPresetList(int addfre) {
        boolean myReturn = true;
        String freString = StationInfo.formatIntFrequencyToString(addfre);
        // An empty frequency string or one starting with a point is rejected.
        if (freString.length() == 0 || freString.startsWith(".")) {
            DBLog.e(LOGTAG, "freString.length() == 0");
            Toast.makeText(getApplicationContext(), R.string.toste_seven,
                    Toast.LENGTH_LONG).show();
            myReturn = false;
        } else {
            double fre = Double.valueOf(freString);

            if (fre > 108.0 || fre < 87.5) {
                DBLog.e(LOGTAG, "fre > 108.00 || fre < 87.50;fre = " + fre);
                Toast.makeText(getApplicationContext(), R.string.toste_seven,
                        Toast.LENGTH_LONG).show();
                myReturn = false;
            } else {
                String addNameString = String.valueOf(fre);

                // The new favourite is named after its own frequency.
                StationInfo stationInfo = new StationInfo(addNameString, fre);

                int addStationIndex = mFmSharePreference.addToFavList(stationInfo);
                if (fre == mFrequency) {
                    mStationIndex = addStationIndex;
                    mFrequency = (int) fre;
                    if (mFMRadioFragment.isResumed())
                        mFMRadioFragment.setStarChecked(true);
                }
                updateListView();
            }
        }
        return myReturn;
    }

    /**
     * @category updates play/stop buttons after the service reports a mute
     *           change
     */
    final class MuteUpdateUI implements Runnable {
        public void run() {
            // During a call the play image is shown and the stop button is disabled; otherwise
            // both follow the service's mute state.
            if (FMRadioService.isInCallOn()) {
                mFMRadioFragment.changeToPlayOrStop(true);
                mFMRadioFragment.setStopImageButtonEnable(false);
            } else if (mService != null) {
                try {
                    if (mService.isMuted()) {
                        mFMRadioFragment.changeToPlayOrStop(true);
                        mFMRadioFragment.setStopImageButtonEnable(true);
                    } else {
                        mFMRadioFragment.changeToPlayOrStop(false);
                        mFMRadioFragment.setStopImageButtonEnable(false);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    interface fmIsOnListener {
        /**
         * @description :fm turn on complete to send message
         */
        void fmTurnOnComplete();
    }

    private DialogInterface.OnCancelListener mFavDialogCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            removeDialog(Constants.DIALOG_SET);
        }
    };

    public View.OnTouchListener getTouchListener() {
        return myOnTouchListener;
    }

    private void cancelSearch() {
        if (mService != null) {
            DBLog.d(LOGTAG, "cancelSearch() in");
            try {

                // Acts only with FM on and a seek running: the service search is cancelled, the
                // flag clears and the wait dialog is removed.
                if (!mService.isFmOn()) {
                    DBLog.d(LOGTAG, "cancelSearch() FM is OFF, do nothing");
                } else {
                    DBLog.d(LOGTAG, "cancelSearch() mService.cancelSearch()" + "isSeekking=" + isSeekking);
                    if (isSeekking) {
                        mService.cancelSearch();
                        isSeekking = false;

                        mSearchOrTurnOnWaitMsg = 0;
                        removeDialog(Constants.DIALOG_SEARCH);
                        mProgressDialog = null;
                    }

                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopRecord() {
        DBLog.d(LOGTAG, "+ stopRecord()");
        // The flag clears before the service call; the service's onStopRecord callback then
        // updates the screen and menu.
        mRecording = false;
        if (mService != null) {
            try {
                mService.stopRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- stopRecord()");
    }

    public void startRecord() {
        DBLog.d(LOGTAG, "+ startRecord()");
        if (mService != null) {
            try {
                // mRecording is set only when the service reports RECOED_START_RECORD through
                // onStartRecord.
                mService.startRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- startRecord()");
    }

    private boolean checkIfCanSaveFav(StationInfo stationInfo, int... exceptIndex) {
        boolean canSave = false;
        // FMSharePreference returns -1 for a save failure, 1 for an existing name and 2 for an
        // existing frequency; anything else allows saving. Editing passes its own index so the row
        // is not compared with itself, and adding passes none.
        int flag = mFmSharePreference.checkFavStationInfo(stationInfo, exceptIndex);
        switch (flag) {
        case -1:
            Toast.makeText(getApplicationContext(), R.string.station_save_fail, Toast.LENGTH_SHORT).show();
            break;
        case 1:
            Toast.makeText(getApplicationContext(), R.string.station_name_exist, Toast.LENGTH_SHORT).show();
            break;
        case 2:
            Toast.makeText(getApplicationContext(), R.string.station_freq_exist, Toast.LENGTH_SHORT).show();
            break;
        default:
            canSave = true;
            break;
        }
        return canSave;
    }

    private class MyOnTouchListener implements View.OnTouchListener {
        /**
         * Set by touch down on the add or decrease button; a long-press step counts only while it
         * is set.
         */
        boolean isTrunFre = false;

        /**
         * Set by touch down on the previous or next button; continuous seeking starts only while
         * it is set.
         */
        boolean isLongSearch = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            // After a long click on the add or decrease button, each move event steps the
            // frequency.
            if (id == R.id.ImageButtonAdd) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTrunFre = true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    onLongPressfre(true);
                }
            } else if (id == R.id.ImageButtonDecrease) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTrunFre = true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    onLongPressfre(false);
                }
            } else if (id == R.id.ImageButtonPre) {
                // After a long click on previous, a move event queues SEARCH_CONTINUOUS when no
                // seek is running; removeMessages keeps at most one queued.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isLongSearch = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mIsLongClickPre && isLongSearch) {
                        if (!isSeekking) {
                            mHandler.removeMessages(SEARCH_CONTINUOUS);
                            mHandler.sendEmptyMessage(SEARCH_CONTINUOUS);
                        }
                    }
                }
            } else if (id == R.id.ImageButtonNext) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isLongSearch = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mIsLongClickNext && isLongSearch) {
                        if (!isSeekking) {
                            mHandler.removeMessages(SEARCH_CONTINUOUS);
                            mHandler.sendEmptyMessage(SEARCH_CONTINUOUS);
                        }
                    }
                }
            }

            // Releasing a long-press step sends one MSG_TRUNFRE to tune the final value. clickTime
            // is refreshed so the click that follows the release falls inside the 500 ms debounce
            // and does not add a step.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mIsLongClickUp && isTrunFre) {
                    Message msg = new Message();
                    msg.what = Constants.MSG_TRUNFRE;
                    mProgressHandler.sendMessage(msg);
                    clickTime = System.currentTimeMillis();
                }
                isTrunFre = false;
                mIsLongClickUp = false;
                // The long-search flags are cleared on release only on isIron builds; on other
                // builds they stay set.
                if (FMConfig.isIron()) {
                    isLongSearch = false;
                    mIsLongClickNext = false;
                    mIsLongClickPre = false;
                }

            }
            // Returning false lets the view go on with its own click and long-click handling.
            return false;
        }

        private void onLongPressfre(boolean isAdd) {
            // Each move event steps by the current step size within the band, so 9800 with step 10
            // reaches 9850 after five moves. The display and seek bar follow, then the thread
            // sleeps 100 ms.
            if (mIsLongClickUp && isTrunFre) {
                if (isAdd) {
                    mFrequency += FMRadioService.mSettingsExactMultiple;
                    if (mFrequency > Constants.MAX_FRE)
                        mFrequency = Constants.MAX_FRE;
                } else {
                    mFrequency = mFrequency - FMRadioService.mSettingsExactMultiple;
                    if (mFrequency < Constants.BASE_FRE)
                        mFrequency = Constants.BASE_FRE;
                }
                setFreNum(mFrequency);
                updateSeekBar();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MyOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            int id = v.getId();

            // Only flags are set here; returning false means the normal click still runs when the
            // finger lifts.
            if (id == R.id.ImageButtonAdd)
                mIsLongClickUp = true;
            else if (id == R.id.ImageButtonDecrease)
                mIsLongClickUp = true;
            else if (id == R.id.ImageButtonNext)
                mIsLongClickNext = true;
            else if (id == R.id.ImageButtonPre)
                mIsLongClickPre = true;
            return false;
        }
    }

    private void searchProgress() {
        DBLog.d(LOGTAG, "+ updateSearchProgress()" + "isSeekking=" + isSeekking);
        // On non-isIron seeks: while seeking with no tracked dialog, the search wait dialog is
        // shown with the search text. Otherwise an END_PROGRESS_DLG message removes it.
        boolean searchActive = isSeekking;
        if (searchActive) {
            synchronized (this) {
                if (mProgressDialog == null) {
                    DBLog.d(LOGTAG, "+ updateSearchProgress() mProgressDialog");
                    Message msg = new Message();
                    mSearchOrTurnOnWaitMsg = 0;
                    msg.what = Constants.DIALOG_SEARCH;
                    mProgressHandler.sendMessage(msg);
                    showDialog(Constants.DIALOG_SEARCH);

                } else {
                    DBLog.d(LOGTAG, "+ updateSearchProgress() END_PROGRESS_DLG");

                    Message msg = new Message();
                    msg.what = Constants.END_PROGRESS_DLG;
                    mProgressHandler.sendMessage(msg);
                }
            }
        } else {
            DBLog.d(LOGTAG, "+ updateSearchProgress() END_PROGRESS_DLG");

            Message msg = new Message();
            msg.what = Constants.END_PROGRESS_DLG;
            mProgressHandler.sendMessage(msg);
        }
        DBLog.d(LOGTAG, "- updateSearchProgress()");
    }

    public AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            DBLog.d(LOGTAG, "+ onItemLongClick()");

            RelativeLayout relativeLayout = (RelativeLayout) view;
            TextView stationNameTextView = (TextView) relativeLayout.findViewById(R.id.fav_name);
            TextView frequencyTextView = (TextView) relativeLayout.findViewById(R.id.fav_frequency);
            // The pressed row is copied into mCurrentStationInfo for the context menu; an empty
            // frequency is stored as 0.
            String fre = frequencyTextView.getText().toString();
            if (!fre.equals("")) {
                fre = fre.substring(0, fre.indexOf("M"));
                mCurrentStationInfo.setFrequency(Double.valueOf(fre));
            } else {
                mCurrentStationInfo.setFrequency(0);
            }


            String stationNameString = stationNameTextView.getText().toString();
            mCurrentStationInfo.setName(stationNameString);
            mCurrentStationIndex = (int) id;
            // The context menu opens only on the radio page and when no seek is running.
            if (mFMRadioFragment.isResumed() && !mIsSearching)
                mFMRadioFragment.getPresetList().showContextMenu();
            DBLog.d(LOGTAG, "- onItemLongClick()");
            // Returning true consumes the long press, so no item click follows.
            return true;

        }
    };

    private void sharePresetList() {
        // Debounced at 500 ms. With a headset and a service, the tuned frequency is in kHz, so
        // 98100 / 1000 gives "98.10 MHZ". Otherwise mFrequency / 100 is used, so 9810 gives the
        // same text.
        if (System.currentTimeMillis() - clickTime < 500) {
            return;
        }
        clickTime = System.currentTimeMillis();

        Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_EMAIL, "");

        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_stationinfo));

        String fre = "87.5" + " MHZ";
        if (mHeadSet && mService != null) {
            try {
                BigDecimal frequency = new BigDecimal(String.valueOf(mService
                        .getTunedFrequency()));
                fre = frequency.divide(new BigDecimal("1000"), 2,
                        BigDecimal.ROUND_HALF_UP) + " MHZ";
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            BigDecimal frequency = new BigDecimal(String.valueOf(mFrequency));
            fre = frequency.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP) + " MHZ";
        }

        // A custom message from the ShareMassge preference has every [cf], ignoring case, replaced
        // with the frequency; with none set, the default text has the frequency appended.
        String shareMsg = mSharedPreferences.getString("ShareMassge", "");
        if (shareMsg.equals("")) {
            shareMsg = getString(R.string.share_info);
            shareMsg += fre;
        } else {
            // "[cf]" in the custom message stands for the current frequency
            Pattern pattern = Pattern.compile("\\[cf\\]", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(shareMsg);
            shareMsg = matcher.replaceAll(fre);
        }
        DBLog.e(LOGTAG, "shareMsg :" + shareMsg);

        it.putExtra(Intent.EXTRA_TEXT, shareMsg);
        it.setType("text/plain");
        String shareDialogTitleString = getString(R.string.share);

        // Starting the chooser for a result with DIALOG_SHARE lets mDisableFmWhenFmIsOn close it
        // if FM turns off.
        mIsResumeActivity = true;
        startActivityForResult(Intent.createChooser(it, shareDialogTitleString),
                Constants.DIALOG_SHARE);
    }


    private void updateSearchProgressDialog(int totalChannels) {
        // Progress text is written only while the search-all dialog exists and is showing.
        if (mProgressSearchDialog == null || !mProgressSearchDialog.isShowing()) {
            return;
        }
        CharSequence levelText = getString(R.string.searchall_scan_channels, totalChannels);
        mProgressSearchDialog.setMessage(levelText);
    }

    public StationInfo getCurrentStationInfo() {
        return mCurrentStationInfo;
    }

    /**
     * @category :sets up the action bar list navigation
     */
    private void initialActionBar() {
        DBLog.d(LOGTAG, "+ initialActionBar()");
        mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setHomeButtonEnabled(false);

        DBLog.d(LOGTAG, "DisplayMetrics.DENSITY_HIGH");
        if (mOnNavigationListener == null) {
            DBLog.d(LOGTAG, "mOnNavigationListener is null and new one");
            mOnNavigationListener = new MyOnNavigationListener();
        }
        // Tabs are removed because the page is chosen through list navigation.
        if (mActionBar.getTabCount() != 0)
            mActionBar.removeAllTabs();

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // The navigation entries come from R.array.action_list, and MyOnNavigationListener swaps
        // pages when one is picked.
        mSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.action_list, R.layout.actionbar_list);
        mActionBar.setListNavigationCallbacks(mSpinnerAdapter,
                mOnNavigationListener);
        mItemPosition = 0;
        DBLog.d(LOGTAG, "- initialActionBar()");
    }

    protected SpinnerAdapter getSpinnerAdapter() {
        return mSpinnerAdapter;
    }

    public boolean getFmIsOn() {
        DBLog.e(LOGTAG, "mFmIsON = " + mFmIsOn);
        return mFmIsOn;
    }

    private void setComponentToVisableWhenon() {
        DBLog.d(LOGTAG, "+ showFMOnScreen()");
        if (mFMRadioFragment.isAdded())
            mFMRadioFragment.setComponentToVisableWhenon();
        DBLog.d(LOGTAG, "- showFMOnScreen()");
    }

    private void setComponentToInvisableWhenoff() {
        DBLog.d(LOGTAG, "+ showFMOffScreen()");
        if (mFMRadioFragment.isResumed())
            mFMRadioFragment.setComponentToInvisableWhenoff();

        DBLog.d(LOGTAG, "- showFMOffScreen()");
    }

    /**
     * Switches the tuning step between 50 kHz and 100 kHz.
     */
    public static void fmmExactMultipleControl(boolean isEM) {
        DBLog.d(LOGTAG, "+ fmmExactMultipleControl()");
        if (mService != null) {
            try {
                // With FM off only the step size is stored; it is applied at the next tune.
                if (!mService.isFmOn()) {
                    if (isEM)
                        FMRadioService.mSettingsExactMultiple = 5;
                    else
                        FMRadioService.mSettingsExactMultiple = 10;
                    return;
                }
                boolean bStatus = false;
                // With FM on the chip is reconfigured for the chosen step and retuned to the
                // shared frequency; initFre is then set for mDisableFmWhenFmIsOn.
                if (isEM) {
                    FMRadioService.mSettingsExactMultiple = 5;
                    bStatus = mService.fmReconfigure(false, true);
                } else {
                    FMRadioService.mSettingsExactMultiple = 10;
                    bStatus = mService.fmReconfigure(true, true);
                }
                if (!bStatus) {
                    DBLog.e(LOGTAG, " mService.fmReconfigure failed");
                }
                if (FMConfig.isIronMax()) {

                    // On isIronMax builds the retune is delayed 100 ms through a new Handler,
                    // which needs a Looper on the calling thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mService.tune(FMRadioService.mCurrentFre);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                } else {
                    mService.tune(FMRadioService.mCurrentFre);
                }
                initFre = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- fmmExactMultipleControl()");
    }

    /**
     * @category :enables or disables automatic alternate-frequency switching
     */
    public static void fmAutoAFSwitch(boolean isAF) {
        DBLog.d(LOGTAG, "+ fmAutoAFSwitch()");
        if (mService != null) {
            try {
                // Only a false result from the service is logged; nothing else changes.
                if (!mService.enableAutoAF(isAF)) {
                    Log.e(LOGTAG, " mService.enableAutoAF failed");
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        DBLog.d(LOGTAG, "- fmAutoAFSwitch()");
    }

    /**
     * @category :turns RDS station info on or off
     */
    public static void fmStationInfoControl(boolean isStationInfo) {
        DBLog.d(LOGTAG, "+ fmStationInfoControl()");
        if (mService != null) {
            try {
                mService.setIsRDS(isStationInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- fmStationInfoControl()");
    }

    /**
     * @category :enables stereo unless the speaker path is forced to mono
     */
    public static void fmStereoControl(boolean isStereo) {
        DBLog.d(LOGTAG, "+ fmStereoControl()");
        // On isIron builds nothing is sent while the speaker path is in mono.
        if (FMConfig.isIron()) {
            if (FMRadioService.mIsFMSpeakerMono) {
                DBLog.i(LOGTAG, "+ fmStereoControl() return, still in MONO");
                return;
            }
        }
        if (mService != null) {
            try {
                mService.enableStereo(isStereo);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- fmStereoControl()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DBLog.d(LOGTAG, "+ onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Favourites are written out before the fragments are rebuilt.
        mFmSharePreference.saveData();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // On the radio page, detaching and attaching rebuilds its views for the new configuration.
        // executePendingTransactions runs this at once so initRadioScreen below works on the new
        // views.
        if (mItemPosition == 0 || mTabPosition == 0) {
            DBLog.d(LOGTAG, "transaction mFMRadioFragement");

            transaction.detach(mFMRadioFragment);
            transaction.attach(mFMRadioFragment);

            transaction.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        } else {
            // On other pages the saved navigation index is selected again.
            mActionBar.setSelectedNavigationItem(mItemPosition);
        }
        DBLog.d(LOGTAG, "transaction end");
        initRadioScreen();

        DBLog.d(LOGTAG, "- onConfigurationChanged");
    }

    /**
     * @category :service connections per bound context
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    /**
     * Static service handle set by ServiceBinder for other callers; this activity itself uses
     * mService.
     */
    public static IFMRadioService sService = null;

    /**
     * Wraps a caller's ServiceConnection so the static handle is set before the caller is told
     * about the connection.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        /**
         * sService is the static handle for other callers; this activity's own reference is
         * mService, set by mServiceConnection.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IFMRadioService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the wrapped callback has run.
            sService = null;
        }
    }

    /**
     * @category creates the shared listeners and prepares the station data
     */
    private void initComponent() {
        DBLog.d(LOGTAG, "+ initComponent()");

        // Each listener is created only once and then reused.
        if (myOnClickListner == null) {

            myOnClickListner = new MyClickListner();
        }

        if (myOnLongClickListener == null) {

            myOnLongClickListener = new MyOnLongClickListener();
        }

        if (myOnTouchListener == null) {

            myOnTouchListener = new MyOnTouchListener();
        }

        if (myOnKeyListener == null) {

            myOnKeyListener = new MyOnKeyListener();
        }
        // The fragment initializes its views only when resumed, and the off screen is shown if FM
        // is off.
        if (mFMRadioFragment.isResumed())
            mFMRadioFragment.initComponent();
        if (!mFmIsOn)
            setComponentToInvisableWhenoff();

        DBLog.d(LOGTAG, "- initComponent()");

        initModelData();
    }

    private boolean initModelData() {
        DBLog.d(LOGTAG, "+ initModelData()");
        mFmSharePreference = new FMSharePreference(getApplicationContext());
        if (mFmSharePreference == null) {

            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
            return false;
        } else {
            // A default station of 87.5 MHz is made only when none exists yet, so a later call
            // keeps the current one.
            if (mCurrentStationInfo == null)
                mCurrentStationInfo = new StationInfo("name", 87.5);
            if (mCurrentStationInfo == null) {
                DBLog.e(LOGTAG, "mCurrentStationInfo is null, new failed!");
                return false;
            }

        }
        DBLog.d(LOGTAG, "- initModelData()");
        return true;
    }

    protected void initRadioScreen() {

        DBLog.i(LOGTAG, "+ updateRadioScreen()");
        if (mService != null) {
            DBLog.d(LOGTAG, "+ onResume() mService is not NULL ");
            try {
                // FM on: mFrequency takes the shared frequency, and the power key, speaker, play
                // or stop state, recording look, star, buttons, RDS, number and seek bar are all
                // redrawn from it.
                if (mService.isFmOn()) {
                    mFrequency = FMRadioService.mCurrentFre;
                    DBLog.d(LOGTAG,
                            "initRadioScreen  FMRadioService.mCurrentFre "
                                    + FMRadioService.mCurrentFre);
                    
                    setPowerkeyStatus(true);
                    mFMRadioFragment.setSpeakerOnOrOff(isSpeakerOn());

                    DBLog.d(LOGTAG, "mService.isMuted() = "
                            + mService.isMuted());
                    mFMRadioFragment.changeToPlayOrStop(mService.isMuted());
                    if (mRecording && mIsSupportRec) {
                        mFMRadioFragment.setRecording(true);
                        mFMRadioFragment.displayWhenRecording(mRecording);
                    }

                    findStationFromList();
                    setFineTuningButton();
                    setRDS();
                    setFreNum(mFrequency);
                    updateSeekBar();
                    // initFre is cleared here when a headset is present, so the reset in
                    // mDisableFmWhenFmIsOn does not happen.
                    if (initFre && mHeadSet) {
                        initFre = false;
                    }
                    // The stop button is disabled during a call.
                    mFMRadioFragment.setStopImageButtonEnable(!FMRadioService.isInCallOn());
                } else {
                    // FM off: all search dialogs are removed and the local flag follows the chip.
                    removeDialog(Constants.DIALOG_SEARCH);
                    removeDialog(Constants.DIALOG_CLEAR_SEARCHALL);
                    removeDialog(Constants.DIALOG_SEARCHALL);
                    removeDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
                    mFmIsOn = false;
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The power key is set again from the chip's state after either branch.
            refreshPowerkeyStatus();

        } else {
            DBLog.d(LOGTAG, "onResume() mService is NULL ");
        }

        DBLog.i(LOGTAG, "- updateRadioScreen()");

    }

    protected void refreshPowerkeyStatus() {
        DBLog.d("JaneDoe", "+ onResumeInitData()");
        if (mService != null) {
            try {
                if (mService.isFmOn()) {
                    setPowerkeyStatus(true);
                } else {
                    setPowerkeyStatus(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void setListView() {
        Log.v(LOGTAG, "setListView");
        // SimpleAdapter binds each station map's name and frequency fields to the row's name and
        // frequency views.
        mFMRadioFragment.setAdaper(new SimpleAdapter(this, mFmSharePreference.getAllStation(),
                R.layout.favoritelist_sharp, new String[] { Constants.STATION_NAME, Constants.STATION_FRE },
                new int[] { R.id.fav_name, R.id.fav_frequency }));
    }

    protected void updateListView() {
        DBLog.e(LOGTAG, "updateListView");
        // The favourites page and the service save through their own FMSharePreference.
        mFmSharePreference.loadData();
        setListView();
    }

    private Dialog showClearSearchAllDialog() {
        View textEntryViewDel = View.inflate(FMRadioActivity.this,
                R.layout.dialog_headset_out, null);
        if (textEntryViewDel == null) {
            DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
        }
        TextView textViewDel = (TextView) textEntryViewDel
                .findViewById(R.id.fresize_view);

        textViewDel.setText(R.string.searchall_clear_message);

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.alert_dialog_icon);
        aBuilder.setTitle(R.string.searchall_title);
        aBuilder.setView(textEntryViewDel);
        aBuilder.setOnKeyListener(myOnKeyListener);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    // OK tunes to the bottom of the band with a headset (taking the command lock
                    // on success), clears the list and starts the search in the service.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_CLEAR_SEARCHALL);
                        if (mHeadSet) {
                            boolean bStatus = false;
                            try {
                                mPreviousFre = 8740;
                                if (mService != null) {
                                    bStatus = mService.tune(Constants.BASE_FRE);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            if (bStatus) {
                                postTimeoutHandler();
                            }
                        }
                        UpdateViewBeferSearchAll();
                        try {
                            if (mService != null)
                                mService.startSearchAllStation();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_CLEAR_SEARCHALL);
                    }
                });
        return aBuilder.create();
    }

    private Dialog showSearchAllDialog() {
        View textEntryViewDel = View.inflate(FMRadioActivity.this,
                R.layout.dialog_headset_out, null);
        if (textEntryViewDel == null) {
            DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
        }
        TextView textViewDel = (TextView) textEntryViewDel
                .findViewById(R.id.fresize_view);
        textViewDel.setText(R.string.searchall_message);
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.ic_dialog_menu_generic);
        aBuilder.setTitle(R.string.searchall_title);
        aBuilder.setView(textEntryViewDel);
        aBuilder.setOnKeyListener(myOnKeyListener);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // OK re-checks the headset and the chip before starting, since the prompt
                        // may have waited a while; otherwise the dialog just closes.
                        if (audioManager == null)
                            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        try {
                            if (audioManager.isWiredHeadsetOn() && mService.isFmOn())
                            {
                                removeDialog(Constants.DIALOG_SEARCHALL);
                                UpdateViewBeferSearchAll();
                                try {
                                    mService.startSearchAllStation();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                                removeDialog(Constants.DIALOG_SEARCHALL);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_SEARCHALL);
                    }
                });
        return aBuilder.create();
    }

    private Dialog showSearchAllProgressDialog() {
        DBLog.d(LOGTAG, "+ showSearchAllProgressDialog()");
        // The count starts at 0 and is updated by updateSearchProgressDialog as reports arrive.
        CharSequence levelText = getString(R.string.searchall_scan_channels, 0);
        mProgressSearchDialog = new ProgressDialog(this);
        mProgressSearchDialog.setTitle(getResources().getString(
                R.string.searchall_title));
        mProgressSearchDialog.setMessage(levelText);
        mProgressSearchDialog.setIndeterminate(true);
        mProgressSearchDialog.setOnKeyListener(myOnKeyListener);
        // The cancel button removes the dialog and asks the service to stop the search; the dialog
        // cannot be cancelled with back.
        mProgressSearchDialog.setButton(
                getResources().getString(R.string.alert_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_PROGERSS_SEARCHALL);
                        if (mService != null) {
                            try {

                                DBLog.e(LOGTAG, "showSearchAllProgressDialog press cancel");
                                mService.stopSearchAllStation();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        mProgressSearchDialog.setCancelable(false);
        return mProgressSearchDialog;
    }

    private Dialog showDeletePresetDialog() {
        View textEntryViewDel = View.inflate(this, R.layout.dialog_deletestar, null);
        if (textEntryViewDel == null) {
            DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
        }
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.alert_dialog_icon);
        aBuilder.setTitle(R.string.delete);
        aBuilder.setView(textEntryViewDel);
        aBuilder.setOnKeyListener(myOnKeyListener);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes the long-pressed preset and clears the star when its name
                        // matches the current station's name.
                        mFmSharePreference.removeOne(mCurrentStationIndex);
                        mFmSharePreference.saveData();
                        if (mCurrentStationInfo.getName().equals(mStationName)) {
                            disableStarButton();
                        }
                        updateListView();
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        return aBuilder.create();
    }

    private Dialog showHeadsetOutDialog() {
        View textEntryViewHeadsetOut = View.inflate(this,
                R.layout.dialog_headset_out, null);
        if (textEntryViewHeadsetOut == null) {
            DBLog.e(LOGTAG, "textEntryViewHeadsetOut is null, inflate() failed!");
        }
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.alert_dialog_icon);
        aBuilder.setTitle(R.string.alert_dialog_headset_out);
        aBuilder.setView(textEntryViewHeadsetOut);
        aBuilder.setOnKeyListener(myOnKeyListener);
        // OK removes the dialog so the next showDialog builds a fresh one.
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(Constants.DIALOG_HEADSET_OUT);
                    }
                });
        return aBuilder.create();
    }

    /**
     * @category :confirms removing the current station from the favorites
     */
    private Dialog showFavDelDialog() {
        View textEntryViewDel = View.inflate(this, R.layout.dialog_deletestar, null);
        if (textEntryViewDel == null) {
            DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
        }

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.alert_dialog_icon);
        aBuilder.setTitle(R.string.delete);
        aBuilder.setView(textEntryViewDel);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The playing favourite is removed before disableStarButton, which resets
                        // mStationIndex to -1.
                        mFmSharePreference.removeOne(mStationIndex);

                        disableStarButton();

                        mFmSharePreference.saveData();
                        if(mFMRadioFragment.isResumed())
                            mFMRadioFragment.setStarChecked(false);
                        // On isIron builds the list is redrawn right after the removal.
                        if(FMConfig.isIron())
                            updateListView();
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_delete_station, Toast.LENGTH_LONG).show();
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        return aBuilder.create();
    }

    /**
     * @category :asks to turn FM on at the preset tapped while FM is off
     */
    private Dialog showDetermineDialog() {
        View textEntryViewDetermine = View.inflate(this, R.layout.dialog_determine, null);
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.alert_dialog_icon);
        aBuilder.setTitle(R.string.determine);
        aBuilder.setView(textEntryViewDetermine);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // mFmOnComplete tunes mCurrentFre once the chip is on.
                        mStationIndex = mCurrentStationIndex;
                        // Math.round turns 98.1 * 100, which as a double is just under 9810, into
                        // 9810.
                        mFrequency = (int) Math.round(mCurrentStationInfo.getFrequency() * Constants.HUNDRED);
                        FMRadioService.mCurrentFre = mFrequency;
                        togglePower();
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        return aBuilder.create();
    }

    private Dialog showWarningDialog() {
        View textEntryViewDel = View.inflate(FMRadioActivity.this,
                R.layout.dialog_del_warning, null);
        if (textEntryViewDel == null) {
            DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
        }

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.alert_dialog_icon);
        aBuilder.setTitle(R.string.warning);
        aBuilder.setView(textEntryViewDel);
        aBuilder.setOnKeyListener(myOnKeyListener);
        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closes the edit dialog that opened this warning.
                        removeDialog(Constants.DIALOG_EDIT);

                        mFmSharePreference.removeOne(mCurrentStationIndex);
                        mFmSharePreference.saveData();
                        // Keeps mStationIndex aligned after the removal. Deleting the playing
                        // entry clears it, and deleting an earlier entry shifts it down by one;
                        // for example, removing 1 while 3 plays leaves 2.
                        if (mCurrentStationIndex == mStationIndex) {
                            mStationIndex = -1;
                            mFmSharePreference.setCurrentStation(null, -1);
                        } else if (mCurrentStationIndex < mStationIndex) {
                            mStationIndex--;
                        }
                        updateListView();

                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        return aBuilder.create();
    }

    private Dialog showAddFavDialog() {
        View textEntryViewTwo = View.inflate(this, R.layout.favoritedialog, null);
        if (textEntryViewTwo == null) {
            DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
        }
        final EditText freEditText = (EditText) textEntryViewTwo
                .findViewById(R.id.frequency_edit);
        final EditText nameEditText = (EditText) textEntryViewTwo
                .findViewById(R.id.favname_edit);

        // mfilter limits typing around the decimal point, and the length filter caps the text at
        // five characters.
        freEditText
                .setFilters(new InputFilter[] {
                        mfilter,
                        new InputFilter.LengthFilter(
                                Constants.MAX_STATION_FREQUENCY_LENGTH) });
        // The frequency field starts with the current frequency.
        freEditText.setText(getCurrentStringFre());

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(FMRadioActivity.this);
        aBuilder.setIcon(R.drawable.ic_dialog_menu_generic);
        aBuilder.setTitle(R.string.add_favorite_title);
        aBuilder.setView(textEntryViewTwo);

        aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String addNameString = nameEditText.getText().toString();
                        String freString = freEditText.getText().toString();

                        if (addNameString != null && addNameString.length() > 0) {
                            addNameString = addNameString.trim();
                        }

                        boolean emptyNameFlag = false;
                        boolean emptyFreFlag = false;
                        emptyNameFlag = addNameString.equals("");
                        emptyFreFlag = freString.equals("");
                        // Both fields empty clears the star and saves nothing.
                        if (emptyNameFlag && emptyFreFlag) {
                            if (mFMRadioFragment.isResumed())
                                mFMRadioFragment.setStarChecked(false);
                        } else if (emptyFreFlag) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.toste_one, Toast.LENGTH_SHORT).show();
                        } else {
                            // A frequency starting with a point is rejected like an out-of-band
                            // value.
                            if (freString.length() == 0 || freString.startsWith(".")) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.toste_seven, Toast.LENGTH_LONG).show();
                            } else {
                                double fre = Double.valueOf(freString);

                                if (fre > 108.0 || fre < 87.5) {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.toste_seven, Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // An empty name gets a default name with a toast, and a name
                                    // that StationInfo.isValidFileName rejects is replaced with
                                    // the same default.
                                    if (emptyNameFlag) {
                                        addNameString = getString(R.string.new_channel);
                                        Toast.makeText(getApplicationContext(),
                                                R.string.toast_not_set_name,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    if (!StationInfo.isValidFileName(addNameString)) {
                                        Toast.makeText(getApplicationContext(),
                                                R.string.toaset_invalid_name,
                                                Toast.LENGTH_LONG).show();
                                        addNameString = getString(R.string.new_channel);
                                    }

                                    // The MHz value is scaled by 100 and truncated before
                                    // formatting; the StationInfo receives fre / 100, and fre
                                    // itself is compared with mFrequency below.
                                    fre = StationInfo.formatStringFrequencyToDouble(String.valueOf((int) (fre * Constants.HUNDRED)));
                                    StationInfo stationInfo = new StationInfo(addNameString, fre / 100);

                                    if (checkIfCanSaveFav(stationInfo)) {
                                        int addStationIndex = mFmSharePreference.addToFavList(stationInfo);
                                        mFmSharePreference.saveData();
                                        // When the saved favourite is the playing frequency, it
                                        // becomes the playing index and the star turns on with its
                                        // name.
                                        if (fre == mFrequency) {
                                            mStationIndex = addStationIndex;
                                            mFrequency = (int) fre;
                                            enableStarButton(addNameString);

                                        }
                                    }
                                }
                            }
                            if (FMConfig.isIron()) {
                                updateListView();
                            }
                        }
                    }
                });
        aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mFMRadioFragment.isResumed())
                            mFMRadioFragment.setStarChecked(false);
                        removeDialog(Constants.DIALOG_FAV);

                        if (FMConfig.isIron()) {
                            updateListView();
                        }
                    }
                });

        AlertDialog favAlertDialog = aBuilder.create();
        // The soft keyboard is requested for the name field 500 ms after the dialog is built; a
        // NullPointerException on the way is ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(nameEditText, 0);
                } catch (NullPointerException e) {
                }

            }
        }, 500);
        return favAlertDialog;
    }

    // Limits what can be typed into the frequency field around the decimal point.
    // mfilter rules. When start == end the change is a deletion, and returning
    // null accepts it. When the current text is a whole number without ".0", new
    // input is accepted anywhere. Otherwise, characters typed after the decimal
    // point are dropped. For example, "98." accepts "1" and becomes "98.1", but a
    // further digit at the end is refused. Text that fails to parse counts as 0,
    // so an empty field accepts anything.
    InputFilter mfilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            float newStationFreq = 0F;
            try {
                newStationFreq = Float.parseFloat(dest.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            float tempStaionFreq = newStationFreq;
            int newStation = (int) newStationFreq;
            if (start == end)
                return null;
            else if ((tempStaionFreq - newStation == 0)
                    && (!dest.toString().contains(".0")))
                return dest.subSequence(dstart, dend) + source.toString();
            else {
                int dotIndex = dest.toString().indexOf(".");

                if (dstart > dotIndex)
                    return dest.subSequence(dstart, dend);
                else
                    return dest.subSequence(dstart, dend) + source.toString();
            }
        }
    };

    class MyOnKeyListener implements DialogInterface.OnKeyListener {
        /**
         * Volume keys are forwarded to the activity's dispatch and then left to the dialog; menu
         * and search keys are consumed so they do nothing while a dialog is open.
         */
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                dispatchKeyEvent(event);
                return false;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:

                return true;
            default:
                return false;
            }
        }
    }

    int mStationPlayIndex;

    class MyClickListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DBLog.d(LOGTAG, "+ onClick()");
            int id = v.getId();
            // The record button stops a running recording; otherwise it mutes the radio unless a
            // call is active.
            if (id == R.id.ImageButtonRecord) {
                DBLog.i(LOGTAG, "ImageButtonRecord");

                if (mRecording) {
                    stopRecord();
                    return;
                } else {
                    if (mService != null) {
                        if (FMRadioService.isInCallOn()) {
                            DBLog.d(LOGTAG, ">>>>>>mute button: in CALL, no changes"
                                    + " mIsMute: " + mIsMute);
                            return;
                        }
                        try {
                            mService.mute();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        mIsMute = true;
                        mFMRadioFragment.changeToPlayOrStop(mIsMute);
                    }
                }

            } else if (id == R.id.ImageButtonStop) {
                DBLog.i(LOGTAG, "ImageButtonStop");
                if (mService != null) {
                    if (FMRadioService.isInCallOn()) {
                        DBLog.d(LOGTAG, ">>>>>>mute button: in CALL, no changes"
                                + " mIsMute: " + mIsMute);
                        return;
                    }
                    try {
                        mService.unMute();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mIsMute = false;
                    mFMRadioFragment.changeToPlayOrStop(mIsMute);
                }
            } else if (id == R.id.CheckboxStar) {
                // The star is set back to its earlier state here, and the add or delete dialog
                // that opens decides the final state.
                if (mFMRadioFragment.isResumed()) {
                    Log.d("logT", "mFMRadioFragment.getStarChecked()=" + mFMRadioFragment.getStarChecked());
                    if (mFMRadioFragment.getStarChecked()) {

                        removeDialog(Constants.DIALOG_FAV);
                        mFMRadioFragment.setStarChecked(false);
                        showDialog(Constants.DIALOG_FAV);
                    } else {
                        mFMRadioFragment.setStarChecked(true);
                        showDialog(Constants.DIALOG_DEL);
                    }
                }
            } else if (id == R.id.ImageButtonAdd) {
                // Step buttons are blocked during an isIron seek and debounced at 500 ms; the step
                // itself runs through mProgressHandler.
                if (FMConfig.isIron() && mIsSearching) {
                    DBLog.e(LOGTAG, "R.id.ImageButtonAdd mIsSearching = ture ");
                    return;
                }

                if ((System.currentTimeMillis() - clickTime < 500)) {
                    return;
                }
                clickTime = System.currentTimeMillis();

                Message msg = new Message();
                msg.what = Constants.MSG_INCREASEFRE;
                mProgressHandler.sendMessage(msg);
            } else if (id == R.id.ImageButtonDecrease) {
                if (FMConfig.isIron() && mIsSearching) {
                    DBLog.e(LOGTAG, "R.id.ImageButtonDecrease mIsSearching = ture ");
                    return;
                }
                if ((System.currentTimeMillis() - clickTime < 500)) {
                    return;
                }
                clickTime = System.currentTimeMillis();

                Message msg = new Message();
                msg.what = Constants.MSG_DECREASEFRE;
                mProgressHandler.sendMessage(msg);
            } else if (id == R.id.ImageButtonPre) {

                // Starts a downward seek unless one is running. If it starts, isIron builds show
                // the animation and others the wait dialog; if it does not, the service search is
                // cancelled.
                if (FMConfig.isIron() && mIsSearching) {
                    DBLog.e(LOGTAG, "R.id.ImageButtonPre mIsSearching = ture ");
                    return;
                }
                if (mService != null) {
                    try {
                        if (!isSeekking) {
                            boolean bSeekState = mService.seek(false);
                            DBLog.d(LOGTAG, "R.id.ImageButtonPre bSeekState = " + bSeekState);
                            if (bSeekState) {
                                mIsSearching = true;
                                isSeekking = true;
                                if (FMConfig.isIron())
                                    showAnimationView();
                                else
                                    searchProgress();
                            } else {
                                mIsSearching = false;
                                mService.cancelSearch();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (id == R.id.ImageButtonNext) {
                // Same as previous but seeks upward.
                if (FMConfig.isIron() && mIsSearching) {
                    DBLog.e(LOGTAG, "R.id.ImageButtonNext mIsSearching = ture ");
                    return;
                }

                if (mService != null) {
                    try {
                        if (!isSeekking) {
                            boolean bSeekState = mService.seek(true);
                            DBLog.d(LOGTAG, "R.id.ImageButtonNext bSeekState = " + bSeekState);
                            if (bSeekState) {
                                mIsSearching = true;
                                isSeekking = true;
                                if (FMConfig.isIron())
                                    showAnimationView();
                                else
                                    searchProgress();
                            } else {
                                mIsSearching = false;
                                mService.cancelSearch();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (id == R.id.menuSetting) {
                // These menu ids only mark that a child activity is being opened.
                mIsResumeActivity = true;
            } else if (id == R.id.menuDeletelist) {
                mIsResumeActivity = true;
            }

            else if (id == R.id.menuSearchAll) {
                searchAll();
            } else if (id == R.id.menuRecordFile) {
                Log.v("JaneDoe", "menuRecordFile");
                // Recording files need mounted external storage; otherwise a toast is shown and
                // nothing else happens.
                if (!Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(getApplicationContext(),
                            R.string.no_sd, Toast.LENGTH_SHORT).show();
                    DBLog.e(LOGTAG, "don't sd card");
                    return;
                }
                dismissMenu(true);
                mIsResumeActivity = true;
            } else if (id == R.id.menuManagePreset) {
            } else if (id == R.id.menuManagePreset) {
            } else if (id == R.id.menuQuit) {
                Log.v("JaneDoe", "quit");
                quitFM();
            }
            DBLog.d(LOGTAG, "- onClick()");
        }
    }

    protected void setRDS() {
        DBLog.d(LOGTAG, "+ setRDS()");
        if (mService != null) {
            try {
                if(audioManager != null){
                    // The headset state is refreshed first, and RDS strings are read only with a
                    // headset and RDS support.
                    mHeadSet = audioManager.isWiredHeadsetOn();
                }
                String RT = "";
                String PS = "";
                if (mHeadSet && mIsSupportRDS) {

                    RT = mService.getRadioText().trim();
                    PS = mService.getProgramService().trim();
                    Log.v("JaneDoe", "RT=" + RT);

                }

                DBLog.i(LOGTAG + " RT = " + RT, "setRDS()");
                DBLog.i(LOGTAG + " PS = " + PS, "setRDS()");
                String RDS = "";
                // Radio text and program service are combined: both empty gives the app name, one
                // empty gives the other, and both give PS, two spaces, then RT.
                if ("".equalsIgnoreCase(RT) && "".equalsIgnoreCase(PS)) {
                    RDS = getString(R.string.app_name);
                } else if ("".equalsIgnoreCase(RT)) {
                    RDS = PS;
                } else if ("".equalsIgnoreCase(PS)) {
                    RDS = RT;
                } else {
                    RDS = PS + "  " + RT;
                }
                // The fragment gets the text whenever it is added, even if not yet resumed.
                if(mFMRadioFragment.isAdded()){
                    DBLog.i(LOGTAG, "mFMRadioFragment resumed set RDS");
                    mFMRadioFragment.setStationInfo(RDS, PS);
                    mFMRadioFragment.initAutoScrollTextView();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DBLog.d(LOGTAG, "- setRDS()");
    }

    private void initialMenuStatus() {
        DBLog.d(LOGTAG, "+ initialMenuStatus()");
        mFmSharePreference.loadMenuStatusData();
        DBLog.d(LOGTAG, "- initialMenuStatus()");
    }

    /* save menu status to store */
    public void saveFMStatus() {
        DBLog.d(LOGTAG, "+ saveFMStatus");
        // With FM off the stored status is written back unchanged; with FM on the stored speaker
        // flag is kept and the mute flag is taken from the service.
        if (mFmSharePreference != null) {
            FMSharePreference.MenuStatus menuStatus = mFmSharePreference
                    .loadMenuStatusData();
            if (!mFmIsOn) {
                mFmSharePreference.saveMenuStatus(menuStatus);
            } else {
                menuStatus.setSpeakerOn(isSpeakerOn());
                if (mService != null) {
                    try {
                        menuStatus.setMute(mService.isMuted());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                mFmSharePreference.saveMenuStatus(menuStatus);
            }
        }
        DBLog.d(LOGTAG, "- saveFMStatus");
    }

    @Override
    public void onDestroy() {
        DBLog.i(LOGTAG, "+ onDestroy()");

        // A pending search-all prompt and menu close are dropped so they cannot run after
        // destruction.
        mHandler.removeMessages(Constants.DIALOG_SEARCHALL);
        mHandler.removeMessages(Constants.DISMISS_MENU);

        saveFMStatus();
        mIsActivityResult = false;
        // The command lock is released and its timeout removed.
        cleanupTimeoutHandler();

        // The service is told screen and radio state are off, and the callbacks are unregistered
        // before unbinding.
        if (mService != null) {
            try {
                mService.setScreenMode(false);
                mService.setRadioStateOff();
                mService.unregisterCallbacks();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindFromService(this);
        mPowerManager = null;
        // The static handle is cleared so a new instance starts with no service until it binds.
        mService = null;
        super.onDestroy();
        DBLog.i(LOGTAG, "- onDestroy()");
    }

    public static boolean bindToService(Context context,
            ServiceConnection callback) {
        DBLog.d(LOGTAG, "+bindToService()");
        // startService keeps the service running on its own, because the bind below uses flag 0
        // and does not create it.
        context.startService(new Intent(context, FMRadioService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        // Connections are stored per context so unbindFromService can find the wrapper again.
        sConnectionMap.put(context, sb);
        boolean bRes = context.bindService(new Intent().setClass(context,
                FMRadioService.class), sb, 0);
        DBLog.d(LOGTAG, "-bindToService(bRes)" + bRes);
        return bRes;
    }

    public static void unbindFromService(Context context) {
        DBLog.d(LOGTAG, "+unbindFromService()");
        // An unknown context is only logged. When the last connection goes, sService is dropped.
        ServiceBinder sb = sConnectionMap.remove(context);

        if (sb == null) {
            DBLog.e(LOGTAG, "Trying to unbind for unknown Context");
        } else {
            context.unbindService(sb);
            if (sConnectionMap.isEmpty()) {
                // presumably there is nobody interested in the service at this
                // point,
                // so don't hang on to the ServiceConnection
                sService = null;
            }
            DBLog.d(LOGTAG, "-unbindFromService()");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        setMenuPowerStatus(mFmIsOn);
        // While recording with FM on, search, settings, speaker and record items are hidden.
        if(mFmIsOn && mRecording){
            menu.findItem(R.id.menu_search_all).setVisible(false);
            menu.findItem(R.id.settings).setVisible(false);
            menu.findItem(R.id.menu_speaker).setVisible(false);
            menu.findItem(R.id.menu_record).setVisible(false);
        } else {
            menu.findItem(R.id.menu_search_all).setVisible(true);
            menu.findItem(R.id.settings).setVisible(true);
            menu.findItem(R.id.menu_speaker).setVisible(true);
            menu.findItem(R.id.menu_record).setVisible(true);
        }
        final PackageManager manager = getApplication()
                .getApplicationContext().getPackageManager();
        Intent intentFeedback = new Intent(
                "com.melrolia.customerfeedback.appFeedback");
        Intent intentComment = new Intent(
                "com.melrolia.customerfeedback.appComment");
        boolean bFeedback;
        // The feedback and rate items show only when an installed activity handles their intent
        // actions.
        if (intentFeedback.resolveActivity(manager) != null) {
            bFeedback = true;
        } else {
            bFeedback = false;
        }
        boolean bComment;
        if (intentComment.resolveActivity(manager) != null) {
            bComment = true;
        } else {
            bComment = false;
        }
        if (bFeedback) {
            if (bComment) {
                menu.findItem(R.id.menu_action_rate).setVisible(true);
            }
            menu.findItem(R.id.menu_action_feedback).setVisible(true);
        } else {
            menu.findItem(R.id.menu_action_feedback).setVisible(false);
            if (bComment) {
                menu.findItem(R.id.menu_action_rate).setVisible(true);
            } else {
                menu.findItem(R.id.menu_action_rate).setVisible(false);
            }
        }
        // During a call every listed item is disabled; otherwise they are enabled only while FM is
        // on, and the speaker title follows the stored speaker flag.
        if (FMRadioService.isInCallOn()) {

            menu.findItem(R.id.menu_search_all).setEnabled(false);
            menu.findItem(R.id.settings).setEnabled(false);
            menu.findItem(R.id.menu_speaker).setEnabled(false);
            menu.findItem(R.id.menu_record).setEnabled(false);
            menu.findItem(R.id.menu_action_feedback).setEnabled(false);
            menu.findItem(R.id.menu_action_rate).setEnabled(false);

        } else {
            menu.findItem(R.id.menu_search_all).setEnabled(mFmIsOn);
            menu.findItem(R.id.settings).setEnabled(mFmIsOn);
            menu.findItem(R.id.menu_speaker).setEnabled(mFmIsOn);
            menu.findItem(R.id.menu_record).setEnabled(mFmIsOn);
            menu.findItem(R.id.menu_action_feedback).setEnabled(mFmIsOn);
            menu.findItem(R.id.menu_action_rate).setEnabled(mFmIsOn);
            if (isSpeakerOn()) {
                menu.findItem(R.id.menu_speaker).setTitle(R.string.speaker_on);
            } else {
                menu.findItem(R.id.menu_speaker).setTitle(R.string.speaker_off);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The power item toggles FM, subject to togglePower's 800 ms debounce.
        if (id == R.id.power) {
            togglePower();
        } else if (id == R.id.menu_search_all) {
            // Search-all is ignored while a seek runs, and the radio page is selected first if
            // another page is showing.
            if (mIsSearching) {
                return false;
            }
            DBLog.d(LOGTAG, "+ fragment menu_search_all");
            if (!mFMRadioFragment.isResumed()) {
                mActionBar.setSelectedNavigationItem(0);
            }
            searchAll();
        } else if (id == R.id.settings) {
            openFMSetting();
        } else if (id == R.id.menu_speaker) {
            // The speaker title and toast are chosen from the stored speaker flag after the audio
            // path change is requested.
            onClickSpeaker();
            if (isSpeakerOn()) {
                menuItem.setTitle(R.string.speaker_on);
                Toast.makeText(this, R.string.toast_speaker_on,
                        Toast.LENGTH_SHORT).show();
            } else {
                menuItem.setTitle(R.string.speaker_off);
                Toast.makeText(this, R.string.toast_speaker_off,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.menu_record) {
            // Recording starts through mHandler, which first switches to the radio page if needed.
            mHandler.sendEmptyMessage(Constants.START_RECORD);
        } else if (id == R.id.menu_action_feedback) {
            DBLog.e("AlexRoe", "+ menu_action_feedback");
            Intent in = new Intent();
            // Feedback and rate open external activities with this app's package name; the
            // feedback one also receives the issue categories.
            in.setAction("com.melrolia.customerfeedback.appFeedback");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle bundle = new Bundle();
            bundle.putString("PKG_NAME", "com." + "melrolia." + "fmradio");
            bundle.putInt("CATEGORY_ARRAY", R.array.issueTypes);
            in.putExtra("FeedbackSet", bundle);
            getApplication().getApplicationContext().startActivity(in);
        } else if (id == R.id.menu_action_rate) {
            DBLog.e("AlexRoe", "+ menu_action_rate");
            Intent in = new Intent();
            in.setAction("com.melrolia.customerfeedback.appComment");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            in.putExtra("PKG_NAME", "com." + "melrolia." + "fmradio");
            getApplication().getApplicationContext().startActivity(in);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The preset list's context menu; onItemLongClick has recorded the pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Listen plays the long-pressed preset, share sends the current frequency, edit rebuilds
        // the edit dialog fresh, and delete asks for confirmation.
        if (id == R.id.Listen_Fav) {
            playClickFavorListStation(mCurrentStationInfo.getName(),
                    mCurrentStationInfo.getFrequency(), mCurrentStationIndex);
        } else if (id == R.id.Share_Fav) {
            sharePresetList();
        } else if (id == R.id.Edit_Fav) {
            removeDialog(Constants.DIALOG_EDIT);
            showDialog(Constants.DIALOG_EDIT);
        } else if (id == R.id.Delete_Fav) {
            showDialog(Constants.DIALOG_DEL_PRESET);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so power state and closing can reach it later.
        getMenuInflater().inflate(R.menu.fmradio_option_menu, menu);

        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    protected void setMenuPowerStatus(boolean powerStatus) {
        DBLog.d(LOGTAG, "+ setMenuPowerStatus() powerStatus = " + powerStatus);
        // Before the menu exists nothing is changed; onPrepareOptionsMenu sets the icon again
        // later.
        if (mMenu != null) {
            MenuItem powerMenuItem = mMenu.findItem(R.id.power);
            if (powerMenuItem != null) {
                if (powerStatus) {
                    powerMenuItem.setIcon(R.drawable.fm_radio_power);
                } else {
                    powerMenuItem.setIcon(R.drawable.fm_radio_power_close);
                }
            }
            DBLog.d(LOGTAG, "- setMenuPowerStatus()");
        }
    }

    /**
     * @category :shows the power state in the fragment and the menu
     * @param powerStatus
     *            [in]
     */
    protected void setPowerkeyStatus(boolean powerStatus) {
        if (mFMRadioFragment.isResumed()) {
            mFMRadioFragment.setPowerState(powerStatus);
        }
        setMenuPowerStatus(powerStatus);
    }

    public void setFineTuningButton() {
        int mFine;
        DBLog.d(LOGTAG, "+ setFineTuningButton");
        // The buttons depend on the shared frequency: 1 at the bottom of the band (8750), 2 at the
        // top (10800), 3 anywhere between.
        if (FMRadioService.mCurrentFre == Constants.BASE_FRE)
            mFine = 1;
        else if (FMRadioService.mCurrentFre == Constants.MAX_FRE)
            mFine = 2;
        else
            mFine = 3;

        DBLog.d(LOGTAG, "+ setFineTuningButton mFine= " + mFine);

        if ((mFMRadioFragment != null) && mFMRadioFragment.isResumed())
            mFMRadioFragment.setFineTuningButton(mFine);
    }

    void dismissMenu(boolean dismissImmediate) {
        DBLog.d(LOGTAG, "+ dismissMenu()");
        // Closes the menu now, or one second later through DISMISS_MENU; earlier delayed closes
        // are dropped so only one is pending.
        if(dismissImmediate)
            closeOptionsMenu();
        else{
            mHandler.removeMessages(Constants.DISMISS_MENU);
            boolean bRes = mHandler.sendEmptyMessageDelayed(
                    Constants.DISMISS_MENU, 1000);
            if (!bRes) {
                DBLog.e(LOGTAG, "sendEmptyMessageDelayed() failed");
            }
        }
        DBLog.d(LOGTAG, "- dismissMenu()");
    }

    void updateFrequncy(int level) {
        DBLog.d(LOGTAG, "+ updateFrequncy()");
        Log.w(LOGTAG, "level = " + level);
        // Shows the value, stores it as the shared frequency and tunes it when a headset is
        // present, which also ends any seek.
        setFreNum(level);
        FMRadioService.mCurrentFre = level;
        if (mService != null) {
            try {
                if (mHeadSet) {
                    mService.tune(FMRadioService.mCurrentFre);
                    isSeekking = false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        setFineTuningButton();
        setRDS();
        DBLog.d(LOGTAG, "- updateFrequncy()");
        // On isIron builds the favourites list is redrawn after each tune.
        if(FMConfig.isIron())
            updateListView();
    }


    private void setFreNum(int level) {
        // Updated whenever the fragment is added, even before it resumes.
        if ((mFMRadioFragment != null) && mFMRadioFragment.isAdded()) {
            mFMRadioFragment.setFreNum(level);
        }
    }

    /**
     * @category :clears the recording state shown on screen
     */
    private void clearRecordingState() {
        mRecording = false;
        if (mIsSupportRec) {
            if (mFMRadioFragment.isResumed()) {
                mFMRadioFragment.setRecording(false);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DBLog.d(LOGTAG, "+ onActivityResult()");
        // Request 1 returns a chosen station. Without a service, the choice waits for
        // mServiceConnection through mIsActivityResult.
        if (RESULT_OK == resultCode) {
            if (requestCode == 1) {
                if (FMConfig.isIron()) {
                    refreshPowerkeyStatus();
                }

                // The chosen station arrives as a name, a MHz value and a list index, and
                // updateStationFrame applies them.
                String stationString = data.getStringExtra(Constants.STATION_NAME);

                Double freDouble = data.getDoubleExtra(Constants.STATION_FRE,
                        8750.0);

                mStationIndex = data.getIntExtra(Constants.STATION_INDEX, Constants.NONE);
                if (mService != null) {
                    try {
                        mService.setScreenMode(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else
                    mIsActivityResult = true;
                updateStationFrame(freDouble, stationString);
            }
        }

        // A cancelled result with data reports whether the playing station was kept: if not, the
        // star clears; if so, its possibly shifted index is taken.
        if (resultCode == RESULT_CANCELED && data != null && requestCode == 1) {
            boolean deleteFlag = data.getBooleanExtra(Constants.STATIONPLAY_FLAG, false);
            if (!deleteFlag) {
                disableStarButton();
            } else {
                int index = data.getIntExtra(Constants.STATIONPLAY_INDEX, mStationIndex);
                mStationIndex = index;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        DBLog.d(LOGTAG, "- onActivityResult()");
    }

    public void playClickFavorListStation(String stationString, Double freDouble, int stationIndex) {
        DBLog.d(LOGTAG, "+ playClickFavorListStation()");
        // Plays a favourite from the context menu like a list tap, but without checking whether FM
        // is on.
        if (FMConfig.isIron()) {
            refreshPowerkeyStatus();
        }
        if (mService != null){
            try {
                mService.setScreenMode(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mStationIndex = stationIndex;
        updateStationFrame(freDouble, stationString);
        DBLog.d(LOGTAG, "- playClickFavorListStation()");
    }
}
