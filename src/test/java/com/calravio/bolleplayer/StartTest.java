/*
 * Checks the start path and Main's screen: MGMusicPlayer launches Main for a result, and the
 * result code Main sets decides whether the player stays or finishes. Robolectric does not pass
 * results between activities, so returnToPlayer hands Main's code to the player by hand. A
 * separate test checks SharedData.saveAsJpeg.
 */
package com.calravio.bolleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	MGMusicPlayer player;
	Main main;

	@Before
	public void launch() {
		player = Robolectric.buildActivity(MGMusicPlayer.class).setup().get();
		// peek, not get, so the started intent stays queued.
		ShadowActivity.IntentForResult started = shadowOf(player).peekNextStartedActivityForResult();
		assertEquals(MGValue.RESULT_VALUE_GOMAIN, started.requestCode);
		main = Host.follow(player);
	}

	/**
	 * Main must already be finishing; its result code is then delivered to the player as if Main
	 * had closed.
	 */
	void returnToPlayer() {
		assertTrue(main.isFinishing());
		Intent toMain = new Intent(player, Main.class);
		shadowOf(player).receiveResult(toMain, shadowOf(main).getResultCode(), null);
	}

	@Test
	public void theLauncherShowsMainWithItsFourButtons() {
		assertEquals("Take Photo", ((Button) main.findViewById(R.id.btnTakePhoto)).getText().toString());
		assertEquals("Choose Photo", ((Button) main.findViewById(R.id.btnChoosePhoto)).getText().toString());
		assertEquals("Create Photo", ((Button) main.findViewById(R.id.btnCreatePhoto)).getText().toString());
		assertEquals("Music Player", ((Button) main.findViewById(R.id.btnMusicPlay)).getText().toString());
	}

	@Test
	public void musicShowsThePlayer() {
		main.findViewById(R.id.btnMusicPlay).performClick();
		assertEquals(MGValue.RESULT_VALUE_SHOW, shadowOf(main).getResultCode());
		returnToPlayer();
		assertFalse(player.isFinishing());
	}

	@Test
	public void backOnMainEndsThePlayer() {
		main.onBackPressed();
		assertEquals(MGValue.RESULT_VALUE_EXIT, shadowOf(main).getResultCode());
		returnToPlayer();
		assertTrue(player.isFinishing());
	}

	@Test
	public void saveAsJpegRewritesAtLowerQuality() throws Exception {
		// Seeded noise compresses poorly, so quality 95 gives a large file that quality 30 clearly
		// shrinks; the fixed seed keeps the sizes repeatable.
		Bitmap noise = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 320; x++)
				noise.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		noise.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		long before = file.length();

		// Source and destination are the same path, so the file is rewritten in place.
		SharedData.saveAsJpeg(file.getPath(), file.getPath(), 30);

		assertTrue(file.length() < before);
		Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
		// Lower quality must not change the dimensions, 320x200.
		assertEquals(320, decoded.getWidth());
		assertEquals(200, decoded.getHeight());
	}
}
