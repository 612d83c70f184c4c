package com.daldedor.mix96;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
