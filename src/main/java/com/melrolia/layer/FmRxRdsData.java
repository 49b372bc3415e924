/*
 * Holds the RDS text of the tuned station. The text fields start as empty strings and change only
 * through their setters; program id and type stay 0 because nothing here sets them.
 */
package com.melrolia.layer;

/**
 * RDS data of the tuned station: program service name, radio text, program id and type.
 */
public class FmRxRdsData {
    private String mPrgmServices = "";
    private String mRadioText = "";
    private int mPrgmId;
    private int mPrgmType;

    public FmRxRdsData(int fd) {
    }

    public String getPrgmServices() {
        return mPrgmServices;
    }

    public void setPrgmServices(String prgmServices) {
        mPrgmServices = prgmServices;
    }

    public String getRadioText() {
        return mRadioText;
    }

    public void setRadioText(String radioText) {
        mRadioText = radioText;
    }

    public int getPrgmId() {
        return mPrgmId;
    }

    public int getPrgmType() {
        return mPrgmType;
    }
}
