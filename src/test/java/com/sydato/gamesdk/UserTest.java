/*
 * Tests the SDK's device login against the test game server. The first launch logs in with an
 * empty imei, saves the device and stores the trackid the server hands out. Later launches reuse
 * the stored imei without saving the device again. The tests also check that logins and device
 * saves are retried a bounded number of times, and that failed logins start again when the network
 * returns.
 */
package com.sydato.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.sydato.kitchen.GameBase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

import server.GameServer;

public class UserTest extends GameBase {
	/**
	 * Returns the parameters of each request the server received on that path, in the order they
	 * arrived.
	 */
	private List<Map<String, String>> requests(String path) {
		return server.received.stream().filter(r -> r.path().equals(path)).map(GameServer.Received::params)
				.collect(Collectors.toList());
	}

	/**
	 * Registering after the login gets the stored login data through replay, and "none" would
	 * remain only if nothing were replayed.
	 */
	private static Object loginEventData() {
		Object[] data = { "none" };
		Entry.getInstance().on(User.EVT_LOGIN, (event, source, d) -> data[0] = d);
		return data[0];
	}

	@Test
	public void firstLoginSavesTheDeviceAndLaterLoginsReuseIt() throws Exception {
		server.stop();
		// The restarted server hands out 7, which the config then holds as trackid and later
		// requests echo.
		server = new GameServer(0, null, "7");
		saveConfig(Map.of());
		launchLoggedIn().destroy();
		Map<String, String> login = requests("device/login").get(0);
		assertEquals("", login.get("imei"));
		assertEquals("com.sydato.kitchen", login.get("pkg"));
		assertEquals("快乐厨房", login.get("appn"));
		User user = (User) Entry.getInstance().getComponent("User");
		String imei = Entry.getInstance().getConfig().getString("imei");
		Map<String, String> device = server.devices.get(imei);
		assertEquals(user.getIdentityKey(), device.get("_s"));
		assertEquals("robolectric", device.get("model"));
		assertEquals(7, Entry.getInstance().getConfig().getInt("trackid"));
		assertEquals(true, loginEventData());

		reset();
		launchLoggedIn();
		// The second launch logs in with the imei stored by the first, sends no second
		// device/save, and its login event carries null instead of true.
		assertEquals(imei, requests("device/login").get(1).get("imei"));
		assertEquals(1, requests("device/save").size());
		assertNull(loginEventData());
		Map<String, String> cfg = requests("common/cfg").get(1);
		assertEquals("7", cfg.get("_tid"));
		assertEquals("7", cfg.get("track_id"));
	}

	@Test
	public void firstLoginWithoutPhoneStateOrDeviceSaveStillLogsIn() throws Exception {
		// Phone-state access is denied both to the app and to the TelephonyManager.
		shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		AtomicInteger saves = new AtomicInteger();
		Field http = GameServer.class.getDeclaredField("mServer");
		http.setAccessible(true);
		((HttpServer) http.get(server)).createContext("/device/save", ex -> {
			saves.incrementAndGet();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		launchLoggedIn();
		assertEquals(true, loginEventData());
		assertEquals(6, saves.get());
	}

	@Test
	public void failedLoginRetriesFiveTimesAndAgainWhenTheNetworkReturns() throws Exception {
		// Pointing "server" at a missing path makes every login fail. The sleep and idle confirm
		// that the tries stop at six, and going online starts another six, giving 12.
		saveConfig(Map.of("server", "http://localhost:" + server.getPort() + "/missing/"));
		launch();
		assertTrue(idleUntil(() -> requests("missing/device/login").size() == 6, 5000));
		Thread.sleep(200);
		idle();
		assertEquals(6, requests("missing/device/login").size());
		setOnline(true);
		assertTrue(idleUntil(() -> requests("missing/device/login").size() == 12, 5000));
	}
}
