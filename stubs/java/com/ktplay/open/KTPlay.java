// Stand-in for the KTPlay community SDK (com.ktplay.open), which no registry serves: a local,
// in-memory community with one player. The community view is only logged.
package com.ktplay.open;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class KTPlay {
	static final String TAG = "KTPlay";
	static Context sContext;

	public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
		sContext = activity.getApplicationContext();
		Log.i(TAG, "startWithAppKey " + appKey);
	}

	public static boolean isEnabled() {
		return sContext != null;
	}

	public static void show() {
		Log.i(TAG, "show community");
	}

	static boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
