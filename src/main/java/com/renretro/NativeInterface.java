/*
 * Static calls that start AppsFlyer tracking, report events and validate in-app purchase receipts,
 * all taking their context from the activity held in com.april.NativeInterface. init only
 * registers a callback with registerOnCreate; tracking starts when that callback runs. report and
 * validateReceipt use the activity directly.
 */
package com.renretro;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.april.Callback1;

import java.util.HashMap;

public class NativeInterface {

	protected static final String LOG_TAG = "renretro";



public static void init(String devKey) {
	// The empty sender id makes the callback skip the GCM project number setup.
	init(devKey, "");
}

public static void init(final String devKey, final String gcmSenderId) {
	com.april.NativeInterface.aprilActivity.registerOnCreate(new Callback1<Void, Bundle>() {
		@Override
		public Void execute(Bundle savedInstanceState) {
			Log.i(LOG_TAG, "Initializing AppsFlyer");
			AppsFlyerLib.getInstance().startTracking(com.april.NativeInterface.activity.getApplication(), devKey);

			if (!gcmSenderId.equals("")) {
				Log.i(LOG_TAG, "Using GCM Sender ID: " + gcmSenderId);
				AppsFlyerLib.getInstance().setGCMProjectNumber(com.april.NativeInterface.activity.getApplication(), gcmSenderId);
			}

			return null;
		}
	});
}

public static void report(String eventId) {
	AppsFlyerLib.getInstance().trackEvent(com.april.NativeInterface.activity.getApplicationContext(), eventId, null);
}

/**
 * Keys and values are paired by index, so values must be at least as long as keys; a repeated key
 * keeps its last value.
 */
public static void report(String eventId, String[] keys, Object[] values) {
	HashMap<String, Object> parameters = new HashMap<String, Object>();

	for (int i = 0; i < keys.length; i++) {
		parameters.put(keys[i], values[i]);
	}

	AppsFlyerLib.getInstance().trackEvent(com.april.NativeInterface.activity.getApplicationContext(), eventId, parameters);
}

// validate
	
private static boolean waiting = true;
/**
 * Static, so every validateReceipt call shares this value and the waiting flag.
 */
private static String validationResult = null;

/**
 * Blocks the calling thread, polling every millisecond, until the listener clears waiting. Returns
 * null after a successful validation and the error text after a failure.
 */
public static String validateReceipt(String publicKey, String signature, String purchaseData, String price, String currencyCode) {
	waiting = true;
	validationResult = null;

	AppsFlyerLib.getInstance().registerValidatorListener(com.april.NativeInterface.activity.getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
		@Override
		public void onValidateInApp() {
			waiting = false;
		}

		@Override
		public void onValidateInAppFailure(String error) {
			validationResult = error;
			waiting = false;
		}
	});

	AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(
			com.april.NativeInterface.activity.getApplicationContext(),
			publicKey,
			signature,
			purchaseData,
			price,
			currencyCode,
			null
		);
		
	while (waiting) {
		try {
			Thread.sleep(1);
		}
		
		catch (InterruptedException ex) {}
	}

	return validationResult;
}

}
