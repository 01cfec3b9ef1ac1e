/*
 * Launches the main activity through Robolectric's full create, start and resume cycle, checks
 * that it stayed open and shows its enable button, then draws the window's root view into a bitmap
 * and saves it as a PNG.
 */
package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, on a host presented as an SDK 4 device, and writes a
 * screenshot of the main screen to target/screenshots/tasker.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherShowsMainScreen() throws Exception {
		// Set before the activity is built, because setup() runs onCreate at once and the value
		// has to be in place by then.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		ActivityController<Tasker> c = Robolectric.buildActivity(Tasker.class).setup();
		Tasker tasker = c.get();
		assertFalse("the cupcake check refused the host", tasker.isFinishing());
		assertNotNull(tasker.findViewById(R.id.button_enabled));
		View root = tasker.getWindow().getDecorView().getRootView();
		// createBitmap rejects a zero width or height, so each side is at least 1 pixel even if
		// layout gave the root no size; NATIVE graphics mode is what makes draw produce real
		// pixels.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screenshots/tasker.png");
		// FileOutputStream does not create missing directories, so the screenshots directory is
		// made first; mkdirs just returns false when it already exists.
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
