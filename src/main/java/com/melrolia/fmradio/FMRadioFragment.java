/*
 * A Fragment that draws the FM radio's main screen: the frequency as digit images, the station
 * name and scrolling radio text, tuning and seek buttons, a seek bar, a preset list and recording
 * controls. onAttach stores the host as FMRadioActivity. onCreateView then inflates the layout and
 * wires the controls to listener objects the activity supplies, so input is handled by the
 * activity; the stop-recording button instead calls the activity's stopRecord directly. On each
 * onResume it reads power, recording and frequency state from the activity and FMRadioService,
 * redraws the screen, and then fires the AttachListener. Its public setters let other code update
 * single parts of the screen.
 */
package com.melrolia.fmradio;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrolia.widget.AutoScrollTextView;
import com.melrolia.widget.ProgressView;

public class FMRadioFragment extends Fragment {
    private static final String LOGTAG = "FMRadioFragment";

    private FMRadioActivity mFMRadio;

    private View mView;

    private LayoutInflater mInflater;

    private TextView mFreMHZ;

    private TextView mStationNameView;

    private ImageButton mRecordImageButton;

    /**
     * Set by setFreNum when the level has a ten-thousands digit; setComponentToVisableWhenon reads
     * it to decide whether the leading digit slot reappears after power-on.
     */
    private boolean mIsShowFirstFre;

    private ImageButton mStopImageButton;

    private ImageButton mNextImageButton;

    private ImageButton mPreImageButton;

    private AutoScrollTextView mAutoScrollTextView;

    private ImageButton mAddFreButton;

    private ImageButton mDecreaseFreButton;

    private ImageView mFreFirstNum;

    private ImageView mFreSecondNum;

    private ImageView mFreThirdNum;

    private ImageView mFreFourthNum;

    /**
     * Both visibility methods keep this view GONE, and setFreNum gives it no image level.
     */
    private ImageView mFreLastNum;

    private ImageView mFreMhz;

    private ImageView mFreDot;

    private CheckBox mStarCheckBox;

    private ProgressView mSearchProgressView;

    /**
     * A LinearLayout, not a CheckBox; setRecording shows it while recording and hides it
     * otherwise, and power-off also hides it.
     */
    private LinearLayout mRecordCheckBox;

    private LinearLayout mProgressLayout;

    private ListView mPresetList;

    private SeekBar mFreSeekBar;

    private static int mExactMultiple = 10;

    /**
     * Last digit of the level from setFreNum, rounded down to 0 or 5, and forced to 0 when the
     * service's exact multiple is 10.
     */
    private int mOneBit = 0;

    /**
     * Notified at the end of every onResume after the screen has been refreshed, not when onAttach
     * runs.
     */
    private AttachListener mListener;

    private ImageButton mTurnOnOffButton;

    private ImageButton mFavImageButton;

    private ImageButton mShareImageButton;

    private ImageButton mStopRecordingBtn;

    private ImageButton mSetImageButton;

    private ImageButton mSaveImageButton;
    /**
     * setMenuPowerStatus changes the power icon only while this is non-null.
     */
    private Menu mMenu;
    /**
     * Keys, digit divisors and frequency bounds. The fields are private, so only code in this
     * fragment can read them.
     */
    public static class Constants {
        private static final String CURRENT_FRE = "current_fre";

        private static final String CURRENT_STAR = "current_star";

        private static final String CURRENT_RECORDING = "current_record";

        private static final String ONOFF_FLAG = "onoffflag";

        private static final String ONOFF_TurnFMRadio = "onoffflag";

        private static final String ONOFF_HeadSet = "headsetflag";

        private static final String STATION_INDEX = "station_index";

        private static final String STATIONPLAY_FLAG = "stationplay_flag";

        private static final String STATIONPLAY_INDEX = "stationplay_index";

        private static final String STATION_FRE = "frequency";

        private static final String STATION_NAME = "name";

        private static final int TENTHOUSAND = 10000;

        private static final int THOUSAND = 1000;

        private static final int HUNDRED = 100;

        private static final int TEN = 10;

        private static final int NONE = -1;

        private static final String DEFAULT_FRE = "87.50";

        private static final int DIALOG_FAV = 1;

        private static final int MAX_FRE = 10800;

        private static final int MAXSEEK_FRE = 10750;

        private static final int BASE_FRE = 8750;

