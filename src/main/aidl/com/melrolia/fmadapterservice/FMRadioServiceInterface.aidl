package com.melrolia.fmadapterservice;

/**
 * Client side of the FM adapter service, the app that drives the chip. FMRadioService binds it by
 * action com.melrolia.fmadapterservice.action.FM_REMOTE_SERVICE. The *Async calls return at once;
 * their results come back as com.melrolia.fmmessage broadcasts. Frequencies go in as MHz, but
 * initService's in 10 kHz units; getFrequency() answers in kHz, 0 when nothing is tuned.
 */
interface FMRadioServiceInterface {
    boolean isServiceInit();
    boolean isDeviceOpen();
    boolean isPowerUp();
    void initService(int frequency);
    oneway void powerUpAsync(float frequency);
    oneway void powerDownAsync();
    oneway void tuneStationAsync(float frequency);
    oneway void seekStationAsync(float frequency, boolean up);
    int getFrequency();
    oneway void setMuteAsync(boolean mute);
    void setStereoMono(boolean mono);
    oneway void activeAFAsync();
    void setSpeakerPhoneOn(boolean on);
    oneway void startRecordingAsync();
    oneway void stopRecordingAsync();
}
