/*
 * Static helpers with no shared state. They read a whole stream or a raw resource into a string,
 * check connectivity, permissions, the version code and the SIM's operator, and run work on the
 * main looper either at once or after a delay. getRawString builds on inputStreamToString, and
 * setTimeout returns its Handler so the caller can cancel the pending call.
 */
package com.sydato.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the SDK: streams, raw resources, network, phone and main-thread work.
 */
public class Util {

	public static String inputStreamToString(InputStream is, String charset)
			throws IOException {
		// The finally block closes the stream even when a read throws, so the caller must not use
		// the stream again afterwards.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			// Decoding the whole buffer once, rather than each 4096-byte chunk, keeps a multibyte
			// character that straddles two reads intact.
			return bos.toString(charset);
		} finally {
			is.close();
		}
	}

	/**
	 * Reads res/raw/<fileName without its extension>. Never throws: a missing or unreadable
	 * resource gives "".
	 */
	public static String getRawString(Context context, String fileName,
			String charset) {
		// Only the last dot is cut: "dlsdk.js" gives "dlsdk", "a.b.js" gives "a.b", and a name
		// with no dot is used as it stands.
		int dot = fileName.lastIndexOf('.');
		String name = dot < 0 ? fileName : fileName.substring(0, dot);
		try {
			// getIdentifier gives 0 when no raw resource has that name, so openRawResource throws
			// and the catch below returns "".
			int id = context.getResources().getIdentifier(name, "raw",
					context.getPackageName());
			return inputStreamToString(
					context.getResources().openRawResource(id), charset);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found reads as version code 0.
			return 0;
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 anything else (no SIM included).
	 */
	public static int getSimOperatorType(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm.getSimOperator();
		// The operator string must begin with MCC 460 and have at least five characters, so "" and
		// "31026" both give 0.
		if (op == null || !op.startsWith("460") || op.length() < 5) {
			return 0;
		}
		// The rest after the three-digit MCC is the MNC: "46007" gives "07", which is type 1,
		// while "46004" gives "04", which matches no branch and falls through to 0.
		String mnc = op.substring(3);
		if ("00".equals(mnc) || "02".equals(mnc) || "07".equals(mnc)
				|| "08".equals(mnc)) {
			return 1;
		} else if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc)) {
			return 2;
		} else if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) {
			return 3;
		}
		return 0;
	}

	public static void runInUIThread(Runnable r) {
		// post always queues, so r runs later even when the caller is already on the main thread.
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Calls onTimeout on the main thread after ms, through message 0 of the returned Handler;
	 * removeMessages(0) on it cancels the call.
	 */
	public static Handler setTimeout(Context context, long ms,
			final OnTimeout timeout) {
		// The handler is bound to the main looper, so onTimeout runs there, and only for message
		// 0.
		Handler h = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					timeout.onTimeout();
				}
			}
		};
		h.sendEmptyMessageDelayed(0, ms);
		return h;
	}

	public static interface OnTimeout {
		public void onTimeout();
	}

	public static void showNetworkUnavaliableDialog(Activity activity,
			String message) {
		// With a null listener, the single button only dismisses the dialog.
		new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
