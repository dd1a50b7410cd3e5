package com.sydato.kitchen;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.User;

import server.GameServer;

/**
 * The start (not one of the tests): the stand-in game server on the bundled config's port, then
 * KitchenActivity under Robolectric until the SDK has logged in. Run: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		int port = new URL(TestHost.bundledConfig().getString("server")).getPort();
		GameServer server = new GameServer(port, null, null);
		TestHost.grantPermissions();
		ActivityController<KitchenActivity> game = TestHost.launch();
		boolean[] loggedIn = { false };
		Entry.getInstance().on(User.EVT_LOGIN, (event, source, data) -> loggedIn[0] = true);
		TestHost.idleUntil(() -> loggedIn[0], 10000);
		game.pause().destroy();
		server.stop();
	}
}
