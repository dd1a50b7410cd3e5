// Stand-in for the TalkingData game analytics SDK: the player's account, logged when set.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
	public static TDGAAccount setAccount(String accountId) {
		Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
		return new TDGAAccount();
	}
}
