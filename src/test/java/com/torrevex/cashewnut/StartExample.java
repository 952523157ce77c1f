/*
 * Starts the stub server and resets shared state through TestSupport.setUp, then runs
 * LauncherActivity through its full lifecycle. It draws the window's decor view into an ARGB
 * bitmap and writes that bitmap as a PNG file. Native graphics mode is what makes the drawing
 * produce real pixels.
 */
package com.torrevex.cashewnut;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the server replacement and the app, and saves its first screen to target/screens/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		TestSupport.setUp();
		LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Runs the work that setup posted to the main looper before the view's size is read for
		// the bitmap.
		ShadowLooper.idleMainLooper();
		View screen = a.getWindow().getDecorView();
		// The qualifiers give a 360 by 640 dp screen at xhdpi's 2x density, which is 720 by 1280
		// pixels.
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		File f = new File("target/screens/launcher.png");
		// Creates target/screens if it is absent, since FileOutputStream fails when the directory
		// does not exist.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + f.getAbsolutePath());
	}
}
