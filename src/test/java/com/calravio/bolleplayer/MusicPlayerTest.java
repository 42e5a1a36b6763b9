/*
 * Drives the music player screen under Robolectric. Each test starts Main, taps its music button
 * and hands Main's result code back to the player, then taps keys and reads labels, the media
 * player's position and the stream volume. Before each test the static MGValue state is reset, and
 * three songs of 30, 40 and 50 seconds are listed in the media store provider and registered with
 * ShadowMediaPlayer under their content uris. Playback therefore advances only as the main
 * looper's clock is idled, not in real time. The player's thread is stopped after each test.
 */
package com.calravio.bolleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicPlayerTest {
	/**
	 * Titles in media store order: index i is the row with id 11 + i, so picking row 1 plays
	 * "Two".
	 */
	static final String[] TITLES = { "One", "Two", "Three" };
	MGMusicPlayer player;

	@Before
	public void songs() {
		// The MGValue fields are static and outlive a test, so the song list, play order,
		// position, the four options and the media player are cleared before any activity starts.
		MGValue.songs.clear();
		MGValue.order = new int[0];
		MGValue.pos = 0;
		MGValue.musicplayer_options = new int[4];
		MGValue.mplayer = null;
		Host.MediaStoreProvider.install();
		// These are the columns the song query reads. Every row shares album 5, and the third row
		// has a null artist, which the list shows as "Unknown artist".
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "_data", "artist", "title", "album_id" });
		int[] ms = { 30000, 40000, 50000 };
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 3; i++) {
			rows.addRow(new Object[] { 11 + i, "/music/" + i + ".mp3", i == 2 ? null : "Singer " + i, TITLES[i], 5 });
			// The media info is keyed by the content uri built from the row's id, so ids 11, 12
			// and 13 last 30000, 40000 and 50000 ms; picking "Two" therefore shows 00:40.
			DataSource source = DataSource.toDataSource(context, Uri.parse("content://media/external/audio/media/" + (11 + i)));
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms[i], 0));
		}
		// The rows are filed under the path of the audio media uri, the same path as the uris
		// registered above.
		Host.MediaStoreProvider.rows.put("/external/audio/media", rows);
	}

	/** the player's seek-bar thread would outlive the test */
	@After
	public void stopThread() {
		if (player != null)
			player.StopThread();
	}

	/**
	 * The player is kept in the field so stopThread can end it. It gets Main's result code as an
	 * activity result for an intent naming Main.
	 */
	void open() {
		Main main = Host.startMain();
		main.findViewById(R.id.btnMusicPlay).performClick();
		player = Host.player;
		shadowOf(player).receiveResult(new Intent(player, Main.class), shadowOf(main).getResultCode(), null);
	}

	MGMusicList playList() {
		// With no song chosen, the play key opens the play list rather than playing, as
		// playWithoutSongsOpensThePlayList checks.
		click(R.id.btnPlayStop);
		return Host.follow(player);
	}

	void play(int index) {
		open();
		ListView list = (ListView) playList().findViewById(R.id.mg_mylist);
		// The click is given the laid-out row, so the row at index must already be a child of the
		// list.
		list.performItemClick(list.getChildAt(index), index, index);
	}

	void click(int id) {
		player.findViewById(id).performClick();
	}

	void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs every message that falls due;
		// ShadowMediaPlayer positions follow this clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	String title() {
		return text(R.id.lblMusicTitle);
	}

	boolean playing() {
		boolean playing = player.mMediaPlayer.isPlaying();
		// The key's tag must agree with the media player ("Stop" while playing, "Play" otherwise),
		// so every call also checks the key.
		assertEquals(playing ? "Stop" : "Play", player.findViewById(R.id.btnPlayStop).getTag());
		return playing;
	}

	View popup() {
		// Takes the application's most recent popup, which must still be showing.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	/** Set popup: taps the repeat, shuffle or timer button */
	void option(int id) {
		click(R.id.btnSet);
		popup().findViewById(id).performClick();
	}

	void touch(View root, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Sends one event whose down time and event time are equal; x and y are relative to the
		// view that receives it.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	int volume() {
		return ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** the colour at the middle of what a view draws; see-through is 0 */
	static int look(View view) {
		// The ARGB_8888 bitmap starts transparent, so a view that draws nothing at its centre
		// reads 0.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	@Test
	public void keysShowTheirStatesApart() {
		play(0);
		View key = player.findViewById(R.id.btnPlayStop);
		// Captured while the song plays, so the key shows its stop state.
		int stop = look(key);
		click(R.id.btnPlayStop);
		assertFalse(playing());
		int play = look(key);
		option(R.id.mgImg_PopupRepeat);
		View repeat = popup().findViewById(R.id.mgImg_PopupRepeat);
		// Lets posted messages run before the repeat key is drawn.
		idle(0);
		int all = look(repeat);
		repeat.performClick();
		int one = look(repeat);
		repeat.performClick();
		// option() already tapped repeat once. The three looks are the states after 0, 1 and 2
		// further taps, and they must all differ with none of them transparent.
		Set<Integer> repeats = new HashSet<Integer>(Arrays.asList(all, one, look(repeat)));
		assertEquals(3, repeats.size());
		assertFalse(repeats.contains(0));
		assertNotEquals(stop, play);
		assertTrue(stop != 0 && play != 0);
	}

	@Test
	public void playWithoutSongsOpensThePlayList() {
		open();
		assertFalse(player.isFinishing());
		// The player stays open and shows its main layout even with no song picked.
		assertEquals(View.VISIBLE, player.findViewById(R.id.mg_music_player_layout_main).getVisibility());
		click(R.id.btnPlayStop);
		assertEquals(MGMusicList.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickingASongPlaysIt() {
		open();
		MGMusicList list = playList();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.mg_mylist);
		assertEquals(3, rows.getChildCount());
		assertEquals("Three", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());
		assertEquals("Unknown artist", ((TextView) rows.getChildAt(2).findViewById(R.id.singer)).getText().toString());

		((ListView) rows).performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(list.isFinishing());
		assertEquals("Two", title());
		assertEquals("Singer 1", text(R.id.lblMusicArtists));
		assertEquals("00:40", text(R.id.lblTimeAll));
		assertTrue(playing());
	}

	@Test
	public void playAfterLeavingThePlayListWithoutAPickPlaysTheFirstSong() {
		open();
		playList().finish();
		click(R.id.btnPlayStop);
		assertEquals("One", title());
		assertTrue(playing());
	}

	@Test
	public void pauseAndResume() {
		play(0);
		// The position is frozen while paused: 5000 ms idled while paused leave it unchanged, and
		// 5000 ms after resuming add exactly 5000.
		idle(5000);
		click(R.id.btnPlayStop);
		assertFalse(playing());
		int at = player.mMediaPlayer.getCurrentPosition();
		idle(5000);
		assertEquals(at, player.mMediaPlayer.getCurrentPosition());
		click(R.id.btnPlayStop);
		assertTrue(playing());
		idle(5000);
		assertEquals(at + 5000, player.mMediaPlayer.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousPlayingAndPaused() {
		play(0);
		// Wind goes to the next song and rewind to the previous one, and each keeps the play or
		// pause state it found.
		click(R.id.btnWind);
		assertEquals("Two", title());
		assertTrue(playing());
		click(R.id.btnRewind);
		assertEquals("One", title());
		assertTrue(playing());
		click(R.id.btnPlayStop);
		click(R.id.btnWind);
		assertEquals("Two", title());
		assertFalse(playing());
		click(R.id.btnRewind);
		assertEquals("One", title());
		assertFalse(playing());
	}

	@Test
	public void nextAndPreviousWrapAround() {
		play(0);
		option(R.id.mgImg_PopupRepeat);
		// With repeat all on, previous from the first song goes to the last, and next from the
		// last returns to the first.
		click(R.id.btnRewind);
		assertEquals("Three", title());
		click(R.id.btnWind);
		assertEquals("One", title());
		assertTrue(playing());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		play(0);
		View bar = player.findViewById(R.id.seekbar_Music);
		int y = bar.getHeight() / 2;
		// The press lands at a quarter of the width and the release at half. For the 30000 ms song
		// the middle is about 15000 ms, so the 13000–17000 range allows for the bar's padding.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 4, y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, y);
		idle(0);
		final int at = player.mMediaPlayer.getCurrentPosition();
		assertTrue("" + at, at > 13000 && at < 17000);
		// the player's thread shows the new time
		Host.idleUntil(() -> text(R.id.lblTimeNow).equals(player.msec2time(at)));
		assertTrue(playing());
	}

	@Test
	public void endOfSongRepeatsAllOneOrStopsAtTheEndOfTheList() {
		play(1);
		// One tap sets repeat all. "Two" (40 s) ends into "Three", and after its 50 s the list
		// wraps to "One".
		option(R.id.mgImg_PopupRepeat);
		idle(40000);
		assertEquals("Three", title());
		idle(50000);
		assertEquals("One", title());
		assertTrue(playing());

		// A second tap sets repeat one: "One" restarts after its 30000 ms, so its position is back
		// under 1000.
		option(R.id.mgImg_PopupRepeat);
		idle(30000);
		assertEquals("One", title());
		assertTrue(playing());
		assertTrue(player.mMediaPlayer.getCurrentPosition() < 1000);

		// A third tap turns repeat off. "One" ends into "Two", then 90000 ms cover Two's 40 s and
		// Three's 50 s, and the player stops on the first song.
		option(R.id.mgImg_PopupRepeat);
		idle(30000);
		assertEquals("Two", title());
		assertTrue(playing());
		idle(90000);
		assertEquals("One", title());
		assertFalse(playing());
	}

	@Test
	public void shuffleKeepsTheCurrentSong() {
		play(1);
		// Shuffle keeps "Two" playing. The next two winds visit the other two songs in some order,
		// and the third wind returns to "Two", so the shuffled order cycles through all three.
		option(R.id.mgImg_PopupShuffle);
		assertEquals("Two", title());
		Set<String> seen = new HashSet<String>();
		click(R.id.btnWind);
		seen.add(title());
		click(R.id.btnWind);
		seen.add(title());
		assertEquals(2, seen.size());
		assertFalse(seen.contains("Two"));
		click(R.id.btnWind);
		assertEquals("Two", title());

		// Turning shuffle off keeps the song and restores list order, so next after "Two" is
		// "Three".
		option(R.id.mgImg_PopupShuffle);
		assertEquals("Two", title());
		click(R.id.btnWind);
		assertEquals("Three", title());
	}

	/** Set popup: the timer at 10 minutes */
	void sleepIn10Minutes() {
		option(R.id.mgImg_Timer);
		View timer = popup();
		// The timer popup's first choice has view id 1.
		TextView ten = (TextView) timer.findViewById(1);
		assertEquals("10 min", ten.getText().toString());
		// Lets the popup lay out, so getLocationInWindow and getHeight give real values.
		idle(100);
		int[] at = new int[2];
		ten.getLocationInWindow(at);
		// Touches 10 px inside the choice's left edge at its vertical middle, in window
		// coordinates, and dispatches the touch to the popup's root.
		touch(timer.getRootView(), MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + ten.getHeight() / 2);
		timer.findViewById(R.id.mgBtn_PopupExit).performClick();
		assertEquals(1, MGValue.musicplayer_options[2]);
	}

	@Test
	public void sleepTimerPausesAndResets() {
		play(0);
		option(R.id.mgImg_PopupRepeat);
		sleepIn10Minutes();

		// Repeat all keeps songs going. 599000 ms is one second short of 10 minutes, so music
		// still plays; the last 1000 ms trip the timer, which pauses, rewinds to 0 and resets
		// option 2 to 0.
		idle(599000);
		assertTrue(playing());
		idle(1000);
		assertFalse(playing());
		assertEquals(0, player.mMediaPlayer.getCurrentPosition());
		assertEquals(0, MGValue.musicplayer_options[2]);

		sleepIn10Minutes();
		player.onDestroy(); // the player is left before the time is up
		// The full ten minutes are run after onDestroy, and nothing may fail while they pass.
		idle(600000);
	}

	@Test
	public void volumePopupAndKeysSetTheMusicVolume() {
		open();
		int before = volume();
		click(R.id.btnVolume);
		View board = popup().getRootView();
		// a quarter turn around the jog's centre (160dp, 160dp)
		touch(board, MotionEvent.ACTION_DOWN, 260, 160);
		touch(board, MotionEvent.ACTION_MOVE, 160, 260);
		int turned = volume();
		assertTrue(before + " " + turned, turned > before);
		// Each volume key press moves STREAM_MUSIC one step from the level the jog set.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(turned - 1, volume());
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(turned, volume());
	}
}
