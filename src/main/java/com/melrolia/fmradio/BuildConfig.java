package com.melrolia.fmradio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
