/*
 * Connects the GameInterface billing SDK to the Provider lifecycle. Initialisation runs against
 * the entry's init activity, doPay bills by pay code, and integer results 1, 2 and 3 are turned
 * into success, failure or cancel. It also covers the SDK's exit flow, its music flag and its
 * more-games page through tryExit and getConfig.
 */
package com.sydato.gamesdk.pay;

import android.app.Activity;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.sydato.gamesdk.Util;

import org.json.JSONObject;

public class HeProvider extends Provider {
	public HeProvider(Pay component) {
		super(component);
	}

	@Override
	protected void onAppInit() {
	}

	@Override
	protected void onActivityInit() {
		try {
			// Catches any Throwable, so a missing or failing SDK is only logged.
			GameInterface.initializeApp(getEntry().getInitActivity());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public boolean tryExit(final Activity main) {
		if (getAssetConfig().optBoolean("tryExit", false)) {
			GameInterface.exit(main, new GameInterface.GameExitCallback() {
				public void onConfirmExit() {
					main.finish();
					// After confirmation it finishes main and also ends the whole process with
					// System.exit(0).
					System.exit(0);
				}

				public void onCancelExit() {
					Toast.makeText(main, "取消退出", Toast.LENGTH_SHORT).show();
				}
			});
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean avaliable(Pay p) {
		int network = Util.getSimOperatorType(p.getEntry()
				.getApplicationContext());
		// The provider is available only when getSimOperatorType returns 1.
		return network == 1;
	}

	@Override
	protected boolean postbackRequired() {
		return true;
	}

	@Override
	protected void doPay(float price, JSONObject param) {
		String payCode = param.optString("id");
		GameInterface.doBilling(getInitActivity(), true, true, payCode, null,
				new GameInterface.IPayCallback() {
					public void onResult(int result, String desc, Object arg2) {
						// Result 1 maps to success, 2 to failure with the SDK's description, and 3
						// to cancel. Any other value calls none of these.
						switch (result) {
						case 1:
							onSuccess();
							break;
						case 2:
							onFailed(desc);
							break;
						case 3:
							onCancel();
							break;
						}
					}
				});
	}

	@Override
	public String getName() {
		return "he";
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}

	@Override
	public String getConfig(String key) {
		if ("isMusicEnabled".equals(key)) {
			// Returns "false" only when the SDK reports music disabled and the asset config sets
			// "single". In every other case it returns "true".
			return !GameInterface.isMusicEnabled()
					&& getAssetConfig().optBoolean("single", false) ? "false"
					: "true";
		} else if ("moreGames".equals(key)) {
			// When "moreGames" is enabled, this opens the SDK's more-games page and returns null.
			// Otherwise it falls through to the base lookup.
			boolean enabled = getAssetConfig().optBoolean(key, false);
			if (enabled) {
				GameInterface.viewMoreGames(getInitActivity());
				return null;
			}
		}
		return super.getConfig(key);
	}
}
