package com.bradero.loveboat.gplay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
