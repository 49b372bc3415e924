/*
 * Holds one FmRxEvCallbacks between startListner and stopListener and turns layer events into
 * calls on it, mapping the float result to 1 or 0. Registering again replaces the earlier
 * callbacks.
 */
package com.melrolia.layer;

/**
 * Passes layer events to the registered callbacks while listening.
 */
public class FmRxEventListner {
    public enum FmRxEvents {
        ENABLE_EVNET, DISABLE_EVNET
    }

    /**
     * Null before startListner and after stopListener; FmLayerCallback then drops every event.
     */
    private FmRxEvCallbacks mCallbacks;

    public void startListner(int fd, FmRxEvCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void stopListener() {
        mCallbacks = null;
    }

    /** A value of 1.0F reports success (1), anything else failure (0). */
    public void FmLayerCallback(FmRxEvents event, float value) {
        if (mCallbacks == null) {
            return;
        }
        // An exact comparison: 1.0F gives 1, while 0.99F gives 0.
        int result = (value == 1.0F) ? 1 : 0;
        switch (event) {
        case ENABLE_EVNET:
            mCallbacks.FmRxEvEnableReceiver(result);
            break;
        case DISABLE_EVNET:
            mCallbacks.FmRxEvDisableReceiver(result);
            break;
        default:
            break;
        }
    }
}
