/*
 * Runs as a plain program as well as a test: main hands the class to JUnitCore, so the Robolectric
 * runner builds the Android environment before start runs.
 */
package com.calravio.bolleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host, the way Android would: launches the manifest's
 * launcher Activity, follows each Activity it starts, lets the splash pass, then writes a
 * screenshot to target/screen.png and prints the texts on the screen.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Exits with 1 on any failure, so the build command calling it fails too.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		// Each Activity is set up with the intent its predecessor started; the loop ends when the
		// newest one starts nothing, leaving activity as the one on screen.
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		// Advances the main looper's clock by AUTO_CLOSE_TIME, so callbacks posted with delays up
		// to that long run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SharedData.AUTO_CLOSE_TIME));

		View screen = activity.getWindow().getDecorView();
		// The decor view already has its size from setup; native graphics mode makes draw put real
		// pixels into the bitmap.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(activity.getClass().getSimpleName() + " (screenshot: " + file.getAbsolutePath() + ")");
		printTexts(screen);
	}

	/**
	 * Walks the tree depth-first; a hidden group skips its whole subtree, and Buttons print too
	 * because they extend TextView.
	 */
	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
