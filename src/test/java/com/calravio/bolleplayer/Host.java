package com.calravio.bolleplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the device and the other apps do for the app under test: its start, its media store, time. */
class Host {
	/**
	 * The music player of the latest start, kept so tests can reach it.
	 */
	static MGMusicPlayer player;

	/** launches the app as Android would and returns the menu that the player opens */
	static Main startMain() {
		player = Robolectric.buildActivity(MGMusicPlayer.class).setup().get();
		// The app opens on MGMusicPlayer, which starts Main.
		return follow(player);
	}

	/** starts the Activity that from has just started, with its intent */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) {
		// Takes the next started intent off the queue, so each call follows a different start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** runs the main thread until done answers true (background threads post to it) */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		// Waits at most 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to post work before the next idle.
			Thread.sleep(10);
		}
	}

	/** the camera that a has just started writes photo where it is asked to (EXTRA_OUTPUT); returns its intent */
	static Intent camera(Activity a, File photo) throws IOException {
		Intent camera = shadowOf(a).peekNextStartedActivityForResult().intent;
		OutputStream out = a.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.copy(photo.toPath(), out);
		out.close();
		return camera;
	}

	/** a photo of one colour, written as a JPEG */
	static File photo(String name, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/**
	 * the device's media store: rows by path (e.g. /external/audio/media), files by whole uri; a file it
	 * scans (as Android does with a camera's file:// EXTRA_OUTPUT) gets a content uri
	 */
	static class MediaStoreProvider extends ContentProvider {
		/**
		 * Both maps are static, so they are shared by every provider instance; install empties
		 * them for each test.
		 */
		static Map<String, MatrixCursor> rows = new HashMap<String, MatrixCursor>();
		static Map<String, File> files = new HashMap<String, File>();

		static void install() {
			rows.clear();
			files.clear();
			Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Rows are found by path alone. Selection, arguments and order are ignored, so every
			// row of that path comes back.
			MatrixCursor all = rows.get(uri.getPath());
			if (all == null)
				return null;
			String[] columns = projection == null ? all.getColumnNames() : projection;
			MatrixCursor result = new MatrixCursor(columns);
			for (all.moveToFirst(); !all.isAfterLast(); all.moveToNext()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					int column = all.getColumnIndex(columns[i]);
					// A requested column that the table lacks reads as null, and every value is
					// returned as a string.
					row[i] = column < 0 ? null : all.getString(column);
				}
				result.addRow(row);
			}
			return result;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Each scanned file gets a new id, 1000 plus the number of files known, which stays
			// clear of the small ids the tests use.
			Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + (1000 + files.size()));
			files.put(uri.toString(), new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = files.get(uri.toString());
			if (file == null)
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			// Every file is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
