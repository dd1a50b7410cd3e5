package com.sydato.kitchen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.ktplay.open.KTPlay;
import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.Request;
import com.sydato.gamesdk.Util;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/** The host's part, as a device does it, for the start and the tests. */
public final class TestHost {
	private TestHost() {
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

	/** Saves dlsdk.dat: the bundled config with "server" pointing at this server, and changes. */
	public static void saveConfig(GameServer server, Map<String, Object> changes) throws Exception {
		JSONObject cfg = bundledConfig().put("server", "http://localhost:" + server.getPort() + "/");
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			cfg.put(e.getKey(), e.getValue());
		}
		try (FileOutputStream out = app().openFileOutput("dlsdk.dat", 0)) {
			out.write(cfg.toString().getBytes("utf-8"));
		}
	}

	public static ActivityController<KitchenActivity> launch() {
		return Robolectric.buildActivity(KitchenActivity.class).create().start().resume();
	}

	/** Runs the main looper until the condition holds or ms have passed; returns the condition. */
	public static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long deadline = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
				return done.getAsBoolean();
			}
			Thread.sleep(20);
		}
	}

	public static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** Clears the static state that Entry, Request, KTmanager and KTPlay keep between runs. */
	public static void reset() throws Exception {
		set(Entry.class, "sInst", null);
		set(KTmanager.class, "instance", null);
		set(KTPlay.class, "sContext", null);
		Field f = Request.class.getDeclaredField("sConstParams");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
