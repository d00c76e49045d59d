package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics' core kit: it reports nothing.
 */
public class CrashlyticsCore extends Kit {
    @Override
    public String toString() {
        return "CrashlyticsCore";
    }

    public static class Builder {
        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
