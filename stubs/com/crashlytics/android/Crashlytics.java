/*
 * An unset core stays null here; real Crashlytics builds a default core.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics' kit: it holds its core and reports nothing.
 */
public class Crashlytics extends Kit {
    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public String toString() {
        return "Crashlytics[" + core + "]";
    }

    public static class Builder {
        private CrashlyticsCore core = null;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
