/*
 * Base activity that publishes itself through NativeInterface's statics when constructed, records
 * the package's versionName in onCreate, then runs the callbacks other modules registered, passing
 * each the saved-instance bundle.
 */
package com.april;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Activity extends android.app.Activity {
    public static final String LOG_TAG = "april";

    private final List<Callback1<Void, Bundle>> onCreateCallbacks = new ArrayList<Callback1<Void, Bundle>>();

    public Activity() {
        super();

        // Set in the constructor so init methods can register on aprilActivity before onCreate
        // reaches its callback loop.
        NativeInterface.activity = this;
        NativeInterface.aprilActivity = this;
    }

    /**
     * The callbacks run in the order they were registered, at the end of onCreate.
     */
    public void registerOnCreate(Callback1<Void, Bundle> callback) {
        onCreateCallbacks.add(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            NativeInterface.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }

        catch (PackageManager.NameNotFoundException ex) {
            // A failed lookup is only logged, and versionName keeps its prior value.
            Log.e(LOG_TAG, "" + ex);
        }

        for (Callback1<Void, Bundle> callback : onCreateCallbacks) {
            callback.execute(savedInstanceState);
        }
    }
}
