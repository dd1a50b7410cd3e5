package com.sydato.gamesdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form-encoded HTTP POST to <server><module>/<method>, "server" being the base URL in the SDK
 * config. The constant parameters are added to every request. It runs on a thread of its own, and
 * its Callback is called there.
 */
public class Request implements Runnable {
	private static final HashMap<String, String> sConstParams = new HashMap<String, String>();
	private String mModule;
	private String mMethod;
	private Callback mCallback;
	private LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

	private Request(String module, String method, Callback callback) {
		mModule = module;
		mMethod = method;
		mCallback = callback;
	}

	public static void addConstParam(String key, String value) {
		synchronized (sConstParams) {
			sConstParams.put(key, value);
		}
	}

	/**
	 * Each "?" of params ("a=?&b=?") takes the next argument. The request is sent at once.
	 */
	public static void rpcPost(String module, String method,
			UICallback callback, String params, Object... args) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		String[] pairs = params.split("&");
		int arg = 0;
		for (int i = 0; i < pairs.length; i++) {
			String[] kv = pairs[i].split("=", 2);
			Object value = kv.length > 1 ? kv[1] : "";
			if ("?".equals(value)) {
				value = args[arg++];
			}
			map.put(kv[0], value);
		}
		rpcPost(module, method, callback, map).send(null);
	}

	/**
	 * Returns the request unsent; send() starts it.
	 */
	public static Request rpcPost(String module, String method,
			Callback callback, Map<String, ?> params) {
		Request req = new Request(module, method, callback);
		req.mParams.putAll(params);
		return req;
	}

	/**
	 * Starts the request, with more parameters when they are given.
	 */
	public void send(Map<String, ?> more) {
		if (more != null) {
			mParams.putAll(more);
		}
		new Thread(this).start();
	}

	private String getBody() throws Exception {
		StringBuilder sb = new StringBuilder();
		HashMap<String, Object> all = new LinkedHashMap<String, Object>(mParams);
		synchronized (sConstParams) {
			all.putAll(sConstParams);
		}
		for (Map.Entry<String, Object> e : all.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			Object v = e.getValue();
			sb.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
					.append(URLEncoder.encode(v == null ? "" : v.toString(), "utf-8"));
		}
		return sb.toString();
	}

	@Override
	public void run() {
		try {
			String server = Entry.getInstance().getConfig().optString("server");
			HttpURLConnection conn = (HttpURLConnection) new URL(server + mModule
					+ "/" + mMethod).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			mCallback.onRequestOpen(this);
			OutputStream os = conn.getOutputStream();
			os.write(getBody().getBytes("utf-8"));
			os.close();
			int status = conn.getResponseCode();
			String body = Util.inputStreamToString(conn.getInputStream(), "utf-8");
			conn.disconnect();
			mCallback.onResponse(new Response(status, body));
		} catch (Exception e) {
			mCallback.onRequestError(e);
		}
	}

	public static interface Callback {
		public void onRequestOpen(Request req);

		public void onResponse(Response res);

		public void onRequestError(Exception ex);
	}

	/**
	 * A Callback whose answers are handed to the main thread.
	 */
	public static abstract class UICallback implements Callback {
		public abstract void onUIResponse(Response res);

		public abstract void onUIRequestError(Exception ex);

		@Override
		public void onRequestOpen(Request req) {
		}

		@Override
		public void onResponse(final Response res) {
			Util.runInUIThread(new Runnable() {
				@Override
				public void run() {
					onUIResponse(res);
				}
			});
		}

		@Override
		public void onRequestError(final Exception ex) {
			Util.runInUIThread(new Runnable() {
				@Override
				public void run() {
					onUIRequestError(ex);
				}
			});
		}
	}
}
