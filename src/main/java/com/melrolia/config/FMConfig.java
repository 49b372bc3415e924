/*
 * Feature switches for the FM radio app. Each query returns true, so isSupport ignores its key and
 * default.
 */
package com.melrolia.config;

public final class FMConfig {
private static final String CDA_REC = "FMRadio-Record";
    private static final String CDA_IRON = "SYSTEM_UI_STYLE_ID";
    public static boolean isSupport(String key, boolean def) {
        return true;
    }
    public static boolean isIron(){
        return true;
        
    }
    public static boolean isIronMax() {
        return true;
    }
    
}
