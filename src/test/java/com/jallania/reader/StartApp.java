/*
 * Starts the app once against local replacements for its servers and records its first screen. The
 * HTTP StandInServer roots at a temporary folder and carries the reader services, a shelf provider
 * that serves a copy of the bundled sample epub, and the dictionary. TestMail adds an SMTP server,
 * and system properties point the app at all of them. The launcher activity then starts, and any
 * services it starts run in turn. Its visible texts are printed and its window is drawn to a PNG.
 * The mail and HTTP servers stop in the finally block even when a step fails.
 */
package com.jallania.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.jallania.standin.DictionaryHandler;
import com.jallania.standin.ReaderService;
import com.jallania.standin.SimpleEpubListProvider;
import com.jallania.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start command (README): starts the app as its host does, under Robolectric with the
 * stand-ins running, launches the manifest's launcher activity, prints the texts of its first
 * screen and saves a screenshot of it in target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh temporary folder for each run, so files served earlier do not carry over.
		Path folder = Files.createTempDirectory("standin");
		StandInServer server = new StandInServer(folder);
		server.start();
		new ReaderService(server, folder, ReaderService.DATA);
		File shelf = Files.createDirectories(folder.resolve("shelf")).toFile();
		Files.copy(Paths.get("src/main/assets/epub/sample.epub"), shelf.toPath().resolve("sample.epub"));
		server.addHandler("/provider", new SimpleEpubListProvider(shelf, "Open Shelf", null, null));
		new DictionaryHandler(Paths.get("stubs/server/data/dictionary.txt")).addTo(server);
		GreenMail mail = TestMail.start();
		// The services URL ends in "/services/", while the dictionary URL is the bare server root.
		System.setProperty("jallania.services.url", server.url() + "/services/");
		System.setProperty("jallania.dictionary.url", server.url());
		// Fixes the ANDROID_ID the app reads to "start-device".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
		TestEpub.network(ConnectivityManager.TYPE_WIFI);
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The class comes from the manifest's launch intent, so whichever activity is declared
			// as launcher gets started.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Runs the work the first screen posted during setup.
			shadowOf(Looper.getMainLooper()).idle();
			// The host runs the services the first screen starts (e.g. cover extraction).
			for (int i = 0; i < 10 && shadowOf(app).peekNextStartedService() != null; i++) {
				// peekNextStartedService leaves the queue untouched while getNextStartedService
				// removes the oldest entry. Each pass therefore runs one pending service until it
				// stops itself, and the cap of 10 ends the loop even if services keep starting
				// others.
				TestEpub.runService(shadowOf(app).getNextStartedService());
			}

			View screen = activity.getWindow().getDecorView();
			System.out.println("Started " + launcher.getName() + "; the first screen shows:");
			printTexts(screen);
			// The bitmap takes the decor view's laid-out size.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			mail.stop();
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth first and prints each visible, non-empty TextView with a two-space
	 * indent. A view that is not VISIBLE is skipped along with its whole subtree. TextViews, which
	 * include buttons and edit fields, are never descended into.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