        private static final int SEEKBAR_LEN = 2050;
        private static final String EXACTMULTIPLE = "EXACTMULTIPLE";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DBLog.d(LOGTAG, "+ onCreateView()");
        // Inflated with no parent and attachToRoot false, so the root's layout attributes are not
        // resolved against the container; the fragment framework attaches the returned view
        // itself.
        mView = inflater.inflate(R.layout.main_iron, null, false);
        initComponent();
        DBLog.d(LOGTAG, "- onCreateView()");
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	DBLog.d(LOGTAG, "+ onCreate");
        super.onCreate(savedInstanceState);
        DBLog.d(LOGTAG, "- onCreate");  
    }

    /**
     * Depends on mFMRadio from onAttach and on mView from onCreateView; the lifecycle runs
     * onAttach first, and onCreateView calls this only after inflating.
     */
    public void initComponent() {
        DBLog.d(LOGTAG,"+ initComponent()");
        mFreMHZ = (TextView) mView.findViewById(R.id.TextViewMHZ);
        mRecordImageButton = (ImageButton) mView
                .findViewById(R.id.ImageButtonRecord);
        mStopImageButton = (ImageButton) mView
                .findViewById(R.id.ImageButtonStop);
        mStopRecordingBtn = (ImageButton) mView
                .findViewById(R.id.ImageButtonStopRecording);
        mNextImageButton = (ImageButton) mView
                .findViewById(R.id.ImageButtonNext);
        mPreImageButton = (ImageButton) mView.findViewById(R.id.ImageButtonPre);
        mStationNameView = (TextView) mView.findViewById(R.id.StationName);
        mDecreaseFreButton = (ImageButton) mView
                .findViewById(R.id.ImageButtonDecrease);
        mAddFreButton = (ImageButton) mView.findViewById(R.id.ImageButtonAdd);
        mFreFirstNum = (ImageView) mView.findViewById(R.id.ImageViewFirst);
        mFreSecondNum = (ImageView) mView.findViewById(R.id.ImageViewSec);
        mFreThirdNum = (ImageView) mView.findViewById(R.id.ImageViewTh);
        mFreFourthNum = (ImageView) mView.findViewById(R.id.ImageViewFour);
        mFreLastNum = (ImageView) mView.findViewById(R.id.ImageViewLast);
        mFreMhz = (ImageView) mView.findViewById(R.id.ImageViewMHZ);
        mFreDot = (ImageView) mView.findViewById(R.id.ImageViewDot);
        mStarCheckBox = (CheckBox) mView.findViewById(R.id.CheckboxStar);
        mSearchProgressView = (ProgressView) mView.findViewById(R.id.progress);
        mRecordCheckBox = (LinearLayout) mView
                .findViewById(R.id.CheckboxRecord);
        mAutoScrollTextView = (AutoScrollTextView) mView
                .findViewById(R.id.auto);
        mProgressLayout = ((LinearLayout)mView.findViewById(R.id.progressLayout));
        mFreSeekBar = (SeekBar) mView.findViewById(R.id.SeekBar);
        mPresetList = (ListView) mView.findViewById(R.id.presetlist);
        // Hidden from the start, and neither visibility method shows it again.
        mRecordImageButton.setVisibility(View.GONE);

        setListeners();
        mAutoScrollTextView.setTextColor(Color.WHITE);
        mAutoScrollTextView.init(mFMRadio.getWindowManager());
        // SEEKBAR_LEN (2050) equals MAX_FRE minus BASE_FRE, 10800 - 8750.
        mFreSeekBar.setMax(Constants.SEEKBAR_LEN);
        // If the radio is already off at creation, the controls start hidden; init repeats this
        // check on every resume.
        if(!mFMRadio.getFmIsOn()){
            setComponentToInvisableWhenoff();
        }
        setSpeakerOnOrOff(mFMRadio.isSpeakerOn());
        // A long press on a preset row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(mPresetList);
        
        DBLog.d(LOGTAG,"- initComponent()");
    }

