package com.sydato.gamesdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's answer: the HTTP status and the body, when that is a JSON object.
 */
public class Response {
	private int mStatus;
	private JSONObject mRaw;

	Response(int status, String body) {
		mStatus = status;
		try {
			mRaw = new JSONObject(body);
		} catch (JSONException e) {
			mRaw = null;
		}
	}

	public boolean isOk() {
		return mStatus == 200 && mRaw != null;
	}

	public JSONObject getRaw() {
		return mRaw;
	}

	/**
	 * Releases what the response holds; it is not to be read afterwards.
	 */
	public void cycle() {
		mRaw = null;
	}
}
