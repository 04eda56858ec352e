package com.evvavan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
