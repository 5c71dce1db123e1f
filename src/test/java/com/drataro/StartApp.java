package com.drataro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (run by the README's start command, not by the
 * test command): HNApplication is created, the launcher activity from the manifest is started, and
 * the screen it reaches is printed: the activity and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Host host = new Host();
		host.launch();
		System.out.println("=== " + host.screen());
	}
}
