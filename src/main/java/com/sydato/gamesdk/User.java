/*
 * Implements the user component: when an activity connects it logs the device in with the server,
 * retries network errors, and stores the returned session key as a constant request parameter. It
 * subscribes to network-state events, so a login that has not yet succeeded is retried when
 * connectivity returns. The IMEI comes from the phone if the permission allows, else from the
 * saved config, else from the server's reply, which is then saved. On a first login it also
 * uploads device and build details before firing the stateable login event.
 */
package com.sydato.gamesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Entry.Component, Entry.EventObserver {
	public static final String EVT_LOGIN = "login";
	public static final String TAG = "User";
	private Entry mEntry;
	private String mIMEI;
	/**
	 * Shared by login and saveUserData: up to 5 retries on network errors, then it is reset to
	 * zero.
	 */
	private int mTryLoginCount;
	/**
	 * mLoading and mLogined together make login a no-op while a request is in flight or after
	 * success.
	 */
	private boolean mLoading;
	private boolean mLogined;
	private String mIdentityKey;
	/**
	 * Starts true until the server's "f" flag replaces it, and is cleared after the first login
	 * event fires.
	 */
	private boolean mFirstLogin = true;

	private void collectDeviceInfo(HashMap<String, Object> map) {
		TelephonyManager tm = (TelephonyManager) mEntry
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		// The IMEI is read from the phone only while it is unknown; the IMSI is read on every
		// call where the phone-state permission is granted.
		if (mIMEI == null) {
			mIMEI = tm.getDeviceId();
		}
		map.put("imei", mIMEI);
		String imsi = Util.hasPermission(mEntry.getApplicationContext(),
				Manifest.permission.READ_PHONE_STATE) ? tm.getSubscriberId() : null;
		map.put("imsi", imsi);
		map.put("model", Build.MODEL);
		map.put("sdk", Build.VERSION.SDK_INT);
		map.put("cpu", Build.CPU_ABI);
		map.put("release", Build.VERSION.RELEASE);
		map.put("codename", Build.VERSION.CODENAME);
		map.put("board", Build.BOARD);
		map.put("device", Build.DEVICE);
		map.put("display", Build.DISPLAY);
		map.put("fingerprint", Build.FINGERPRINT);
		map.put("host", Build.HOST);
		map.put("manufacturer", Build.MANUFACTURER);
		map.put("product", Build.PRODUCT);
		map.put("tags", Build.TAGS);
		map.put("type", Build.TYPE);
		map.put("user", Build.USER);
		map.put("incremental", Build.VERSION.INCREMENTAL);
	}

	public void saveUserData(final Runnable finish) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		collectDeviceInfo(map);
		// On success, finish runs before the response is recycled. Network errors retry at once,
		// sharing mTryLoginCount with login(): at most 5 retries, then the counter resets and
		// finish runs all the same.
		Request req = Request.rpcPost("device", "save",
				new Request.Callback() {
					@Override
					public void onResponse(Response res) {
						if (finish != null) {
							finish.run();
						}
						res.cycle();
					}

					@Override
					public void onRequestError(Exception ex) {
						if (mTryLoginCount < 5) {
							++mTryLoginCount;
							saveUserData(finish);
						} else {
							mTryLoginCount = 0;
							if (finish != null) {
								finish.run();
							}
						}
					}

					@Override
					public void onRequestOpen(Request req) {
					}
				}, map);
		req.send(null);
	}

	@Override
	public void exec(Context context, Intent intent, Entry.Callback call) {
	}

	@Override
	public void onActivityConnected(Entry entry) {
		mEntry = entry;
		// Subscribing replays the cached network state at once, which may already start login, so
		// the call below can then return immediately. Repeated activity connections add no
		// duplicate observer.
		entry.on(Entry.EVT_NETWORK_STATE_CHANGED, this);
		login();
	}

	@Override
	public void onReceive(String event, Object source, Object data) {
		if (Entry.EVT_NETWORK_STATE_CHANGED.equals(event)) {
			// data is the Integer state that Entry fires with this event.
			if (((Integer) data).intValue() == Entry.CONNECTED) {
				if (!mLoading && !mLogined) {
					login();
				}
			}
		}
	}

	@Override
	public void onApplicationConnected(Entry entry) {
	}

	@Override
	public void onExit() {
	}

	@Override
	public boolean tryExit(Activity ui) {
		return false;
	}

	public String getIMEI() {
		// Falls back to the saved config only while no IMEI is known, and returns null if neither
		// source has one.
		if (mIMEI == null) {
			mIMEI = mEntry.getConfig().optString("imei", null);
		}
		return mIMEI;
	}

	public void login() {
		if (!mLogined && !mLoading) {
			mLoading = true;
			Context appContext = mEntry.getApplicationContext();
			String pkg = appContext.getPackageName();
			ApplicationInfo info = appContext.getApplicationInfo();
			PackageManager pm = appContext.getPackageManager();
			CharSequence name = info.loadLabel(pm);
			String imei = "";
			if (Util.hasPermission(mEntry.getApplicationContext(),
					Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager tm = (TelephonyManager) appContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
			}
			// With no permission or an empty device id, the IMEI saved from an earlier server
			// reply is used.
			if (Util.isEmpty(imei)) {
				imei = mEntry.getConfig().optString("imei", imei);
			}
			mIMEI = imei;

			Request.rpcPost("device", "login",
					new Request.UICallback() {
						@Override
						public void onUIResponse(Response res) {
							JSONObject js = res.getRaw();
							// "f" is removed here, so onLoginDataLoad never sees it. A
							// server-supplied IMEI is adopted and saved only when none was known
							// locally.
							if (js.has("f")) {
								mFirstLogin = "1".equals(js.optString("f"));
								js.remove("f");
							}
							if (Util.isEmpty(mIMEI) && js.has("imei")) {
								mIMEI = js.optString("imei");
								try {
									mEntry.getConfig().put("imei", mIMEI);
								} catch (JSONException e) {
								}
								mEntry.saveConfig();
							}
							if (js.has("track_id")) {
								int tid = js.optInt("track_id");
								if (mEntry.getTrackId() != tid) {
									mEntry.setTrackId(tid);
								}
							}
							onLoginDataLoad(js);
						}

						@Override
						public void onUIRequestError(Exception ex) {
							// mLoading is cleared before the retry so the recursive login passes
							// its own guard.
							mLoading = false;
							if (mTryLoginCount < 5) {
								++mTryLoginCount;
								login();
							} else {
								mTryLoginCount = 0;
							}
						}
					}, "imei=?&pkg=?&appn=?", imei, pkg, name);
		}
	}

	private void onLoginDataLoad(JSONObject raw) {
		// "k" becomes the _s parameter on later requests. The state flags are set before the event
		// fires, so listeners see isLogined as true.
		mIdentityKey = raw.optString("k");
		Request.addConstParam("_s", mIdentityKey);
		mLogined = true;
		mLoading = false;
		if (mFirstLogin) {
			// On a first login the event fires only after the device upload finishes or its
			// retries run out, with data true; later logins pass null.
			saveUserData(new Runnable() {
				@Override
				public void run() {
					mEntry.fireOnce(User.EVT_LOGIN, User.this, mFirstLogin,true);
					mFirstLogin = false;
				}
				
			});
		} else {
			mEntry.fireOnce(User.EVT_LOGIN, this, null, true);
		}
	}

	public String getIdentityKey() {
		return mIdentityKey;
	}

	public boolean isLogined() {
		return mLogined;
	}

	public boolean isFirstLogin() {
		return mFirstLogin;
	}

	@Override
	public String getConfig(String key) {
		return null;
	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {
		
	}
}
