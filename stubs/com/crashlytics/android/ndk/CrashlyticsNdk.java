package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics' native crash kit: it reports nothing.
 */
public class CrashlyticsNdk extends Kit {
    @Override
    public String toString() {
        return "CrashlyticsNdk";
    }
}
