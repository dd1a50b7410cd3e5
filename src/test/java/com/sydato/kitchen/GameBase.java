package com.sydato.kitchen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;

import com.ktplay.open.KTLeaderboard;
import com.ktplay.open.KTPlay;
import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.Request;
import com.sydato.gamesdk.User;
import com.sydato.gamesdk.Util;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/**
 * The host's part, as a device does it, for the start and the tests: each test gets a game server
 * on a free port, and a saved dlsdk.dat that points "server" at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameBase {
	protected GameServer server;
	private NetworkInfo mNetwork;

	@Before
	public void setUpHost() throws Exception {
		reset();
		grantPermissions();
		mNetwork = connectivity().getActiveNetworkInfo();
		server = new GameServer(0, null, null);
		saveConfig(Map.of());
	}

	@After
	public void tearDownHost() throws Exception {
		server.stop();
		reset();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants the manifest's permissions, as installing an app with an old target does. */
	public static void grantPermissions() throws Exception {
		shadowOf(app()).grantPermissions(app().getPackageManager()
				.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The bundled SDK config (res/raw/dlsdk.js). */
	public static JSONObject bundledConfig() throws Exception {
		return new JSONObject(Util.getRawString(app(), "dlsdk.js", "utf-8"));
	}

	/** Saves dlsdk.dat: the bundled config with "server" pointing at the test's server, and changes. */
	protected void saveConfig(Map<String, Object> changes) throws Exception {
		JSONObject cfg = bundledConfig().put("server", "http://localhost:" + server.getPort() + "/");
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			cfg.put(e.getKey(), e.getValue());
		}
		try (FileOutputStream out = app().openFileOutput("dlsdk.dat", 0)) {
			out.write(cfg.toString().getBytes("utf-8"));
		}
	}

	/** 46000 China Mobile, 46001 China Unicom, 46003 China Telecom. */
	protected static void setSim(String operator) {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	protected static ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Switches the network off or back on, with the broadcast a device sends. */
	protected void setOnline(boolean online) {
		shadowOf(connectivity()).setActiveNetworkInfo(online ? mNetwork : null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static ActivityController<KitchenActivity> launch() {
		return Robolectric.buildActivity(KitchenActivity.class).create().start().resume();
	}

	/** Launches the game and waits for the SDK's login to finish. */
	protected static ActivityController<KitchenActivity> launchLoggedIn() throws Exception {
		ActivityController<KitchenActivity> game = launch();
		boolean[] loggedIn = { false };
		Entry.getInstance().on(User.EVT_LOGIN, (event, source, data) -> loggedIn[0] = true);
		idleUntil(() -> loggedIn[0], 10000);
		return game;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or ms have passed; returns the condition. */
	public static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long deadline = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
				return done.getAsBoolean();
			}
			Thread.sleep(20);
		}
	}

	/** What was written to the Android log under the tag, one line each. */
	public static String logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	/** Clears the static state that the SDK, KTmanager and the stand-ins keep between runs. */
	public static void reset() throws Exception {
		set(Entry.class, "sInst", null);
		set(KTmanager.class, "instance", null);
		set(KTPlay.class, "sContext", null);
		((Map<?, ?>) get(Request.class, "sConstParams")).clear();
		((Map<?, ?>) get(KTLeaderboard.class, "sBoards")).clear();
		GameInterface.setPaid(false);
		EgamePay.setPaid(false);
	}

	private static Object get(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
