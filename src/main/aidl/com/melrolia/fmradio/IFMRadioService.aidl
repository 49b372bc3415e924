package com.melrolia.fmradio;

import com.melrolia.fmradio.IFMRadioServiceCallbacks;

/**
 * FMRadioService's binder interface, as FMRadioActivity calls it. Frequencies are in 10 kHz units
 * for tune(); getTunedFrequency() answers in kHz, 0 when nothing is tuned.
 */
interface IFMRadioService {
    boolean fmOn();
    boolean fmOff();
    boolean isFmOn();
    boolean fmReconfigure(boolean isChSpace, boolean isRDS);
    void registerCallbacks(IFMRadioServiceCallbacks cb);
    void unregisterCallbacks();
    boolean routeAudio(int device);
    boolean mute();
    boolean unMute();
    boolean isMuted();
    boolean tune(int frequency);
    boolean seek(boolean up);
    int getTunedFrequency();
    boolean scan(int pty);
    boolean seekPI(int piCode);
    boolean searchStrongStationList(int numStations);
    boolean cancelSearch();
    String getProgramService();
    String getRadioText();
    int getProgramType();
    int getProgramID();
    int[] getSearchList();
    boolean setLowPowerMode(boolean enable);
    int getPowerMode();
    boolean enableAutoAF(boolean bEnable);
    boolean enableStereo(boolean bEnable);
    boolean isAntennaAvailable();
    boolean isWiredHeadsetAvailable();
    void setRadioStateOff();
    void setRadioStateOn();
    void setScreenMode(boolean isScreenMode);
    boolean isScreenMode();
    void setIsRDS(boolean isRDS);
    boolean startRecording();
    void stopRecording();
    String getStationName(String frequency);
    void startSearchAllStation();
    void stopSearchAllStation();
    void changeFMAudioPath();
    boolean getIsSearchStopAll();
}
