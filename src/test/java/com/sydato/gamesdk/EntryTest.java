/*
 * Exercises Entry against the host that GameBase sets up, with a game server on a free port and a
 * saved dlsdk.dat. The tests cover how the saved config, the bundled config and the remote config
 * are chosen and merged, and how events are fired, replayed and observed. They also cover
 * connectivity events, config lookups answered by components, calls forwarded to components,
 * Configer's text storage and the mapping from SIM operator to type.
 */
package com.sydato.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sydato.kitchen.GameBase;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import server.GameServer;

public class EntryTest extends GameBase {
	private final List<Object> mSeen = new ArrayList<>();
	/**
	 * Records only the data argument, so each test compares the sequence of payloads its observer
	 * received.
	 */
	private final Entry.EventObserver mObserver = (event, source, data) -> mSeen.add(data);

	/**
	 * reset() nulls Entry's static instance, so each ready() after it builds a fresh Entry from
	 * whatever dlsdk.dat holds at that moment.
	 */
	private static Entry ready() {
		Entry.ready(app());
		return Entry.getInstance();
	}

	@Test
	public void savedConfigWinsOverTheBundledOneUnlessUnreadable() throws Exception {
		assertEquals("http://localhost:" + server.getPort() + "/", ready().getConfig().getString("server"));
		// Writing unparsable text over the saved config makes the next fresh Entry fall back to
		// the bundled config, whose server is localhost:8400.
		try (FileOutputStream out = app().openFileOutput("dlsdk.dat", 0)) {
			out.write("not json".getBytes());
		}
		reset();
		assertEquals("http://localhost:8400/", ready().getConfig().getString("server"));
	}

	@Test
	public void publishedRemoteConfigIsMergedAndSaved() throws Exception {
		server.stop();
		// The server is restarted with an answer carrying publish 1, an extra key and a "he"
		// provider override, and saveConfig runs again because the new server has a new port.
		server = new GameServer(0, "{\"publish\":1,\"extra\":\"x\",\"providers\":{\"he\":{\"umen\":\"remote\",\"paycodes\":[]}}}", null);
		saveConfig(Map.of());
		Entry entry = ready();
		// The remote config arrives asynchronously, so the test polls the main looper until the
		// extra key has been merged.
		assertTrue(idleUntil(() -> entry.getConfig().has("extra"), 5000));
		JSONObject he = entry.getConfig().getJSONObject("providers").getJSONObject("he");
		assertEquals("remote", he.getString("umen"));
		// giftDialogEnable survives although the remote "he" object lacks it, so provider objects
		// are merged key by key, while the remote empty paycodes array replaces the list.
		assertTrue(he.getBoolean("giftDialogEnable"));
		assertEquals(0, he.getJSONArray("paycodes").length());
		JSONObject saved = new JSONObject(Util.inputStreamToString(app().openFileInput("dlsdk.dat"), "utf-8"));
		assertEquals("x", saved.getString("extra"));

		server.stop();
		server = new GameServer(0, "{\"publish\":0,\"umen\":\"remote\"}", null);
		saveConfig(Map.of());
		reset();
		Entry unpublished = ready();
		// With publish 0, the test waits for the one request, then sleeps and idles so a late
		// callback would have run, and then checks that nothing was merged.
		assertTrue(idleUntil(() -> server.received.size() == 1, 5000));
		Thread.sleep(200);
		idle();
		assertFalse(unpublished.getConfig().has("umen"));
	}

	@Test
	public void stateableEventsReplayAndKeepTheirSource() {
		Entry entry = ready();
		Object source = new Object();
		// The event is fired before any observer exists. Because it is stateable, on() replays
		// data 1 to the new observer, and the observer then hears 2.
		entry.fire("e", source, 1, true);
		entry.on("e", mObserver);
		entry.fire("e", source, 2, true);
		assertEquals(List.of(1, 2), mSeen);
		// A different source for the same stateable event throws, yet 3 has already reached the
		// observer, so the source check comes after delivery.
		assertThrows(IllegalArgumentException.class, () -> entry.fire("e", new Object(), 3, true));
		assertEquals(List.of(1, 2, 3), mSeen);
	}

	@Test
	public void fireOnceDropsItsObservers() {
		Entry entry = ready();
		entry.on("e", mObserver);
		// The first fireOnce drops the observer after delivering 1. The second has no one to tell
		// but stores 2 as state, which is replayed when the observer is registered again.
		entry.fireOnce("e", this, 1, false);
		entry.fireOnce("e", this, 2, true);
		entry.on("e", mObserver);
		assertEquals(List.of(1, 2), mSeen);
	}