    /**
     * Splits an integer level into one image per decimal digit. Levels outside BASE_FRE..MAX_FRE
     * (8750..10800) fall back to 8750. Example 9875: there is no leading digit, then 9, 8 and 7
     * follow, and the last digit 5 gives mOneBit 5.
     */
    public void setFreNum(int level) {
        DBLog.d(LOGTAG, "+ setFreNum()");
        if (level > Constants.MAX_FRE || level < Constants.BASE_FRE) {
            level = Constants.BASE_FRE;
        }

        mOneBit = level % Constants.TEN;
        // Below 10000 there is no ten-thousands digit, so the slot is GONE and given level NONE
        // (-1). For 10170, 10170 / 10000 = 1 shows it.
        if (level / Constants.TENTHOUSAND == 0) {
            mFreFirstNum.setImageLevel(Constants.NONE);
            mFreFirstNum.setVisibility(View.GONE);
            mIsShowFirstFre = false;
            DBLog.d(LOGTAG, "no TENTHOUSAND");
        } else {
            mFreFirstNum.setVisibility(View.VISIBLE);
            mFreFirstNum.setImageLevel(level / Constants.TENTHOUSAND);
            mIsShowFirstFre = true;
            DBLog.d(LOGTAG, "have TENTHOUSAND");
        }

        DBLog.d(LOGTAG, "mOneBit = " + mOneBit);

        // A last digit of 5–9 becomes 5 and 0–4 becomes 0; for example 9878 gives 5 and 9873 gives
        // 0.
        if (mOneBit >= 5) {
            mOneBit = 5;
        } else {
            mOneBit = 0;
        }

        // When FMRadioService reports an exact multiple of 10, the last digit is always treated as
        // 0.
        if (FMRadioService.getFMExactMultiple() == 10) {
            mOneBit = 0;
        }

        // Each slot takes one digit by modulo and then division; for 10170 this gives 0, then 170
        // / 100 = 1, then 70 / 10 = 7.
        mFreSecondNum.setImageLevel(level % Constants.TENTHOUSAND
                / Constants.THOUSAND);

        mFreThirdNum.setImageLevel(level % Constants.THOUSAND
                / Constants.HUNDRED);

        mFreFourthNum.setImageLevel(level % Constants.HUNDRED
                / Constants.TEN);

        DBLog.d(LOGTAG, "setImageLevel(mOneBit) = " + mOneBit);
        DBLog.d(LOGTAG, "- setFreNum()");
    }

    /**
     * The order is list refresh, then a full redraw from current state, then the AttachListener
     * callback, so the listener sees an up-to-date screen.
     */
    @Override
    public void onResume() {
        DBLog.d(LOGTAG, "+ onResume()");
        super.onResume();
        mFMRadio.updateListView();
        init();
        if (mListener != null) {
            mListener.onAttachComplete();
        }

        mFMRadio.getFmIsOn();

        DBLog.d(LOGTAG, "- onResume()");
    }

    /**
     * Redraws the whole screen from state held by the activity and FMRadioService. Recording state
     * is applied in both branches. In the off branch, setComponentToInvisableWhenoff runs after
     * displayWhenRecording, so its INVISIBLE wins for the seek bar and tuning buttons, while the
     * stop-recording button keeps what displayWhenRecording set. The search animation is always
     * hidden at the end.
     */
    private void init() {
        DBLog.d(LOGTAG, "+ init()");
        
        if (mFMRadio.getFmIsOn()) {
            mFMRadio.findStationFromList();
            setSpeakerOnOrOff(mFMRadio.isSpeakerOn());
            changeToPlayOrStop(mFMRadio.getFMRadioIsMute());
            // Reads the shared static current frequency held by FMRadioService.
            setFreNum(FMRadioService.mCurrentFre);
            mFMRadio.setFineTuningButton();
            mFMRadio.setRDS();
            mFMRadio.updateSeekBar();
            setMenuPowerStatus(true);

            boolean isRecording = mFMRadio.getFMIsRecording();
            setRecording(isRecording);

            displayWhenRecording(isRecording);
        } else {
            boolean isRecording = mFMRadio.getFMIsRecording();
            setRecording(isRecording);

            displayWhenRecording(isRecording);

            setComponentToInvisableWhenoff();
            setPowerState(false);
            setMenuPowerStatus(false);
        }
        hideAnimationView();       
        DBLog.d(LOGTAG, "- init()");
    }

