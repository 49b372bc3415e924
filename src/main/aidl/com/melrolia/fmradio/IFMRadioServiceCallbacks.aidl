package com.melrolia.fmradio;

/**
 * Events FMRadioService reports to the client that registered through
 * IFMRadioService.registerCallbacks (FMRadioActivity).
 */
interface IFMRadioServiceCallbacks {
    void onTuneStatusChanged();
    void onStationRDSSupported(boolean bRDSSupported);
    void onRadioTextChanged();
    void onProgramServiceChanged();
    void onAlternateFrequencyChanged();
    void onMute(boolean bSoundOn);
    void onStartRecord(int recState);
    void onStopRecord();
    void fmAudioPathChanged(boolean isSpeaker);
    void onEnabled();
    void onDisabled();
    void onAudioUpdate(boolean bStereo);
    void onRdsAFInfo();
    void onSearchListComplete();
    void onSearchAllCallback(int totalChannels, int tunedFreq);
    void stopSearchAll(int totalChannels);
    void normalSeek(int tunedFreq);
    void removeSearchDialog();
    void onSignalStrengthChanged();
    void onTurnOn();
    void onOff();
}
