/*
 * Connects the Egame and Unicom payment SDKs to the shared Provider lifecycle. onAppInit and
 * onActivityInit set up the SDKs and log any Throwable, including missing SDK classes, without
 * propagating it. doPay hands the item id and name to EgamePay, and the pay listener forwards the
 * outcome to Provider's onSuccess, onFailed or onCancel. The provider reports itself usable only
 * for one SIM operator type and can take over exit when the asset config asks for it.
 */
package com.sydato.gamesdk.pay;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.sydato.gamesdk.Util;
import com.unicom.dcLoader.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EgameProvider extends Provider {
	public EgameProvider(Pay component) {
		super(component);
	}

	@Override
	protected void onAppInit() {
		try {
			// Registers an empty result listener, so Unicom SDK results are not forwarded anywhere
			// from here.
			Utils.getInstances().initSDK(getEntry().getApplicationContext(),
					new Utils.UnipayPayResultListener() {

						public void PayResult(String code, int flag,
								int flag1, String error) {
						}
					});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void onActivityInit() {
		try {
			EgamePay.init(getEntry().getApplicationContext());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void doPay(float price, JSONObject param) {
		// The price argument is not sent. The SDK receives only the "id" as toolsAlias and the
		// "name" as toolsDesc, and missing keys become empty strings through optString.
		String code = param.optString("id");
		String desc = param.optString("name");

		HashMap<String, String> payParams = new HashMap<String, String>();
		payParams.put("toolsAlias", code);
		payParams.put("toolsDesc", desc);
		EgamePay.pay(getActivity(), payParams, new EgamePayListener() {

			public void paySuccess(Map params) {
				onSuccess();
			}

			public void payFailed(Map params, int errorInt) {
				// Passes the SDK's integer error code inside the failure message.
				onFailed("支付失败：错误代码：" + errorInt);
			}

			public void payCancel(Map params) {
				onCancel();
			}

		});
	}

	@Override
	public String getName() {
		return "egame";
	}

	@Override
	public boolean avaliable(Pay p) {
		// The provider is available only when getSimOperatorType returns 3.
		return Util.getSimOperatorType(p.getEntry().getApplicationContext()) == 3;
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}

	@Override
	protected boolean postbackRequired() {
		return true;
	}

	@Override
	public boolean tryExit(final Activity main) {
		// Takes over exit only when the asset config sets "tryExit". Returning true tells the
		// caller the exit has been handled, and main is finished only if CheckTool's exit callback
		// fires.
		if (getAssetConfig().optBoolean("tryExit", false)) {
			CheckTool.exit(main, new ExitCallBack() {
				@Override
				public void exit() {
					main.finish();
				}

				@Override
				public void cancel() {
				}
			});
			return true;
		} else {
			return false;
		}
	}

}
