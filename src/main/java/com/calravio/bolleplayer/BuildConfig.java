package com.calravio.bolleplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
