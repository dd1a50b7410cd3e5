/*
 * Tests the "pay" component end to end through Entry.exec, with results gathered from its
 * callback. It checks the result fields and toasts for success, cancel and failure, and that
 * postbacks to pay/notify/<provider> carry the same trade number. It also covers choosing a
 * provider by the SIM operator and paycodes by key then fee, and the optional confirm dialog. The
 * last tests cover waiting for the network with a progress dialog, switching wifi on, and
 * cancelling after the wait or paying when the network returns.
 */
package com.sydato.gamesdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;

import com.sydato.gamesdk.Entry;
import com.sydato.kitchen.GameBase;
import com.sydato.kitchen.KitchenActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

public class PayTest extends GameBase {
	/** A provider that needs the network and posts its results back. */
	public static class PostbackProvider extends TestProvider {
		public PostbackProvider(Pay component) {
			super(component);
		}

		@Override
		protected boolean postbackRequired() {
			return true;
		}
	}

	/**
	 * Each result JSON delivered to the pay callback, in the order it arrived.
	 */
	private final List<JSONObject> mResults = new ArrayList<>();

	/**
	 * With a null key no "key" extra is sent, so the paycode must be matched by fee alone.
	 */
	private void exec(String key, float fee) {
		Intent intent = new Intent();
		if (key != null) {
			intent.putExtra("key", key);
		}
		intent.putExtra("fee", fee);
		Entry.exec("pay", Entry.getInstance().getInitActivity(), intent, mResults::add);
	}

	/**
	 * Waits up to 5 s and returns the first result that arrived after this call.
	 */
	private JSONObject buy(String key, float fee) throws Exception {
		int before = mResults.size();
		exec(key, fee);
		assertTrue(idleUntil(() -> mResults.size() > before, 5000));
		return mResults.get(before);
	}

	private long postbacks(String provider) {
		return server.received.stream().filter(r -> r.path().equals("pay/notify/" + provider)).count();
	}

	/** Pays through TestProvider (or another provider class) with these paycodes. */
	private void useTestProvider(String cls, String paycodes) throws Exception {
		// provider_entries names the provider class to load, and providers.test.paycodes gives its
		// paycodes.
		saveConfig(Map.of("provider_entries", cls, "providers",
				new JSONObject().put("test", new JSONObject().put("paycodes", new JSONArray(paycodes)))));
		launchLoggedIn();
	}

	@Test
	public void onePaymentHasOneTradeNumber() throws Exception {
		setSim("46000");
		// SIM 46000 selects the "he" provider, and setPaid(true) makes GameInterface report the
		// purchase as paid.
		GameInterface.setPaid(true);
		launchLoggedIn();
		JSONObject result = buy("3", 2);
		assertEquals(0, result.getInt("errno"));
		assertEquals("he", result.getString("provider"));
		assertEquals("快乐厨房", result.getString("subject"));
		assertEquals(2.0, result.getDouble("fee"), 0);
		assertTrue(idleUntil(() -> postbacks("he") == 1, 5000));
		GameServer.Received postback = server.received.get(server.received.size() - 1);
		JSONObject body = new JSONObject(postback.params().get("data"));
		// The trade_no handed to the caller equals the trade_id posted back, so one payment
		// carries one trade number.
		assertEquals(result.getString("trade_no"), body.getString("trade_id"));
		assertEquals("0", postback.params().get("errno"));
	}

