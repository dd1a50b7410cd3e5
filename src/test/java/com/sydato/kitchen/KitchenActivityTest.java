package com.sydato.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.cmgame.billing.api.GameInterface;

import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class KitchenActivityTest extends GameBase {

	@Test
	public void startHandsTheSettingsToTheNativeGame() throws Exception {
		setSim("46000");
		ActivityController<KitchenActivity> game = launchLoggedIn();
		long crc;
		try (ZipFile apk = new ZipFile(game.get().getPackageCodePath())) {
			crc = apk.getEntry("classes.dex").getCrc();
		}
		assertEquals("nativesetAPPID(" + crc + ")\nnativesetUmemID(he)\nnativeSetSoundEnable(true)\n"
				+ "setGiftDialogEnable(true)\nsetSkipPayDialogEnable(false)\nnativeHideMoreGameEnable(false)\n"
				+ "nativeValidGame(context) -> false", logs("cocos2dcpp"));
		assertTrue(logs("KTPlay").contains("startWithAppKey"));
		game.pause();
		assertTrue(logs("TalkingData").startsWith("init YOUR_TALKINGDATA_APP_ID sydato\nsetAccount"));
		assertTrue(logs("TalkingData").endsWith("onResume KitchenActivity\nonPause KitchenActivity"));
	}

	@Test
	public void buyingAnItemGrantsItWhenPaid() throws Exception {
		setSim("46000");
		GameInterface.setPaid(true);
		launchLoggedIn();
		KitchenActivity.payDouLe(100867);
		assertTrue(idleUntil(() -> logs("cocos2dcpp").contains("nativeSmsOK()"), 5000));
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("TalkingData").contains("onChargeSuccess"));
		assertTrue(idleUntil(() -> server.received.stream().anyMatch(r -> r.path().equals("pay/notify/he")), 5000));
	}

	@Test
	public void moreGamesOpensTheConfiguredPageOnly() throws Exception {
		launchLoggedIn();
		KitchenActivity.openURL();
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());

		reset();
		setSim("46000");
		launchLoggedIn();
		KitchenActivity.openURL();
		idle();
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8400/more", view.getDataString());
	}

	@Test
	public void backKeyAsksBeforeQuitting() throws Exception {
		launchLoggedIn();
		KitchenActivity.key_Back();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出游戏", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(logs("cocos2dcpp").endsWith("nativeQuitGame()"));
	}

	@Test
	public void backKeyShowsTheProvidersExitPromptWhenItAsks() throws Exception {
		setSim("46003");
		JSONObject providers = bundledConfig().getJSONObject("providers");
		providers.getJSONObject("egame").put("tryExit", true);
		saveConfig(Map.of("providers", providers));
		ActivityController<KitchenActivity> game = launchLoggedIn();
		KitchenActivity.key_Back();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(game.get().isFinishing());
		assertTrue(!logs("cocos2dcpp").contains("nativeQuitGame"));
	}

	@Test
	public void itemsAndMissionsReachTalkingData() throws Exception {
		launchLoggedIn();
		KitchenActivity.buyItemTD(100868);
		KitchenActivity.useItemTD(100868);
		KitchenActivity.beginMissionTD(3);
		KitchenActivity.completeMissionTD(3);
		KitchenActivity.failedMissionTD(4, 2);
		idle();
		assertTrue(logs("TalkingData").endsWith(
				"onPurchase 金币80 1 7.0\nonUse 金币80 1\nonBegin 3\nonCompleted 3\nonFailed 4 2"));
	}

	@Test
	public void leaderboardShowsTheBoardBeforeTheScoreThenWithIt() throws Exception {
		launchLoggedIn();
		KitchenActivity.getTopData(300);
		KitchenActivity.getTopData(500);
		idle();
		assertTrue(logs("cocos2dcpp").endsWith("nativeShowRank({\"code\":0,\"entities\":[]})\n"
				+ "nativeShowRank({\"code\":0,\"entities\":[{\"entity\":{\"rank\":1,\"name\":\"游客\",\"score\":300}}]})"));

		setOnline(false);
		KitchenActivity.getTopData(700);
		idle();
		assertEquals("网络连接不可用，请检查您的网络设置后重试", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("cocos2dcpp").endsWith("nativeShowRank({\"code\":10101,\"entities\":\"network unavailable\"})"));
	}

	@Test
	public void communityAndLoginViewsAreShown() throws Exception {
		launchLoggedIn();
		KitchenActivity.showCommunity();
		KitchenActivity.KTShowLoginView();
		idle();
		assertTrue(logs("KTPlay").endsWith("show community\nshow login view"));
	}

	@Test
	public void invalidCopyIsToldToUseAGenuineOne() throws Exception {
		launchLoggedIn();
		KitchenActivity.showInvalidGame();
		idle();
		assertEquals("请使用正版", ShadowToast.getTextOfLatestToast());
	}
}
