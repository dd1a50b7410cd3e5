/*
 * Keeps one process-wide reporter, set by createInstance and read by getInstance, which stays null
 * until createInstance runs. It writes caught exceptions and error strings to the Android error
 * log, each prefixed with the application's package name.
 */
package com.sydato.gamesdk;

import android.content.Context;
import android.util.Log;

/**
 * Reports the SDK's caught errors; they are written to the Android log.
 */
public class CrashReport {
	private static final String TAG = "CrashReport";
	private static CrashReport sInst;
	private Context mAppCtx;

	private CrashReport(Context context) {
		mAppCtx = context.getApplicationContext();
	}

	public static void createInstance(Context context) {
		sInst = new CrashReport(context);
	}

	public static CrashReport getInstance() {
		return sInst;
	}

	public void report(Exception ex) {
		Log.e(TAG, mAppCtx.getPackageName(), ex);
	}

	public void reportError(String error) {
		Log.e(TAG, mAppCtx.getPackageName() + ": " + error);
	}
}