	@Test
	public void resultsMapToErrnoAndToasts() throws Exception {
		useTestProvider("com.sydato.gamesdk.pay.TestProvider", "[{\"key\":\"1\",\"fee\":\"6\"}]");
		assertEquals(0, buy("1", 6).getInt("errno"));
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		// provider_test_type steers TestProvider's outcome: 0 by default gives success, -1 gives
		// cancel, and 1 gives failure with msg "1", each with its own toast.
		Entry.getInstance().getConfig().put("provider_test_type", -1);
		assertEquals(-1, buy("1", 6).getInt("errno"));
		assertEquals("用户取消！", ShadowToast.getTextOfLatestToast());
		Entry.getInstance().getConfig().put("provider_test_type", 1);
		JSONObject failed = buy("1", 6);
		assertEquals(1, failed.getInt("errno"));
		assertEquals("1", failed.getString("msg"));
		assertEquals("支付失败：1", ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		// TestProvider needs no postback, so after 200 ms none has reached the server.
		assertEquals(0, postbacks("test"));
	}

	@Test
	public void failureIsPostedBackOnlyWhileOnline() throws Exception {
		setSim("46000");
		launchLoggedIn();
		// Without setPaid the purchase fails, and the failure message is both toasted and posted
		// back.
		JSONObject result = buy("4", 7);
		assertEquals(1, result.getInt("errno"));
		assertEquals("支付失败：未付费", ShadowToast.getTextOfLatestToast());
		assertTrue(idleUntil(() -> postbacks("he") == 1, 5000));
		assertEquals("未付费", server.received.get(server.received.size() - 1).params().get("msg"));

		// Offline, the failure is still returned to the caller, but the postback count stays at 1.
		setOnline(false);
		assertEquals(1, buy("4", 7).getInt("errno"));
		Thread.sleep(200);
		assertEquals(1, postbacks("he"));
	}

	@Test
	public void noProviderForTheOperatorFailsWithoutAToast() throws Exception {
		// With no SIM set, no provider matches the operator, so the result is an error with a
		// message and no toast.
		launchLoggedIn();
		JSONObject result = buy("3", 2);
		assertEquals(1, result.getInt("errno"));
		assertEquals("不支持当前运营商支付", result.getString("msg"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paycodesMatchByKeyThenByFee() throws Exception {
		useTestProvider("com.sydato.gamesdk.pay.TestProvider",
				"[{\"key\":\"a\",\"fee\":\"6\"},{\"fee\":\"8\"},{\"key\":\"s\",\"fee\":\"*\"}]");
		// Key "a" takes the paycode's fee 6 over the requested 1, no key matches the fee-8 entry,
		// and fee "*" takes the requested 3. Fee 0 on "*" and an unknown key both throw.
		assertEquals(6.0, buy("a", 1).getDouble("fee"), 0);
		assertEquals(8.0, buy(null, 8).getDouble("fee"), 0);
		assertEquals(3.0, buy("s", 3).getDouble("fee"), 0);
		assertThrows("计费点未定义!", RuntimeException.class, () -> exec("s", 0));
		assertThrows("计费点未定义!", RuntimeException.class, () -> exec("none", 0));
	}

	@Test
	public void confirmDialogPaysOnConfirmAndCancelsOnClose() throws Exception {
		setSim("46000");
		GameInterface.setPaid(true);
		JSONObject providers = bundledConfig().getJSONObject("providers");
		// The third "he" paycode is marked confirm, so a dialog with the item, the price and a
		// button appears before paying.
		providers.getJSONObject("he").getJSONArray("paycodes").getJSONObject(2).put("confirm", true);
		saveConfig(Map.of("providers", providers));
		launchLoggedIn();
		KitchenActivity.payDouLe(100867);
		idle();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		find(dialog, TextView.class).forEach(t -> texts.add(t.getText().toString()));
		assertTrue(texts.containsAll(List.of("金币20", "  2.0元", "确定")));
		// The first button confirms, and payment reaches the game's native success call, logged
		// under cocos2dcpp.
		find(dialog, Button.class).get(0).performClick();
		assertTrue(idleUntil(() -> logs("cocos2dcpp").endsWith("nativeSmsOK()"), 5000));

		KitchenActivity.payDouLe(100867);
		idle();
		// The first ImageView closes the dialog, which cancels with the cancel toast, and the
		// single nativeSmsOK shows nothing else was paid.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class).get(0).performClick();
		idle();
		assertEquals("用户取消！", ShadowToast.getTextOfLatestToast());
		// Splitting on the marker gives one more piece than the number of occurrences.
		assertEquals(1, logs("cocos2dcpp").split("nativeSmsOK").length - 1);
	}

	@Test
	public void withoutNetworkItWaitsThenCancelsForGood() throws Exception {
		useTestProvider("com.sydato.gamesdk.pay.TestProvider", "[{\"key\":\"1\",\"fee\":\"6\"}]");
		setOnline(false);
		exec("1", 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Offline, the payment shows a progress dialog and switches wifi on while it waits.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertTrue(wifi().isWifiEnabled());
		// 50 s of main-looper time outlasts the wait, giving result -1, a closed dialog, the
		// network alert and wifi switched off again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertEquals(-1, mResults.get(0).getInt("errno"));
		assertFalse(progress.isShowing());
		assertEquals("抱歉，支付需要网络连接，请开启网络后重试.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(wifi().isWifiEnabled());
		setOnline(true);
		// Going online after the cancel starts nothing, so the single result stays.
		assertEquals(1, mResults.size());
	}

	@Test
	public void networkEventStartsTheWaitingPaymentAndPostbackClosesTheNetwork() throws Exception {
		useTestProvider(PostbackProvider.class.getName(), "[{\"key\":\"1\",\"fee\":\"6\"}]");
		setOnline(false);
		exec("1", 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The connectivity event starts the waiting payment, which succeeds and closes the
		// progress dialog. The postback then switches wifi off.
		setOnline(true);
		assertTrue(idleUntil(() -> mResults.size() == 1, 5000));
		assertEquals(0, mResults.get(0).getInt("errno"));
		assertFalse(progress.isShowing());
		assertTrue(idleUntil(() -> postbacks("test") == 1 && !wifi().isWifiEnabled(), 5000));
		// Idling 60 s afterwards adds no second result, so the wait's timeout no longer fires once
		// the payment has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(1, mResults.size());
	}

	private static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Searches depth first and includes the root, so index 0 is the first match in layout order.
	 */
	private static <T extends View> List<T> find(View view, Class<T> cls) {
		List<T> found = new ArrayList<>();
		if (cls.isInstance(view)) {
			found.add(cls.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), cls));
			}
		}
		return found;
	}
}
