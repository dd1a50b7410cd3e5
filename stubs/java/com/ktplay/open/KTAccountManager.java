// Stand-in for the KTPlay community SDK's sign-in: the login view is only logged, and nobody is
// signed in.
package com.ktplay.open;

import android.util.Log;

public class KTAccountManager {
	public interface KTLoginListener {
		void onLoginResult(boolean isSuccess, KTUser user, KTError error);
	}

	public static void showLoginView(boolean closeable, KTLoginListener listener) {
		Log.i(KTPlay.TAG, "show login view");
		listener.onLoginResult(false, null, null);
	}
}
