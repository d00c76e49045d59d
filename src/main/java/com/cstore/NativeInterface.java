/*
 * init registers an onCreate callback on the april activity that logs the start of the store
 * service; aprilActivity must already be set, or init throws.
 */
package com.cstore;

import android.os.Bundle;
import android.util.Log;

import com.april.Callback1;

public class NativeInterface {
    protected static final String LOG_TAG = "cstore";

    public static void init() {
        com.april.NativeInterface.aprilActivity.registerOnCreate(new Callback1<Void, Bundle>() {
            @Override
            public Void execute(Bundle savedInstanceState) {
                Log.i(LOG_TAG, "Starting the store service");
                return null;
            }
        });
    }
}
