/*
 * Shows the user's favourite FM stations as a list and lets them add, edit, delete and tune to
 * them. The favourite list lives in an FMSharePreference created by initModelData during
 * onActivityCreated; onResume reloads it and rebuilds the adapter, and onPause writes back the
 * playing index and saves it. Taps, context menus and popups copy the chosen row into the shared
 * mCurrentStationInfo and mCurrentStationIndex. The nested FavorListDialogFragment then reads
 * those fields when its buttons run setStationInfo, editStationInfo or a removal, and each path
 * ends by refreshing the list. Every later callback assumes onActivityCreated has already run.
 */
package com.melrolia.fmradio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as the list's item-click listener and as the click listener for the add-station row and
 * button, so onItemClick and onClick below are wired from onActivityCreated.
 */
public class FavoriteListFragment extends ListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String LOGTAG = "FavoriteListFragment";
    /**
     * Caps the frequency field in the add and edit dialogs at five characters, enough for values
     * such as "108.0" or "87.50".
     */
    private static final int MAX_STATION_FREQUENCY_LENGTH = 5;

    private FMRadioFragment mFMFmRadioFragment;
    private View mListView;
    private FMSharePreference mFmSharePreference;
    /**
     * Shared scratch station that clicks, the context menu, the popup menu and the add path
     * overwrite; the dialogs read it later, so a dialog always acts on the last row touched.
     */
    StationInfo mCurrentStationInfo;
    /**
     * List position of the row last clicked or long-pressed; the delete and edit dialogs use it as
     * the index into the favourite list.
     */
    int mCurrentStationIndex;
    /**
     * Read from the launching intent with a default of true; when false, an item click only
     * records the current station and does not tune or return a result.
     */
    private boolean mOnOrOff = false;
    /**
     * Static, so every instance shares the manager last stored by onActivityCreated; all dialog
     * add and remove transactions go through it.
     */
    private static FragmentManager mFragmentManager;
    private TextView mNoFaView;
    private ImageView mNoFaImageView;
    private RelativeLayout mAddStationLayout;
    private ImageButton mAddStationBtn;
    HashMap<String, Object> mPlayedStationHashMap;
    /**
     * Position of the favourite whose frequency matches the activity's current frequency, or -1
     * when none does; it drives the "listening" marker and is adjusted when rows are deleted.
     */
    int mStationPlayIndex;
    /**
     * Lower and upper tuning bounds in MHz, used for input validation and for the range shown in
     * the add and edit dialogs.
     */
    private double mBaseFre = 87.5;
    private double mMaxFre = 108;

    private FMRadioActivity mFMRadioActivity;
    @Override
    public void onAttach(Activity activity) {
        DBLog.d(LOGTAG, "+ onAttach()");
        super.onAttach(activity);
        // The host must be an FMRadioActivity, or this cast throws ClassCastException; the
        // reference is used later for the action bar, playback and FM state.
        mFMRadioActivity = (FMRadioActivity)activity;
        DBLog.d(LOGTAG, "- onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DBLog.d(LOGTAG, "+ onCreateView()");
        // Inflated without a parent and kept so that onActivityCreated can look up the empty-state
        // views and the add-station controls inside it.
        mListView = inflater.inflate(R.layout.favorite_avtivity, null);
        DBLog.d(LOGTAG, "- onCreateView()");
        return mListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBLog.d(LOGTAG, "+ onCreate()");
        DBLog.d(LOGTAG, "- onCreate()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DBLog.d(LOGTAG, "+ onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // Stored for later dialog transactions, which run from callbacks after this method
        // returns.
        mFragmentManager = getFragmentManager();
        mFMFmRadioFragment = new FMRadioFragment();

        // The launching intent carries the initial playing index and the on/off flag; a missing
        // index becomes -1, meaning no favourite is playing.
        Intent intent = getActivity().getIntent();

        //Get the index of station list
        mStationPlayIndex = intent.getIntExtra(Constants.STATIONPLAY_INDEX, -1);

        //Get the flag whether the FM is on
        mOnOrOff = intent.getBooleanExtra(Constants.ONOFF_FLAG, true);

        mNoFaView = (TextView) mListView.findViewById(R.id.TextViewNoFav);
        mNoFaImageView = (ImageView) mListView.findViewById(R.id.ImageViewNoFav);
        mAddStationLayout = (RelativeLayout) mListView.findViewById(R.id.addStation);
        mAddStationBtn = (ImageButton) mListView.findViewById(R.id.addStationBtn);
        // The layout may not contain these views, so a listener is only set on the ones that
        // exist.
        if(mAddStationLayout != null){
            mAddStationLayout.setOnClickListener(this);
        }
        if(mAddStationBtn != null){
            mAddStationBtn.setOnClickListener(this);
        }
        // Listeners are registered only if the model was created, because item clicks and context
        // menus write into mCurrentStationInfo and mFmSharePreference.
        boolean bRes = initModelData();
        if (bRes) {
            ListView lv = getListView();
            if (lv != null) {
                lv.setOnItemClickListener(this);
                // Registering this fragment as the context-menu listener routes long-presses on
                // rows to onCreateContextMenu, which captures the row before onContextItemSelected
                // runs.
                lv.setOnCreateContextMenuListener(this);
            } else {
                DBLog.e(LOGTAG, "getListView() failed");
            }
        } else {
            DBLog.e(LOGTAG, "initModelData() failed");
        }
        DBLog.d(LOGTAG, "- onActivityCreated()");
    }

    /**
     * Looks up the activity's current frequency string in the favourites; a match yields its
     * stored index, otherwise -1, and the result is also cached in mStationPlayIndex. Requires
     * initModelData to have created mFmSharePreference.
     */
    public int getCurrentStationIndex() {
        DBLog.d(LOGTAG, "+ getCurrentStationIndex()");
        if (null == mFmSharePreference) {
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        }
        FMSharePreference.StationIndexAndName stationName = mFmSharePreference
                .contain(FMRadioActivity.getCurrentStringFre());
        DBLog.d(LOGTAG, "stationName = " + stationName);
        if (stationName != null) {
            mStationPlayIndex = stationName.index;
        } else {
            mStationPlayIndex = -1;
        }
        DBLog.d(LOGTAG, "- getCurrentStationIndex()");
        return mStationPlayIndex;
    }

    @Override
    public void onResume() {
        DBLog.d(LOGTAG, "+ onResume()");
        super.onResume();
        // The playing index is computed before the reload; updateListView then runs after
        // loadData, so the adapter is built from the freshly loaded list.
        mStationPlayIndex = getCurrentStationIndex();
        DBLog.e(LOGTAG, "before loadData mStationPlayIndex = "  + mStationPlayIndex);
        if (null != mFmSharePreference) {
            mFmSharePreference.loadData();
        } else {
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        }

       updateListView();
        super.onResume();
        DBLog.d(LOGTAG, "- onResume()");
    }

    @Override
    public void onPause() {
        DBLog.d(LOGTAG, "+ onPause()");
        DBLog.d(LOGTAG, "mStationPlayIndex =" + mStationPlayIndex);
        // Persists the current-station selection before leaving: -1 clears it; otherwise the
        // stored station is kept and paired with the playing index, and saveData writes both with
        // the list.
        if (mStationPlayIndex == -1) {
            mFmSharePreference.setCurrentStation(null, -1);
        } else {
            mFmSharePreference.setCurrentStation(mFmSharePreference.getCurrentStation(),
                    mStationPlayIndex);
        }
        mFmSharePreference.saveData();
        super.onPause();
        DBLog.d(LOGTAG, "- onPause()");
    }

    /**
     * Creates the preference store on the application context and a placeholder station at the
     * base frequency, which later paths overwrite; returns true only when both references are set.
     */
    private boolean initModelData() {
        boolean result = false;
        DBLog.d(LOGTAG, "+ initModelData()");
        mFmSharePreference = new FMSharePreference(getActivity().getApplicationContext());
        if (null == mFmSharePreference) {
            DBLog.e(LOGTAG, "mFmSharePreference is null, new failed!");
        } else {
            mCurrentStationInfo = new StationInfo("name", mBaseFre);
            if (null == mCurrentStationInfo) {
                DBLog.e(LOGTAG, "mCurrentStationInfo is null, new failed!");
            } else {
                DBLog.d(LOGTAG, "- initModelData()");
                result = true;
            }
        }
        return result;
    }

    // when click list item of favor list activity ,then listen the selected
    // station
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DBLog.d(LOGTAG, "+ onItemClick()");
        // Row views come from the favoritelist_sharp layout, whose root is cast to RelativeLayout
        // here; name and frequency are read back from the views because getItem returns null.
        RelativeLayout itemLayout = (RelativeLayout) view;
        TextView tv_name = (TextView) itemLayout.findViewById(R.id.fav_name);
        TextView tv_frequency = (TextView) itemLayout.findViewById(R.id.fav_frequency);
        String fre = tv_frequency.getText().toString();
        // An empty frequency text marks a row with no usable frequency, so a toast is shown and
        // nothing is tuned.
        if (fre.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toste_three,
                    Toast.LENGTH_SHORT).show();
        } else {

            // Keeps the text before the first "M", so a label such as "98.1MHz" gives "98.1" for
            // Double.valueOf; a non-empty label with no "M" makes indexOf return -1 and substring
            // throw.
            fre = fre.substring(0, fre.indexOf("M"));
            String stationNameString = tv_name.getText().toString();
            mCurrentStationInfo.setName(stationNameString);
            mCurrentStationInfo.setFrequency(Double.valueOf(fre));
            // The id equals the position because FavListAdapter.getItemId returns the position.
            mCurrentStationIndex = (int) id;
            mFmSharePreference.setCurrentStation(mCurrentStationInfo, mCurrentStationIndex);
            // When the FM flag from the intent is set, the choice is returned to the caller as an
            // activity result, the fragment is closed through listenStation, and playback is
            // requested only if the radio is on.
            if (mOnOrOff) {
                Intent data = new Intent();
                data.putExtra(Constants.STATION_NAME, stationNameString);
                data.putExtra(Constants.STATION_FRE, Double.valueOf(fre));
                data.putExtra(Constants.STATION_INDEX, mCurrentStationIndex);
                getActivity().setResult(getActivity().RESULT_OK, data);
                listenStation();
                if (mFMRadioActivity.isFmOn()) {
                    mFMRadioActivity.playClickFavorListStation(stationNameString, Double.valueOf(fre),
                            mCurrentStationIndex);
                } else {
                    DBLog.e("shaw", " FavoriteListFragment  item click but FM not on");
                }
            }
            DBLog.d(LOGTAG, "- onItemClick()");
        }
    }

    /**
     * Tunes to mCurrentStationInfo by leaving this screen: a frequency of 0 means an empty row,
     * and anything outside 87.5–108.0 MHz is rejected with a toast. For example, 107.9 passes and
     * 108.1 is rejected. On success this fragment is removed and the action bar switches to
     * navigation item 0.
     */
    private void listenStation() {
        double frequency = mCurrentStationInfo.getFrequency();
        if (frequency == 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toste_three,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (frequency < mBaseFre || frequency > 108.0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.toste_seven,
                        Toast.LENGTH_LONG).show();
                return;
            }
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(this);
            ft.commit();
            ActionBar actionBar = mFMRadioActivity.getFMRadioActionBar();
            actionBar.setSelectedNavigationItem(0);
            mFMRadioActivity.updateListNavigation();
        }
    }

    /**
     * update the list
     */
    protected void updateListView() {
        // Rebuilds the adapter from scratch on every call, so any change to the stored list shows
        // up only after this runs.
        DBLog.d(LOGTAG, "+ updateListView()");
        ArrayList<HashMap<String, Object>> stations = mFmSharePreference.getAllStation();
        DBLog.d(LOGTAG, "stations.size() = " + stations.size());
        // With no favourites the list is hidden and the empty-state text and image are shown
        // instead; otherwise the reverse.
        if (stations.size() == 0) {
            getListView().setVisibility(View.INVISIBLE);
            mNoFaView.setVisibility(View.VISIBLE);
            mNoFaImageView.setVisibility(View.VISIBLE);
        } else {
            DBLog.d(LOGTAG, "set Invisible ");
            getListView().setVisibility(View.VISIBLE);
            mNoFaView.setVisibility(View.INVISIBLE);
            mNoFaImageView.setVisibility(View.INVISIBLE);
        }
        FavListAdapter adapter = new FavListAdapter(stations);
        if (null != adapter) {
            setListAdapter(adapter);
        } else {
            DBLog.e(LOGTAG, "adapter is null, new failed!");
        }
        DBLog.d(LOGTAG, "- updateListView()");
    }

    /**
     * Adapts the list of maps returned by getAllStation, each holding the display frequency and
     * name under the STATION_FRE and STATION_NAME keys. getItem returns null, so callers read row
     * data from the views or the maps, never through the adapter.
     */
    class FavListAdapter extends BaseAdapter {

        ArrayList<HashMap<String, Object>> mData;

        public FavListAdapter(ArrayList<HashMap<String, Object>> stations) {
            mData = stations;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, which onItemClick relies on to get the favourite index.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the ListView has no recycled view to reuse; the children
            // are then re-bound on every call.
            if (convertView == null) {
                LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(
                        getActivity().LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(
                        R.layout.favoritelist_sharp, null);
            }
            TextView frequence = (TextView) convertView.findViewById(R.id.fav_frequency);
            TextView name = (TextView) convertView.findViewById(R.id.fav_name);
            ImageView more = (ImageView) convertView.findViewById(R.id.more);
            ImageView listening = (ImageView) convertView.findViewById(R.id.listening);
            HashMap<String, Object> data = mData.get(position);
            // Map values are stored as strings, for example a frequency label ending in "MHz", and
            // shown as-is.
            frequence.setText((String) data.get(Constants.STATION_FRE));
            name.setText((String) data.get(Constants.STATION_NAME));
            // Each row bind queries the preference store again and overwrites mStationPlayIndex,
            // so the marker always follows the activity's current frequency.
            mStationPlayIndex = getCurrentStationIndex();
            DBLog.d(LOGTAG, "mStationPlayIndex = " + mStationPlayIndex + ";position = " + position);

            // mark the station that is playing now
            if (mStationPlayIndex == position && mFMRadioActivity.getFmIsOn()) {
                listening.setVisibility(View.VISIBLE);
            } else {
                listening.setVisibility(View.INVISIBLE);
            }

            // The overflow icon asks its own view to show a context menu instead of opening a
            // popup.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DBLog.e(LOGTAG, "more click ,show context Menu");
                    view.showContextMenu();
                }
            });
            return convertView;
        }

        /**
         * Shows the same delete/edit menu as a popup anchored to a row. On selection it copies
         * that row's frequency and name into mCurrentStationInfo and sets mCurrentStationIndex,
         * then opens the matching dialog, which reads those fields.
         */
        private void showPopupMenu(View view, final int position, final HashMap<String, Object> data) {
            PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), view);
            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String fre = (String) data.get(Constants.STATION_FRE);
                    // An empty frequency is stored as 0.0, which listenStation treats as "no
                    // frequency".
                    if (!fre.equals("")) {
                        fre = fre.substring(0, fre.indexOf("M"));
                        mCurrentStationInfo.setFrequency(Double.valueOf(fre));
                    } else {
                        mCurrentStationInfo.setFrequency(0.0);
                    }
                    String stationNameString = (String) data.get(Constants.STATION_NAME);
                    mCurrentStationInfo.setName(stationNameString);
                    mCurrentStationIndex = position;
                    DBLog.d(LOGTAG, "onMenuItemClick position = " + position);
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // delete the station from the list
                            if (null == mFragmentManager.findFragmentByTag(FavorListDialogFragment.TAG)) {
                                FavorListDialogFragment favorListDeleteDialog = new FavorListDialogFragment(Constants.DIALOG_DEL);
                                mFragmentManager.beginTransaction().add(favorListDeleteDialog, FavorListDialogFragment.TAG).commit();
                            }
                            return true;
                        case R.id.edit:
                            if (null == mFragmentManager.findFragmentByTag(FavorListDialogFragment.TAG)) {
                                FavorListDialogFragment favorListEditDialog = new FavorListDialogFragment(Constants.DIALOG_EDIT);
                                mFragmentManager.beginTransaction().add(favorListEditDialog, FavorListDialogFragment.TAG).commit();
                            }
                            return true;
                        default:
                            return true;
                    }
                }

            });
            popup.show();
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Depends on onCreateContextMenu having stored the pressed row's index and data, which the
        // delete and edit dialogs use; any other menu id is passed to the superclass.
        int id = item.getItemId();
        if (id == R.id.delete) {
            // delete the station from the list
            if (null == mFragmentManager.findFragmentByTag(FavorListDialogFragment.TAG)) {
                FavorListDialogFragment favorListDeleteDialog = new FavorListDialogFragment(
                        Constants.DIALOG_DEL);
                mFragmentManager.beginTransaction().add(favorListDeleteDialog, FavorListDialogFragment.TAG)
                        .commit();
            }
        } else if (id == R.id.edit) {
            if (null == mFragmentManager.findFragmentByTag(FavorListDialogFragment.TAG)) {
                FavorListDialogFragment favorListEditDialog = new FavorListDialogFragment(
                        Constants.DIALOG_EDIT);
                mFragmentManager.beginTransaction().add(favorListEditDialog, FavorListDialogFragment.TAG).commit();
            }
        }
        return super.onContextItemSelected(item);
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the context menu and records the long-pressed row. menuInfo must be an
        // AdapterContextMenuInfo, which holds when the menu comes from the list, because its
        // position and target view identify the row.
        DBLog.e(LOGTAG, "onCreateContextMenu");
        MenuInflater inflater = getActivity().getMenuInflater();
        if (null != inflater) {
            inflater.inflate(R.menu.popup_menu, menu);
        } else {
            DBLog.e(LOGTAG, "inflater is null, getMenuInflater() failed!");
        }
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mCurrentStationIndex = mi.position;

        TextView tv_frequency = (TextView) ((RelativeLayout) mi.targetView)
                .findViewById(R.id.fav_frequency);
        TextView tv_name = (TextView) ((RelativeLayout) mi.targetView).findViewById(R.id.fav_name);
        String fre = tv_frequency.getText().toString();
        String stationNameString = tv_name.getText().toString();
        // Same parsing as onItemClick: the text before "M" becomes the frequency, and an empty
        // label becomes 0.0.
        if (!fre.equals("")) {
            fre = fre.substring(0, fre.indexOf("M"));
            mCurrentStationInfo.setFrequency(Double.valueOf(fre));
        } else {
            mCurrentStationInfo.setFrequency(0.0);
        }
        mCurrentStationInfo.setName(stationNameString);
        DBLog.d(LOGTAG, "onMenuItemClick position = " + mCurrentStationIndex);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * to add the new station to the list
     */
    private void setStationInfo(String addNameString, String freString) {
        // Validates and stores a new favourite from the add dialog. Both fields empty does
        // nothing, a lone "." or an out-of-range value shows the range toast, and a name without a
        // frequency shows a prompt. Duplicates found by the preference store abort with a toast;
        // otherwise the station is added, saved and the list is refreshed.
        DBLog.d(LOGTAG, "+ setStationInfo");
        // Trimming makes a name of only spaces count as empty, so it later gets the default
        // channel name.
        if (addNameString != null && addNameString.length() > 0){
            addNameString = addNameString.trim();
        }
        boolean emptyNameFlag = addNameString.equals("");
        boolean emptyFreFlag = freString.equals("");
        // A lone "." passes the input filter but cannot be parsed as a number, so it is treated as
        // an out-of-range entry.
        boolean isDot = freString.equals(".");

        // Both fields empty is a silent no-op: the dialog is already gone and nothing is saved.
        if (emptyNameFlag && emptyFreFlag) {
            // nothing entered, nothing to save
        } else if(isDot){
            Toast.makeText(getActivity().getApplicationContext(), R.string.toste_seven, Toast.LENGTH_LONG).show();
            return;
        } else if (emptyFreFlag) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toste_one,
                    Toast.LENGTH_SHORT).show();
        } else {
            double frequency = Double.valueOf(freString);
            DBLog.d(LOGTAG, "frequency = " + frequency + "emptyFreFlag = " + emptyFreFlag);
            // Range check against 87.5–108 MHz; for example, 80 is rejected here, while 98.14
            // passes and becomes 98.1 after formatFrequency.
            if ((frequency < mBaseFre || frequency > mMaxFre) && (!emptyFreFlag)) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.toste_seven,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // A blank name is replaced by the new_channel string before the duplicate check, so
            // the check sees the name that will actually be stored.
            if (emptyNameFlag) {
                addNameString = getActivity().getApplicationContext().getString(R.string.new_channel);
            }
            // Format the input frequency
            frequency = formatFrequency(frequency);
            // Check if the station has exist or not, if existed,
            // display toast with reason.
            mCurrentStationInfo.setName(addNameString);
            mCurrentStationInfo.setFrequency(frequency);
            // The result codes map to toasts: -1 a save failure, 1 a name already in the list, 2 a
            // frequency already in the list; any other value lets the add go ahead.
            int checkResult = mFmSharePreference.checkFavStationInfo(mCurrentStationInfo);
            switch (checkResult) {
            case -1:
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.station_save_fail, Toast.LENGTH_SHORT).show();
                DBLog.d(LOGTAG, "- setStationInfo");
                return;
            case 1:
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.station_name_exist, Toast.LENGTH_SHORT)
                        .show();
                DBLog.d(LOGTAG, "- setStationInfo");
                return;
            case 2:
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.station_freq_exist, Toast.LENGTH_SHORT).show();
                DBLog.d(LOGTAG, "- setStationInfo");
                return;
            default:
                break;
            }

            if (emptyNameFlag) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.toast_not_set_name,
                        Toast.LENGTH_LONG).show();
            }

            // A non-empty name that StationInfo rejects is also replaced by the default channel
            // name, with a toast explaining why.
            boolean checkResultName = StationInfo.isValidFileName(addNameString);
            if (!emptyNameFlag && !checkResultName) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.toaset_invalid_name,
                        Toast.LENGTH_LONG).show();
                addNameString = getActivity().getApplicationContext().getString(
                        R.string.new_channel);
            }

            mCurrentStationInfo.setName(addNameString);
            mCurrentStationInfo.setFrequency(frequency);
            // The entry is added, written to storage and then shown, so the list reflects what was
            // saved.
            mFmSharePreference.addToFavList(mCurrentStationInfo);
            mFmSharePreference.saveData();
            updateListView();
            DBLog.d(LOGTAG, "- setStationInfo");

        }

    }

    /**
     * Dialog host whose kind is chosen by an id stored in its arguments under "DialogID"; it reads
     * and writes the outer fragment's shared station fields and is always added under TAG.
     */
    public class FavorListDialogFragment extends DialogFragment {
        public static final String TAG = "FavorListDialogFragment";

        public FavorListDialogFragment(int dialogId) {
            Bundle args = new Bundle();
            args.putInt("DialogID", dialogId);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Each case builds and returns its dialog; an unknown id, or a case whose builder
            // returned null, falls through to the superclass dialog.
            int mDialogId = getArguments().getInt("DialogID");
            Context mContext = getActivity();
            
            // The light dialog theme is applied only to the inflated content views; the
            // AlertDialog builders below use the activity context directly.
            Context wrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog);
            LayoutInflater factory = LayoutInflater.from(wrapper);
            Dialog dialog;
            switch (mDialogId) {
                // Add dialog: a name field and a frequency field prefilled with the activity's
                // current frequency, plus a label showing the allowed range.
                case Constants.DIALOG_FAV: {
                    View textEntryViewTwo = factory.inflate(R.layout.favoritedialog, null);
                    if (null == textEntryViewTwo) {
                        DBLog.e(LOGTAG, "textEntryViewTwo is null, inflate() failed!");
                    }

                    TextView freTextView = (TextView) textEntryViewTwo.findViewById(R.id.frequency_view);

                    // Two fraction digits, so the bounds read as "87.50" and "108.00" in the range
                    // label.
                    DecimalFormat df = new DecimalFormat("0.00");
                    String freBound = getActivity().getString(R.string.frequncy_name,
                            df.format(mBaseFre), df.format(mMaxFre));
                    freTextView.setText(freBound);

                    final EditText nameEditText = (EditText) textEntryViewTwo.findViewById(R.id.favname_edit);
                    final EditText freEditText = (EditText) textEntryViewTwo.findViewById(R.id.frequency_edit);
                    // The custom filter limits digits after the decimal point and then the length
                    // filter caps the text at five characters, applied in that order.
                    freEditText.setFilters(new InputFilter[] { filter,
                                                               new InputFilter.LengthFilter(MAX_STATION_FREQUENCY_LENGTH) });
                    // Initial the frequency value to current frequency
                    freEditText.setText(FMRadioActivity.getCurrentStringFre());

                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
                    aBuilder.setIcon(R.drawable.ic_dialog_menu_generic);
                    aBuilder.setTitle(R.string.add_favorite_title);
                    aBuilder.setView(textEntryViewTwo);
                    aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The fragment is removed first; the field contents are still readable
                            // through the captured EditText references.
                            removeDialog();
                            String addNameString = nameEditText.getText().toString();
                            String freString = freEditText.getText().toString();
                            setStationInfo(addNameString, freString);
                        }
                    });
                    aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog();
                        }
                    });
                    AlertDialog addFavaAlertDialog = aBuilder.create();
                    if (null != addFavaAlertDialog) {
                        // Shows the keyboard on the name field half a second later, once the
                        // dialog is on screen; the NullPointerException catch covers getActivity()
                        // returning null if the fragment has been detached by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputMethodManager inputmanager = (InputMethodManager) getActivity()
                                            .getApplicationContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputmanager.showSoftInput(nameEditText, 0);
                                } catch (java.lang.NullPointerException e) {
                                }
                            }
                        }, 500);
                        return addFavaAlertDialog;
                    }
                }
                    break;
                // Delete confirmation for the row in mCurrentStationIndex.
                case Constants.DIALOG_DEL: {
                    View textEntryViewDel = factory.inflate(
                                                            R.layout.dialog_deletestar, null);
                    if (null == textEntryViewDel) {
                        DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
                    }

                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
                    aBuilder.setIcon(R.drawable.alert_dialog_icon);
                    aBuilder.setTitle(R.string.delete);
                    aBuilder.setView(textEntryViewDel);
                    aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // After removing the row, the playing index is kept consistent:
                            // deleting the playing row clears it, and deleting an earlier row
                            // shifts it down by one. For example, with station 3 playing, deleting
                            // row 1 makes it 2.
                            mFmSharePreference.removeOne(mCurrentStationIndex);
                            if (mCurrentStationIndex == mStationPlayIndex) {
                                mStationPlayIndex = -1;
                                mFmSharePreference.setCurrentStation(null, -1);
                            } else if (mCurrentStationIndex < mStationPlayIndex) {
                                mStationPlayIndex--;
                            }
                            // The list is redrawn, then the change is saved, then a toast confirms
                            // the deletion.
                            updateListView();
                            mFmSharePreference.saveData();
                            Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.toast_delete_station, Toast.LENGTH_LONG).show();
                        }
                    });
                    aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog = aBuilder.create();
                    if (null != dialog) {
                        return dialog;
                    }
                }
                    break;
                // Edit dialog, prefilled from mCurrentStationInfo as set by the context menu or
                // popup.
                case Constants.DIALOG_EDIT: {
                    View textEntryViewEdit = factory.inflate(
                                                             R.layout.favoritedialog, null);
                    if (null == textEntryViewEdit) {
                        DBLog.e(LOGTAG, "textEntryViewEdit is null, inflate() failed!");
                    }

                    TextView freTextView = (TextView) textEntryViewEdit.findViewById(R.id.frequency_view);
                    DecimalFormat df = new DecimalFormat("0.00");
                    String freBound = getActivity().getString(R.string.frequncy_name,
                            df.format(mBaseFre), df.format(mMaxFre));
                    freTextView.setText(freBound);
                    final EditText favNameEditText = (EditText) textEntryViewEdit.findViewById(R.id.favname_edit);
                    final EditText favFreEditText = (EditText) textEntryViewEdit.findViewById(R.id.frequency_edit);
                    favFreEditText.setFilters(new InputFilter[] { filter,
                                                                  new InputFilter.LengthFilter(MAX_STATION_FREQUENCY_LENGTH) });
                    String stationNameString = mCurrentStationInfo.getName();
                    Double stationFre = mCurrentStationInfo.getFrequency();
                    favNameEditText.setText(stationNameString);
                    // Double.toString gives text such as "98.1", which editStationInfo later
                    // compares against to detect that nothing changed.
                    favFreEditText.setText(stationFre.toString());

                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
                    aBuilder.setIcon(R.drawable.ic_dialog_menu_generic);
                    aBuilder.setTitle(R.string.edit);
                    aBuilder.setView(textEntryViewEdit);
                    aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog();
                            String nameString = favNameEditText.getText().toString();
                            String freString = favFreEditText.getText().toString();
                            editStationInfo(nameString, freString);
                        }
                    });
                    aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog();
                        }
                    });
                    AlertDialog editFavAlertDialog = aBuilder.create();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                InputMethodManager inputmanager = (InputMethodManager) getActivity()
                                        .getApplicationContext().getSystemService(
                                                                                  Context.INPUT_METHOD_SERVICE);
                                inputmanager.showSoftInput(favNameEditText, 0);
                            } catch (java.lang.NullPointerException e) {
                            }
                        }
                    }, 500);
                    if (null != editFavAlertDialog) {
                        return editFavAlertDialog;
                    }
                    break;
                }
                // Same removal and playing-index adjustment as the delete dialog, but the dialog
                // fragment is removed first, and there is no save and no toast here.
                case Constants.DIALOG_WARNING: {
                    View textEntryViewDel = factory
                        .inflate(R.layout.dialog_del_warning, null);
                    if (null == textEntryViewDel) {
                        DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
                    }

                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
                    aBuilder.setIcon(R.drawable.alert_dialog_icon);
                    aBuilder.setTitle(R.string.warning);
                    aBuilder.setView(textEntryViewDel);
                    aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog();
                            mFmSharePreference.removeOne(mCurrentStationIndex);
                            // when delete the fav station ,if it equals the current station,
                            // clear the current station
                            if (mCurrentStationIndex == mStationPlayIndex) {
                                mStationPlayIndex = -1;
                                mFmSharePreference.setCurrentStation(null, -1);
                            } else if (mCurrentStationIndex < mStationPlayIndex) {
                                mStationPlayIndex--;
                            }
                            updateListView();
                        }
                    });
                    aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog = aBuilder.create();
                    if (null != dialog) {
                        return dialog;
                    }
                    break;
                }
                // Confirmation that sends the selected station back as the activity result with
                // the turn-on extra set, then leaves through listenStation.
                case Constants.DIALOG_Determine: {
                    View textEntryViewDel = factory.inflate(
                                                            R.layout.dialog_determine, null);
                    if (null == textEntryViewDel) {
                        DBLog.e(LOGTAG, "textEntryViewDel is null, inflate() failed!");
                    }

                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
                    aBuilder.setIcon(R.drawable.alert_dialog_icon);
                    aBuilder.setTitle(R.string.determine);
                    aBuilder.setView(textEntryViewDel);
                    aBuilder.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent data = new Intent();
                            data.putExtra(Constants.STATION_NAME, mCurrentStationInfo.getName());
                            data.putExtra(Constants.STATION_FRE, mCurrentStationInfo.getFrequency());
                            data.putExtra(Constants.STATION_INDEX, mCurrentStationIndex);
                            data.putExtra(Constants.ONOFF_TurnFMRadio, true);

                            getActivity().setResult(getActivity().RESULT_OK, data);
                            listenStation();
                        }
                    });
                    aBuilder.setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog = aBuilder.create();
                    if (null != dialog) {
                        return dialog;
                    }
                    break;
                }
                default:
                    break;
            }

            return super.onCreateDialog(savedInstanceState);
        }

    }

    // format the frequency to one decimal place
    public Double formatFrequency(double fre) {
        // The US locale makes the output use "." as the decimal separator, which Double.valueOf
        // requires. Exactly one fraction digit is kept, so 98.16 becomes "98.2" and then 98.2, and
        // 100 becomes "100.0". Grouping does not affect values in the 87.5–108 range.
        NumberFormat Nf = NumberFormat.getInstance(Locale.US);
        if (Nf instanceof DecimalFormat) {
            ((DecimalFormat) Nf).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) Nf).setGroupingUsed(true);
            ((DecimalFormat) Nf).setMaximumFractionDigits(1);
            ((DecimalFormat) Nf).setMinimumFractionDigits(1);
        }
        String freString = Nf.format(fre);
        return Double.valueOf(freString);
    }

    /**
     * Dialog ids plus keys shared by intents and the station maps; STATION_FRE and STATION_NAME
     * serve both as map keys and as intent extra names.
     */
    public static class Constants {
        private static final int DIALOG_FAV = 0x01;
        private static final int DIALOG_DEL = 0X02;
        private static final int DIALOG_EDIT = 0x03;
        private static final int DIALOG_WARNING = 0x04;
        private static final int DIALOG_Determine = 0X05;
        private static final String STATION_NAME = "name";
        private static final String STATION_FRE = "frequency";
        private static final String STATION_INDEX = "station_index";
        private static final String ONOFF_FLAG = "onoffflag";
        /**
         * Holds the same key string as ONOFF_FLAG, so the extra set in the confirmation dialog is
         * stored under the same key that onActivityCreated reads the on/off flag from.
         */
        private static final String ONOFF_TurnFMRadio = "onoffflag";
        private static final String DEFAULT_FRE = "87.50";
        private static final String STATIONPLAY_FLAG = "stationplay_flag";
        private static final String STATIONPLAY_INDEX = "stationplay_index";
        private static final String NO_FRE = "0.0";
        private static final String EXACTMULTIPLE = "EXACTMULTIPLE";
    }

    /**
     * Removes whichever dialog fragment is attached under the shared tag, so any dialog kind can
     * be closed through this single helper.
     */
    public void removeDialog() {
        FavorListDialogFragment mFrag = (FavorListDialogFragment) mFragmentManager
                .findFragmentByTag(FavorListDialogFragment.TAG);
        if (null != mFrag) {
            mFragmentManager.beginTransaction().remove(mFrag).commit();
        }
    }

    /**
     * Restricts the frequency field to at most one digit after the decimal point. Returning null
     * accepts an edit, and returning other text replaces the inserted text. Deletions are always
     * accepted. While the current text parses to a whole number and contains no ".0", input is
     * accepted. Once it has a fraction, input is accepted only before the dot. For example, "98."
     * accepts "1" to give "98.1", after which typing "5" at the end is rejected.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            float newStationFreq = 0;
            try {
                // Unparseable text such as "" or "." leaves the value at 0, which counts as a
                // whole number and so lets input through.
                newStationFreq = Float.parseFloat(dest.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Comparing the value with its truncation detects whether the current text already has
            // a non-zero fraction.
            int newStation = (int) newStationFreq;
            if (start == end) {
                return null;
            } else if ((newStationFreq - newStation == 0)
                    && !dest.toString().contains(".0")) {
        	return dest.subSequence(dstart, dend) + source.toString();
    	    } else {
    	        // With no dot, indexOf returns -1, so dstart is always greater and the insertion
    	        // is dropped.
    	        int dotIndex = dest.toString().indexOf(".");
    	        if (dstart > dotIndex) {
                return dest.subSequence(dstart, dend);
                } else {
                    return (dest.subSequence(dstart, dend) + source.toString());
                }
            }
        }
    };

    /**
     * Closes the dialog fragment through removeDialog when a dialog that uses this listener is
     * cancelled.
     */
    private DialogInterface.OnCancelListener mFavDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            removeDialog();
        }
    };

    private void editStationInfo(String nameString, String freString) {
        // Applies the edit dialog's input to the selected favourite. Unchanged input or an empty
        // field shows a toast, and an out-of-range frequency is rejected. An invalid name falls
        // back to the default channel name. The formatted station is saved only if
        // checkIfCanSaveFav finds no clash with other rows. mCurrentStationInfo is overwritten
        // even when the save is refused, and the list is refreshed either way.
        String oldNameString = mCurrentStationInfo.getName();
        mCurrentStationInfo.getFrequency();
        if (nameString != null && nameString.length() > 0) {
            nameString = nameString.trim();
        }
        boolean emptyNameFlag = nameString.equals("");
        boolean emptyFreFlag = freString.equals("");
        double frequency = 0;
        // Unparseable text leaves the frequency at 0, which the range check below then rejects.
        try {
            frequency = Double.valueOf(freString);
        } catch (NumberFormatException e) {
            DBLog.e(LOGTAG, "NumberFormatException");
        }

        // For example, name "Jazz" at 98.1 left untouched gives the same name and the same "98.1"
        // string, so nothing is saved and toast_twelve is shown.
        if ((oldNameString.equals(nameString) && String.valueOf(mCurrentStationInfo.getFrequency())
                .equals(freString))
                || emptyNameFlag || emptyFreFlag) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toast_twelve,
                    Toast.LENGTH_LONG).show();
        } else {
            if (frequency < mBaseFre || frequency > 108.0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.toste_seven,
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                boolean checkResult = StationInfo.isValidFileName(nameString);
                if (!emptyNameFlag && !checkResult) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.toaset_invalid_name, Toast.LENGTH_LONG).show();
                    nameString = getActivity().getString(R.string.new_channel);
                }
                mCurrentStationInfo.setName(nameString);
                mCurrentStationInfo.setFrequency(formatFrequency(frequency));
                // Passing the edited row's own index lets the duplicate check ignore that row, so
                // keeping its current name or frequency is not reported as a clash.
                if (checkIfCanSaveFav(mCurrentStationInfo, mCurrentStationIndex)) {
                    mFmSharePreference.eidtFavList(mCurrentStationIndex, mCurrentStationInfo);
                    mFmSharePreference.saveData();
                }
                updateListView();
            }

        }

    }

    /**
     * Turns the preference store's check result into a yes/no answer, showing the matching toast
     * for a failure (-1), a duplicate name (1) or a duplicate frequency (2); any other code allows
     * the save. The indices in exceptIndex are excluded from the comparison.
     */
    private boolean checkIfCanSaveFav(StationInfo stationInfo, int... exceptIndex) {
        boolean canSave = false;
        // Check if the station has exist or not, if existed,
        // display toast with reason.
        int checkResult = mFmSharePreference.checkFavStationInfo(stationInfo, exceptIndex);
        switch (checkResult) {
        case -1:
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.station_save_fail, Toast.LENGTH_SHORT).show();
            canSave = false;
            break;
        case 1:
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.station_name_exist, Toast.LENGTH_SHORT).show();
            canSave = false;
            break;
        case 2:
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.station_freq_exist, Toast.LENGTH_SHORT).show();
            canSave = false;
            break;
        default:
            canSave = true;
            break;
        }
        return canSave;
    }

    @Override
    public void onClick(View v) {
        // Both the add-station row and its button land here; the tag check keeps a second dialog
        // from opening while one is already shown.
        if (null == mFragmentManager.findFragmentByTag(FavorListDialogFragment.TAG)) {
            FavorListDialogFragment favorListAddDialog = new FavorListDialogFragment(
                    Constants.DIALOG_FAV);
            mFragmentManager.beginTransaction().add(favorListAddDialog, FavorListDialogFragment.TAG).commit();
        }
    }

}
