/*
 * Empty bodies for every FmRxEvCallbacks method, so a listener passed to
 * FmRxEventListner.startListner can extend this class and override only the events it reacts to.
 * Any event it leaves alone is dropped with no effect.
 */
package com.melrolia.layer;

/**
 * Ignores every event; subclasses override the ones they handle.
 */
public class FmRxEvCallbacksAdaptor implements FmRxEvCallbacks {
    public void FmRxEvEnableReceiver(int mEnable) {
    }

    public void FmRxEvDisableReceiver(int mDisable) {
    }

    public void FmRxEvRadioTuneStatus(int frequency) {
    }

    public void FmRxEvRdsLockStatus(boolean bRDSSupported) {
    }

    public void FmRxEvStereoStatus(boolean stereo) {
    }

    public void FmRxEvSearchInProgress() {
    }

    public void FmRxEvSearchComplete(int frequency) {
    }

    public void FmRxEvSearchListComplete() {
    }

    public void FmRxEvRdsGroupData() {
    }

    public void FmRxEvRdsPsInfo() {
    }

    public void FmRxEvRdsRtInfo() {
    }

    public void FmRxEvRdsAfInfo() {
    }
}
