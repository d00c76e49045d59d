/*
 * Sets up the app's main activity. A static block loads the native library once the class loads,
 * before any instance exists. The constructor then initializes several native bridges, and
 * onCreate attaches crash reporting with both Java and NDK kits once the activity is created.
 */
package com.bradero.loveboat.gplay;

import android.os.Bundle;

import com.april.Activity;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

public class Main extends Activity {
    protected final String APPSFLYER_DEV_KEY      = "YOUR_APPSFLYER_DEV_KEY";
    protected final String APPSFLYER_GCM_SENDER_ID= "YOUR_GCM_SENDER_ID";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Fabric.with(new Fabric.Builder(this)
                .debuggable(true)
                .kits(new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder()
                                .build())
                        .build(), new CrashlyticsNdk())
                .build());
    }

    static {
        System.loadLibrary("loveboat");
    }

    public Main() {
        super();

        com.cstore.NativeInterface.init();

        // Instance field initializers run before the rest of the constructor body, so both key
        // fields are already set here.
        com.renretro.NativeInterface.init (APPSFLYER_DEV_KEY, APPSFLYER_GCM_SENDER_ID);
        com.cachies.ggs.NativeInterface.init();
    }
}
