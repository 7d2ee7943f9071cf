package com.dradeto.bhappy;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts BHappy on its host (Robolectric) from the launcher activity, SplashActivity: the host
 * plays its part (servers, store, media), the splash time passes and the screen that Splash opened
 * is shown: its texts printed and its picture saved under target/screens.
 *
 * Run: mvn -q test -Dtest=BHappyLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BHappyLauncher {

	@Test
	public void launch() throws Exception {
		Host.setUp();
		Activity screen = Host.startFromSplash();
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(Host.texts(screen));
		File png = Host.screenshot(screen, screen.getClass().getSimpleName());
		System.out.println("== picture: " + png.getAbsolutePath());
	}
}