	@Test
	public void anObserverRemovedDuringFireStillHearsThatFire() {
		Entry entry = ready();
		// The first observer removes mObserver during fire 1, yet mObserver still hears 1, but not
		// 2.
		entry.on("e", (event, source, data) -> entry.removeEventObserver("e", mObserver));
		entry.on("e", mObserver);
		entry.fire("e", this, 1, false);
		entry.fire("e", this, 2, false);
		assertEquals(List.of(1), mSeen);
	}

	@Test
	public void connectivityBroadcastsFireTheNetworkState() {
		Entry entry = ready();
		entry.on(Entry.EVT_NETWORK_STATE_CHANGED, mObserver);
		setOnline(false);
		assertFalse(entry.isNetworkAvaliable());
		setOnline(true);
		// Only two broadcasts are sent but three values arrive, so the first CONNECTED is the
		// stored state replayed when the observer registers.
		assertEquals(List.of(Entry.CONNECTED, Entry.DISCONNECTED, Entry.CONNECTED), mSeen);
	}

	@Test
	public void componentsAnswerConfigKeys() throws Exception {
		// With no SIM set, the default answers. After SIM 46000 and a saved "he" provider carrying
		// extra keys, the same lookup answers "he".
		assertEquals("aa", ready().getConfigString("umen", "aa"));
		reset();
		setSim("46000");
		JSONObject providers = bundledConfig().getJSONObject("providers");
		providers.getJSONObject("he").put("zero", "0").put("off", false).put("no", "no").put("empty", "");
		saveConfig(Map.of("providers", providers));
		Entry entry = ready();
		assertEquals("he", entry.getConfigString("umen", "aa"));
		assertEquals("d", entry.getConfigString("missing", "d"));
		// getConfigBoolean reads "0" and false as false, reads "no" as true, and keeps the default
		// true for "".
		assertFalse(entry.getConfigBoolean("zero", true));
		assertFalse(entry.getConfigBoolean("off", true));
		assertTrue(entry.getConfigBoolean("no", false));
		assertTrue(entry.getConfigBoolean("empty", true));
		assertEquals("true", entry.getConfig("isMusicEnabled", "x"));
		providers.getJSONObject("he").put("moreGames", true);
		entry.getConfig().put("providers", providers);
		// With moreGames set on the provider, the lookup returns the default and instead logs
		// viewMoreGames under the GameInterface tag.
		assertEquals("none", entry.getConfigString("moreGames", "none"));
		assertTrue(logs("GameInterface").endsWith("viewMoreGames"));
	}

	@Test
	public void componentsAreReachedThroughEntry() {
		List<String> calls = new ArrayList<>();
		// The proxy records each method called on it and answers true for tryExit and null
		// otherwise, which suits the void methods.
		ready().regComponent("rec", (Entry.Component) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Entry.Component.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.getName().equals("tryExit") ? true : null;
				}));
		Entry.exec("rec", app(), new Intent(), null);
		// exec with a name no component was registered under throws.
		assertThrows(RuntimeException.class, () -> Entry.exec("none", app(), new Intent(), null));
		assertTrue(Entry.getInstance().tryExit(null));
		Entry.getInstance().onPause(null);
		Entry.getInstance().onResume(null);
		Entry.exit();
		// The recorded order shows that exec, tryExit, onPause, onResume and exit (as onExit) each
		// reach the registered component.
		assertEquals(List.of("exec", "tryExit", "onPause", "onResume", "onExit"), calls);
	}

	@Test
	public void configerKeepsValuesAsText() {
		Entry.Configer cfg = new Entry.Configer(app());
		// Configer stores 5 as the text "5" and parses it on each typed read. null gives back the
		// default 7, while "x" makes getInt throw instead of returning the default.
		cfg.setCfg("n", 5);
		assertEquals("5", cfg.getString("n", null));
		assertEquals(5, cfg.getInt("n", 0));
		assertEquals(5f, cfg.getFloat("n", 0), 0);
		cfg.setCfg("n", null);
		assertEquals(7, cfg.getInt("n", 7));
		cfg.setCfg("n", "x");
		assertThrows(NumberFormatException.class, () -> cfg.getInt("n", 0));
	}

	@Test
	public void simOperatorsMapToTheirTypes() {
		// Each row's index is the expected type, and the empty string and the non-460 code fall in
		// row 0.
		String[][] types = { { "46004", "31026", "" }, { "46000", "46002", "46007", "46008" },
				{ "46001", "46006", "46009" }, { "46003", "46005", "46011" } };
		for (int type = 0; type < types.length; type++) {
			for (String operator : types[type]) {
				setSim(operator);
				// The operator string is the assertion message, so a failure names the code that
				// mapped wrongly.
				assertEquals(operator, type, Util.getSimOperatorType(app()));
			}
		}
	}
}
