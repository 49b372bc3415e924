/*
 * Keeps the favourite station list and the current station in memory and persists them to the
 * private "fm_stations" preferences file. The constructor loads once. Adding, editing and removing
 * favourites and setCurrentStation change only the in-memory copy until saveData writes every row
 * back, while loadData and getInitStatinInfo throw unsaved changes away. Each favourite is stored
 * as two keys suffixed with its index, plus a count, so stored rows always run densely from 0.
 * contain and checkFavStationInfo share isSameFrequency, which compares frequencies after rounding
 * to 10 kHz.
 */
package com.melrolia.fmradio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Favourite stations, the current station, the first-launch flag and the menu status, kept in
 * SharedPreferences. Favourites and the current station are held in memory: loadData reads them
 * (the constructor does too) and saveData writes them. The first-launch flag and the menu status
 * are read and written at once.
 */
public class FMSharePreference {
    private static final String PREFS_NAME = "fm_stations";
    private static final String KEY_STATION_COUNT = "station_count";
    /**
     * Row i is kept under these prefixes with i appended, for example "station_name_2" and
     * "station_frequency_2".
     */
    private static final String KEY_STATION_NAME = "station_name_";
    private static final String KEY_STATION_FRE = "station_frequency_";
    private static final String KEY_CURRENT_NAME = "current_name";
    private static final String KEY_CURRENT_FRE = "current_frequency";
    private static final String KEY_CURRENT_INDEX = "current_index";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_SPEAKER_ON = "speaker_on";
    private static final String KEY_MUTE = "mute";

    /** Map keys of the rows getAllStation returns. */
    private static final String STATION_NAME = "name";
    private static final String STATION_FRE = "frequency";

    private SharedPreferences mPrefs;
    /**
     * Holds copies, never the caller's objects; a position in this list is the favourite index
     * that contain, eidtFavList and removeOne use.
     */
    private ArrayList<StationInfo> mStations = new ArrayList<StationInfo>();
    private StationInfo mCurrentStation;
    /**
     * -1 when nothing has been stored; setCurrentStation stores whatever index it is given.
     */
    private int mCurrentIndex = -1;

    public FMSharePreference(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadData();
    }

    public void loadData() {
        mStations.clear();
        // A missing count reads as 0, so a fresh preferences file loads an empty list.
        int count = mPrefs.getInt(KEY_STATION_COUNT, 0);
        for (int i = 0; i < count; i++) {
            // Frequencies are stored as text. A row whose frequency key is missing loads with
            // frequency 0, which StationInfo treats as no frequency.
            mStations.add(new StationInfo(mPrefs.getString(KEY_STATION_NAME + i, ""),
                    Double.valueOf(mPrefs.getString(KEY_STATION_FRE + i, "0"))));
        }
        // The frequency key alone decides whether a current station exists; a stored name without
        // it is ignored.
        String currentFre = mPrefs.getString(KEY_CURRENT_FRE, null);
        if (currentFre == null) {
            mCurrentStation = null;
        } else {
            mCurrentStation = new StationInfo(mPrefs.getString(KEY_CURRENT_NAME, null),
                    Double.valueOf(currentFre));
        }
        mCurrentIndex = mPrefs.getInt(KEY_CURRENT_INDEX, -1);
    }

