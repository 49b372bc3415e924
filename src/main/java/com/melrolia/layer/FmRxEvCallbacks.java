/*
 * One method per receiver event: enabling, tuning, searching, stereo and RDS. FmRxEventListner
 * calls only the enable and disable methods.
 */
package com.melrolia.layer;

/**
 * Receiver events of the FM layer. Enable and disable pass 1 for success.
 */
public interface FmRxEvCallbacks {
    void FmRxEvEnableReceiver(int mEnable);

    void FmRxEvDisableReceiver(int mDisable);

    void FmRxEvRadioTuneStatus(int frequency);

    void FmRxEvRdsLockStatus(boolean bRDSSupported);

    void FmRxEvStereoStatus(boolean stereo);

    void FmRxEvSearchInProgress();

    void FmRxEvSearchComplete(int frequency);

    void FmRxEvSearchListComplete();

    void FmRxEvRdsGroupData();

    void FmRxEvRdsPsInfo();

    void FmRxEvRdsRtInfo();

    void FmRxEvRdsAfInfo();
}
