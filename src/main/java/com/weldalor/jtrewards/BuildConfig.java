package com.weldalor.jtrewards;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
