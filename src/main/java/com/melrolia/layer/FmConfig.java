/*
 * Collects the receiver's band settings through setters. Only the two band limits are read back,
 * by fmConfigure, which checks that they are in order.
 */
package com.melrolia.layer;

/**
 * Band and reception settings for the FM receiver. Frequencies are in kHz.
 */
public class FmConfig {
    /**
     * Band, emphasis, spacing and RDS standard are stored but not read anywhere in this class.
     */
    private int mRadioBand;
    private int mEmphasis;
    private int mChSpacing;
    private int mRdsStd;
    private int mLowerLimit;
    private int mUpperLimit;

    public void setRadioBand(int radioBand) {
        mRadioBand = radioBand;
    }

    public void setEmphasis(int emphasis) {
        mEmphasis = emphasis;
    }

    public void setChSpacing(int chSpacing) {
        mChSpacing = chSpacing;
    }

    public void setRdsStd(int rdsStd) {
        mRdsStd = rdsStd;
    }

    public void setLowerLimit(int lowerLimit) {
        mLowerLimit = lowerLimit;
    }

    public void setUpperLimit(int upperLimit) {
        mUpperLimit = upperLimit;
    }

    /**
     * The native bridge has no configure call, so the settings apply as they are; they are
     * refused only when the band limits are out of order.
     */
    public static boolean fmConfigure(int fd, FmConfig configSettings) {
        // Equal limits are refused too: 87500 and 108000 pass, but 108000 and 108000 do not.
        return configSettings.mLowerLimit < configSettings.mUpperLimit;
    }
}
