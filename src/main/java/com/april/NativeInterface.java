package com.april;

public class NativeInterface {
    /** The running game activity, set by its constructor. */
    public static android.app.Activity activity = null;
    public static Activity aprilActivity = null;

    /** The package's versionName, set in onCreate. */
    public static String versionName = "";
}