    public void saveData() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Read before the count is overwritten, so the loop below knows how many old rows to
        // delete.
        int oldCount = mPrefs.getInt(KEY_STATION_COUNT, 0);
        editor.putInt(KEY_STATION_COUNT, mStations.size());
        for (int i = 0; i < mStations.size(); i++) {
            editor.putString(KEY_STATION_NAME + i, mStations.get(i).getName());
            // String.valueOf(98.1) gives "98.1", which loadData parses back to the same double.
            editor.putString(KEY_STATION_FRE + i, String.valueOf(mStations.get(i).getFrequency()));
        }
        // Deletes rows beyond the new count: if 3 rows were stored and 1 remains, the keys of rows
        // 1 and 2 are removed.
        for (int i = mStations.size(); i < oldCount; i++) {
            editor.remove(KEY_STATION_NAME + i);
            editor.remove(KEY_STATION_FRE + i);
        }
        if (mCurrentStation == null) {
            editor.remove(KEY_CURRENT_NAME);
            editor.remove(KEY_CURRENT_FRE);
        } else {
            editor.putString(KEY_CURRENT_NAME, mCurrentStation.getName());
            editor.putString(KEY_CURRENT_FRE, String.valueOf(mCurrentStation.getFrequency()));
        }
        editor.putInt(KEY_CURRENT_INDEX, mCurrentIndex);
        // apply updates the shared in-memory preferences at once and writes the file in the
        // background, so an FMSharePreference built right afterwards already sees the data.
        editor.apply();
    }

    /**
     * The favourites in order, each a map with "name" and "frequency", the frequency as display
     * text such as "98.1 MHz".
     */
    public ArrayList<HashMap<String, Object>> getAllStation() {
        // Builds new maps on every call, so changing them does not change the favourites.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (StationInfo station : mStations) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(STATION_NAME, station.getName());
            // The text follows StationInfo.mFractionDigits: 98.1 gives "98.1 MHz" with one digit
            // and "98.10 MHz" with two.
            map.put(STATION_FRE, StationInfo.formatDoubleFreqToStr(station.getFrequency()) + " MHz");
            list.add(map);
        }
        return list;
    }

    /** Appends a copy of the station and returns its index. */
    public int addToFavList(StationInfo stationInfo) {
        // Copied, so a later setName or setFrequency on the caller's object leaves the favourite
        // unchanged. Duplicates are accepted here; checkFavStationInfo is the check for them.
        mStations.add(new StationInfo(stationInfo.getName(), stationInfo.getFrequency()));
        return mStations.size() - 1;
    }

    public void eidtFavList(int index, StationInfo stationInfo) {
        // An index outside the list is ignored without error.
        if (index >= 0 && index < mStations.size()) {
            mStations.set(index, new StationInfo(stationInfo.getName(), stationInfo.getFrequency()));
        }
    }

    public void removeOne(int index) {
        if (index >= 0 && index < mStations.size()) {
            // Rows after the removed one move down by one index.
            mStations.remove(index);
        }
    }

    public void removeAll() {
        mStations.clear();
    }

    /**
     * The first favourite whose frequency equals the given MHz text ("98.1" and "98.10" alike),
     * or null.
     */
    public StationIndexAndName contain(String frequency) {
        // Double.valueOf throws NumberFormatException for text that is not a number.
        double fre = Double.valueOf(frequency);
        for (int i = 0; i < mStations.size(); i++) {
            // Only the first match is returned: with rows 88.0 and 98.1, the text "98.10" rounds
            // to 9810 and gives index 1.
            if (isSameFrequency(mStations.get(i).getFrequency(), fre)) {
                return new StationIndexAndName(i, mStations.get(i).getName());
            }
        }
        return null;
    }

    /**
     * -1 when there is no station to save, 1 when another favourite has its name, 2 when another
     * has its frequency, 0 otherwise. Rows in exceptIndex are skipped.
     */
    public int checkFavStationInfo(StationInfo stationInfo, int... exceptIndex) {
        if (stationInfo == null) {
            return -1;
        }
        int result = 0;
        for (int i = 0; i < mStations.size(); i++) {
            if (isExcepted(i, exceptIndex)) {
                continue;
            }
            StationInfo station = mStations.get(i);
            // A name clash returns at once, even after a frequency clash, so 1 outranks 2. Rows
            // ("A", 98.1) and ("B", 90.0) checked against ("B", 98.1) give 1.
            if (station.getName().equals(stationInfo.getName())) {
                return 1;
            }
            // Scanning continues after a frequency match, because a later row may still clash by
            // name.
            if (isSameFrequency(station.getFrequency(), stationInfo.getFrequency())) {
                result = 2;
            }
        }
        return result;
    }

    /** Stores a copy of the station with its favourite index; null clears the station. */
    public void setCurrentStation(StationInfo stationInfo, int index) {
        if (stationInfo == null) {
            mCurrentStation = null;
        } else {
            mCurrentStation = new StationInfo(stationInfo.getName(), stationInfo.getFrequency());
        }
        // The index is kept as given and is not checked against the list.
        mCurrentIndex = index;
    }

    public StationInfo getCurrentStation() {
        return mCurrentStation;
    }

    /** Reads the stored data again and returns the current station. */
    public StationInfo getInitStatinInfo() {
        // Reloading also replaces the in-memory favourites, so changes not yet saved are lost.
        loadData();
        return mCurrentStation;
    }

    public boolean isFirstLaunch() {
        // Reads true until diableFirstLaunch has stored false.
        return mPrefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void diableFirstLaunch() {
        // Written immediately, independently of saveData.
        mPrefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    public MenuStatus loadMenuStatusData() {
        MenuStatus menuStatus = new MenuStatus();
        // Both flags read as false when they have never been saved.
        menuStatus.setSpeakerOn(mPrefs.getBoolean(KEY_SPEAKER_ON, false));
        menuStatus.setMute(mPrefs.getBoolean(KEY_MUTE, false));
        return menuStatus;
    }

    public void saveMenuStatus(MenuStatus menuStatus) {
        mPrefs.edit().putBoolean(KEY_SPEAKER_ON, menuStatus.getIsSpeakerOn())
                .putBoolean(KEY_MUTE, menuStatus.getIsMute()).apply();
    }

    /** Frequencies in MHz are the same when they round to the same 10 kHz. */
    private static boolean isSameFrequency(double fre1, double fre2) {
        // 98.1 * 100 is 9809.999..., which rounds to 9810, the same as 98.10 and 98.104, while
        // 98.2 gives 9820.
        return Math.round(fre1 * 100) == Math.round(fre2 * 100);
    }

    private static boolean isExcepted(int index, int... exceptIndex) {
        // An empty exceptIndex skips no row.
        for (int except : exceptIndex) {
            if (except == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * The favourite index and name of the match that contain returns.
     */
    public static class StationIndexAndName {
        public int index;
        public String name;

        StationIndexAndName(int index, String name) {
            this.index = index;
            this.name = name;
        }
    }

    /**
     * Speaker and mute flags, which the outer class loads and saves apart from saveData.
     */
    public static class MenuStatus {
        private boolean mIsSpeakerOn;
        private boolean mIsMute;

        public boolean getIsSpeakerOn() {
            return mIsSpeakerOn;
        }

        public void setSpeakerOn(boolean isSpeakerOn) {
            mIsSpeakerOn = isSpeakerOn;
        }

        public boolean getIsMute() {
            return mIsMute;
        }

        public void setMute(boolean isMute) {
            mIsMute = isMute;
        }
    }
}
