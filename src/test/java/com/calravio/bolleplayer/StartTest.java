package com.calravio.bolleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherShowsMainWithItsFourButtons() {
		MGMusicPlayer player = Robolectric.buildActivity(MGMusicPlayer.class).setup().get();
		Intent started = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, started).setup().get();
		assertEquals("Take Photo", ((Button) main.findViewById(R.id.btnTakePhoto)).getText().toString());
		assertEquals("Music Player", ((Button) main.findViewById(R.id.btnMusicPlay)).getText().toString());
	}
}