    @Override
    public void onAttach(Activity activity) {
        DBLog.d(LOGTAG, "+ onAttach()");
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an FMRadioActivity; initComponent,
        // setListeners and init all read this field.
        mFMRadio = (FMRadioActivity) activity;
        DBLog.d(LOGTAG, "- onAttach()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {       
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Undoes setComponentToInvisableWhenoff for the display and tuning views. It leaves
     * mStopImageButton and mRecordCheckBox as power-off left them; only setRecording changes the
     * indicator's visibility again.
     */
    public void setComponentToVisableWhenon() {
        DBLog.d(LOGTAG, "+ updateViewsStateWhenOn()");
        mFreSeekBar.setVisibility(View.VISIBLE);
        mAutoScrollTextView.setVisibility(View.VISIBLE);
        mStarCheckBox.setVisibility(View.VISIBLE);
        mFreMHZ.setVisibility(View.VISIBLE);
        // Uses the flag from the last setFreNum, so a four-digit level such as 9875 keeps its
        // leading slot hidden.
        if (mIsShowFirstFre) {
            mFreFirstNum.setVisibility(View.VISIBLE);
        } else {
            mFreFirstNum.setVisibility(View.GONE);
        }
        mFreSecondNum.setVisibility(View.VISIBLE);
        mFreThirdNum.setVisibility(View.VISIBLE);
        mFreFourthNum.setVisibility(View.VISIBLE);
        mFreLastNum.setVisibility(View.GONE);
        mFreDot.setVisibility(View.VISIBLE);
        mFreMhz.setVisibility(View.VISIBLE);
        mStationNameView.setVisibility(View.VISIBLE);
        mRecordImageButton.setVisibility(View.GONE);
        mNextImageButton.setVisibility(View.VISIBLE);
        mPreImageButton.setVisibility(View.VISIBLE);
        mAddFreButton.setVisibility(View.VISIBLE);
        mDecreaseFreButton.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        DBLog.d(LOGTAG, "- updateViewsStateWhenOn()");
        
    }

    /**
     * Most views become INVISIBLE, which keeps their layout space, so positions stay fixed when
     * power returns. The scrolling text and the last digit become GONE instead.
     */
    public void setComponentToInvisableWhenoff() {
        DBLog.d(LOGTAG, "+ updateViewsStateWhenOff()");
        
        mFreMHZ.setVisibility(View.INVISIBLE);
        mFreSeekBar.setVisibility(View.INVISIBLE);
        mAutoScrollTextView.setVisibility(View.GONE);
        mStarCheckBox.setVisibility(View.INVISIBLE);
        mFreFirstNum.setVisibility(View.INVISIBLE);
        mFreSecondNum.setVisibility(View.INVISIBLE);
        mFreThirdNum.setVisibility(View.INVISIBLE);
        mFreFourthNum.setVisibility(View.INVISIBLE);
        mFreLastNum.setVisibility(View.GONE);
        mFreDot.setVisibility(View.INVISIBLE);
        mFreMhz.setVisibility(View.INVISIBLE);
        mStationNameView.setVisibility(View.INVISIBLE);
        mRecordImageButton.setVisibility(View.GONE);
        mStopImageButton.setVisibility(View.INVISIBLE);
        mNextImageButton.setVisibility(View.INVISIBLE);
        mPreImageButton.setVisibility(View.INVISIBLE);
        mAddFreButton.setVisibility(View.INVISIBLE);
        mDecreaseFreButton.setVisibility(View.INVISIBLE);
        mRecordCheckBox.setVisibility(View.INVISIBLE);
        mProgressLayout.setVisibility(View.INVISIBLE);
        DBLog.d(LOGTAG, "- updateViewsStateWhenOff()");
    }

    public void setFavoriteStarChecked(boolean ifCheck) {
        mStarCheckBox.setChecked(ifCheck);
    }

    public void setProgress(int progress) {
        mFreSeekBar.setProgress(progress);
    }

    /**
     * 1 disables decrease, 2 disables add, and 3 enables both; any other value leaves both buttons
     * unchanged.
     */
    public void setFineTuningButton(int bFine) {
        DBLog.d(LOGTAG, "+ setFineTuningButton bFine" + bFine);      
        if(bFine == 1){
            mDecreaseFreButton.setEnabled(false);
            mAddFreButton.setEnabled(true);
        }else if (bFine == 2){
            mAddFreButton.setEnabled(false);
            mDecreaseFreButton.setEnabled(true);
        }else if (bFine == 3){
            mDecreaseFreButton.setEnabled(true);
            mAddFreButton.setEnabled(true);
        }
    }

    /**
     * Ignored while the fragment is not added, so a caller must supply the adapter again once it
     * is attached.
     */
    public void setAdaper(ListAdapter adapter) {
        if (isAdded()) {
            mPresetList.setAdapter(adapter);
        }
    }

    public void setRecording(boolean isRecording) {
        DBLog.d(LOGTAG, "+ setRecording()");
        if (isRecording) {
            mRecordCheckBox.setVisibility(View.VISIBLE);          
        } else {
            mRecordCheckBox.setVisibility(View.INVISIBLE);
        }

        DBLog.d(LOGTAG, "- setRecording()");
    }

    public void setPowerState(boolean isPowerOn) {
    }

    /**
     * The controls share the activity's listener instances, so the activity tells them apart. Add,
     * decrease, next and previous get click, touch and long-click listeners; the star, record and
     * stop buttons get click only.
     */
    private void setListeners() {
        mRecordImageButton.setOnClickListener(mFMRadio.getClickListner());
        mStopImageButton.setOnClickListener(mFMRadio.getClickListner());
        mStarCheckBox.setOnClickListener(mFMRadio.getClickListner());
        mAddFreButton.setOnClickListener(mFMRadio.getClickListner());
        mAddFreButton.setOnTouchListener(mFMRadio.getTouchListener());
        mAddFreButton.setOnLongClickListener(mFMRadio.getLongClickListener());
        mDecreaseFreButton.setOnClickListener(mFMRadio.getClickListner());
        mDecreaseFreButton.setOnTouchListener(mFMRadio.getTouchListener());
        mDecreaseFreButton.setOnLongClickListener(mFMRadio.getLongClickListener());
        mNextImageButton.setOnClickListener(mFMRadio.getClickListner());
        mPreImageButton.setOnClickListener(mFMRadio.getClickListner());
        mNextImageButton.setOnTouchListener(mFMRadio.getTouchListener());
        mPreImageButton.setOnTouchListener(mFMRadio.getTouchListener());
        mNextImageButton.setOnLongClickListener(mFMRadio.getLongClickListener());
        mPreImageButton.setOnLongClickListener(mFMRadio.getLongClickListener());
        mPresetList.setOnItemClickListener(mFMRadio.getItemClickListner());
        mPresetList.setOnItemLongClickListener(mFMRadio.getItemLongClickListner());
        mFreSeekBar.setOnSeekBarChangeListener(mFMRadio.getSeekBarChangeListner());

        mStopRecordingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFMRadio.stopRecord();
            }
        });
    }

    public void setSpeakerOnOrOff(boolean bHeadset) {
        DBLog.i(LOGTAG, "+ setSpeakerOnOrOff");
        DBLog.i(LOGTAG, "- setSpeakerOnOrOff");
    }

    public boolean getStarChecked() {
        return mStarCheckBox.isChecked();
    }

    public void setStarChecked(boolean checked) {
        mStarCheckBox.setChecked(checked);
    }

    /**
     * Enables or disables the record and stop buttons together.
     */
    public void enableRecord(boolean enabled) {
        mRecordImageButton.setEnabled(enabled);
        mStopImageButton.setEnabled(enabled);
    }

    public ListView getPresetList() {
        return mPresetList;
    }

    /**
     * Inflates the same favorites menu for any registered view; only the preset list is
     * registered, in initComponent.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mFMRadio.getMenuInflater().inflate(R.menu.content_fav_iron, menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DBLog.d(LOGTAG, "+ onConfigurationChanged()");
        DBLog.d(LOGTAG, "- onConfigurationChanged()");
    }

    /**
     * Shows radioText in the scrolling view; programService is not displayed by this method.
     */
    public void setStationInfo(String radioText, String programService) {
        mAutoScrollTextView.getProjectIdFromXml();
        mAutoScrollTextView.setText(radioText);
    }

    public void initAutoScrollTextView() {
        if (mAutoScrollTextView != null) {
            WindowManager wm = getActivity().getWindowManager();
            if (wm != null) {
                // A failed init is only logged; the view is left as it is. A measured text scrolls
                // when it is wider than the view.
                if (mAutoScrollTextView.init(wm) == false) {
                    DBLog.e(LOGTAG, "Initial auto scroll text failed!");
                } else {
                    mAutoScrollTextView.startScroll();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        DBLog.d(LOGTAG, "+ onPause");
        super.onPause();
        DBLog.d(LOGTAG, "- onPause");
    }

    @Override
    public void onDestroy() {
        DBLog.d(LOGTAG, "+ onDestroy");
        super.onDestroy();
        DBLog.d(LOGTAG, "- onDestroy");
    }

    @Override
    public void onDestroyView() {
        DBLog.d(LOGTAG, "+ onDestroyView");
        super.onDestroyView();
        DBLog.d(LOGTAG, "- onDestroyView");
    }

    @Override
    public void onDetach() {
        DBLog.d(LOGTAG, "+ onDetach");
        super.onDetach();
        DBLog.d(LOGTAG, "- onDetach");
    }

    
    public void changeToPlayOrStop(boolean IsMute) {
        DBLog.d(LOGTAG, "+ changeToPlayOrStop");
        DBLog.d(LOGTAG, "- changeToPlayOrStop");
    }

    /**
     * Recording locks tuning: next, previous, the fine-tune buttons and the seek bar are hidden,
     * the stop-recording button is shown, the star ignores clicks and the preset list is disabled.
     * The false branch restores them all even when the radio is off, which is why init's off path
     * hides the controls afterwards.
     */
    public void displayWhenRecording(boolean IsRecording) {
        DBLog.d(LOGTAG, "+ displayWhenRecording");

		if (IsRecording) {
			mNextImageButton.setVisibility(View.INVISIBLE);
			mPreImageButton.setVisibility(View.INVISIBLE);
			mDecreaseFreButton.setVisibility(View.INVISIBLE);
			mAddFreButton.setVisibility(View.INVISIBLE);
			mFreSeekBar.setVisibility(View.INVISIBLE);
			mStopRecordingBtn.setVisibility(View.VISIBLE);
			mStarCheckBox.setClickable(false);
			mPresetList.setEnabled(false);
		} else {
			mNextImageButton.setVisibility(View.VISIBLE);
			mPreImageButton.setVisibility(View.VISIBLE);
			mDecreaseFreButton.setVisibility(View.VISIBLE);
			mAddFreButton.setVisibility(View.VISIBLE);
			mFreSeekBar.setVisibility(View.VISIBLE);
			mStopRecordingBtn.setVisibility(View.INVISIBLE);
			mStarCheckBox.setClickable(true);
			mPresetList.setEnabled(true);
		}

        DBLog.d(LOGTAG, "- displayWhenRecording");
    }

    public void setStopImageButtonEnable(boolean enabled) {
        mStopImageButton.setEnabled(enabled);
    }

    public void setPowerCheckBoxChecked(boolean checked) {
    }

    /**
     * Shows the search progress and starts it; hideAnimationView stops it and hides it, and init
     * does that on every resume.
     */
    public void showAnimationView() {
        DBLog.d(LOGTAG, "+ showAnimationView()");      
        mSearchProgressView.setVisibility(View.VISIBLE);
        mSearchProgressView.startProgress();
        DBLog.d(LOGTAG, "- showAnimationView()");
    }

    public void hideAnimationView() {
        DBLog.d(LOGTAG, "+ hideAnimationView()");
        // Null-checked, so a call made before initComponent has found the views only logs.
        if (mSearchProgressView != null) {
            mSearchProgressView.stopAnim();
            mSearchProgressView.setVisibility(View.INVISIBLE);
        } else {
            DBLog.d(LOGTAG, "mSearchProgressView is null");
        }
        DBLog.d(LOGTAG, "- hideAnimationView()");
    }

    /**
     * Set through setListener and fired from onResume each time the fragment resumes.
     */
    interface AttachListener {
        void onAttachComplete();
    }

    public void setListener(AttachListener listener) {
        mListener = listener;
    }

    
	/**
	 * Switches the power menu icon: fm_radio_power when powered up, fm_radio_power_press when
	 * down. With no menu, or no item with id power, nothing changes.
	 */
	protected void setMenuPowerStatus(boolean ifPowerUp) {		
		DBLog.d(LOGTAG, "+ setMenuPowerStatus() powerStatus = "+ ifPowerUp);
		if (mMenu != null) {
			MenuItem menuItem = mMenu.findItem(R.id.power);
			if(menuItem != null){
				if (ifPowerUp) {
					menuItem.setIcon(R.drawable.fm_radio_power);
				} else {			
					menuItem.setIcon(R.drawable.fm_radio_power_press);
				}
			}
		
			DBLog.d(LOGTAG, "- setMenuPowerStatus()");
        }
	}

    public void setStationName(String name) {
        mStationNameView.setText(name);
    }
   
}
