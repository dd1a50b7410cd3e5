package com.sydato.kitchen;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/**
 * The start (not one of the tests): the stand-in game server on the bundled config's port, then
 * KitchenActivity under Robolectric until the SDK has logged in. Run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		int port = new URL(GameBase.bundledConfig().getString("server")).getPort();
		GameServer server = new GameServer(port, null, null);
		GameBase.grantPermissions();
		ActivityController<KitchenActivity> game = GameBase.launchLoggedIn();
		game.pause().destroy();
		server.stop();
	}
}
