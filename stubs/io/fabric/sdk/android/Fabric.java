package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fabric SDK, which no package registry here serves. It keeps the kits that Main
 * sets up and logs them; it reports nothing anywhere.
 */
public class Fabric {
    public static final String TAG = "Fabric";

    private final boolean debuggable;
    private final List<Kit> kits;

    private Fabric(boolean debuggable, List<Kit> kits) {
        this.debuggable = debuggable;
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        Log.i(TAG, "Initializing kits " + fabric.kits + (fabric.debuggable ? " (debuggable)" : ""));
        return fabric;
    }

    public static class Builder {
        private boolean debuggable = false;
        private List<Kit> kits = Collections.emptyList();

        public Builder(Context context) {
        }

        public Builder debuggable(boolean enabled) {
            debuggable = enabled;
            return this;
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Fabric build() {
            return new Fabric(debuggable, kits);
        }
    }
}
