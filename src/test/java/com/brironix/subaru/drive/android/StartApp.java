/*
 * Runs the app once with native graphics and reports what the launcher screen shows. Two polls
 * wait for the screen to fill. Its texts, visible menu items and showing dialogs then go to
 * standard output, and the decor view is drawn into a bitmap and saved. The server started first
 * is stopped in the finally block, whether the steps succeed or throw.
 */
package com.brironix.subaru.drive.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.brironix.subaru.drive.android.library.CoverView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the stand-in server, then the app as Android does
 * (MainApplication, then the launcher activity), waits for the library and its covers' previews,
 * prints the screen's texts and its menu, and writes a picture of it to target/start-screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LocalServer server = AppRun.startServer();
		try {
			AppRun.setUpHost(false);
			final Activity activity = AppRun.launch().get();
			// The result of idleUntil is ignored, so printing goes ahead even if no more than four
			// texts show within 20 seconds.
			AppRun.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return AppRun.visibleTexts(activity.getWindow().getDecorView()).size() > 4;
				}
			}, 20000);
			// the covers' previews load after their texts show
			AppRun.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Returns true when every shown cover has a preview drawable, and at once when
					// no cover is shown.
					for (CoverView cover : LibraryRun.covers(activity.getWindow().getDecorView(), new ArrayList<CoverView>())) {
						if (((ImageView) cover.findViewById(R.id.cover_view_preview)).getDrawable() == null) {
							return false;
						}
					}
					return true;
				}
			}, 10000);

			System.out.println("Screen: " + activity.getClass().getName());
			print(activity.getWindow().getDecorView());
			Menu menu = shadowOf(activity).getOptionsMenu();
			System.out.println("Menu:");
			for (int i = 0; i < menu.size(); i++) {
				// Hidden items are skipped, so the list matches what the options menu would show.
				if (menu.getItem(i).isVisible()) {
					System.out.println("  " + menu.getItem(i).getTitle());
				}
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					System.out.println("Dialog:");
					print(dialog.getWindow().getDecorView());
				}
			}

			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size at 4 bytes per pixel. PNG is
			// lossless, so the quality of 100 does not change the output.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			File file = new File("target/start-screen.png");
			OutputStream out = new FileOutputStream(file);
			try {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closes the file even when compress throws.
				out.close();
			}
			System.out.println("Picture: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void print(View root) {
		for (String text : AppRun.visibleTexts(root)) {
			System.out.println("  " + text);
		}
	}
}
