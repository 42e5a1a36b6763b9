/*
 * Tests the photo side of the app: taking a photo, choosing one from albums read from the media
 * store, laying photos out in Preview at 1, 4 or 10 per print, and saving the 1800 x 1200 print
 * image. Each test installs the media store provider, starts Main and idles past the splash.
 * Pictures are single-colour JPEGs made by Host.photo, so each check reads a centre pixel and
 * compares it with the expected colour within a tolerance. Camera and gallery answers are
 * delivered as activity results to Main or Preview, and the activity that opens next is reached
 * with Host.follow.
 */
package com.calravio.bolleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bolleplayer.imagepicker.Image;
import com.calravio.bolleplayer.imagepicker.ImageSelector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
	/**
	 * Ten distinct colours, one per cell of the 10-up layout, so each cell's place in the print
	 * image can be told apart.
	 */
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
			Color.WHITE, Color.BLACK, Color.GRAY, Color.rgb(255, 128, 0) };
	Main main;

	@Before
	public void start() {
		Host.MediaStoreProvider.install();
		main = Host.startMain();
		pass(SharedData.AUTO_CLOSE_TIME); // the splash closes
	}

	static void pass(long millis) {
		// Moves the main looper's clock forward and runs every message that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** a picture of the device: its media store row, its file and its thumbnail */
	static File picture(MatrixCursor rows, int id, String album, int color) throws Exception {
		File file = Host.photo(id + ".jpg", 300, 200, color);
		// The columns follow pictures(): id, path, size, a bucket id taken from the album name's
		// hash, and the album name, so pictures with the same album name share a bucket.
		rows.addRow(new Object[] { id, file.getPath(), file.length(), album.hashCode(), album });
		// The file is registered with the provider under the images content uri with the id
		// appended.
		Host.MediaStoreProvider.files.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id, file);
		return file;
	}

	static MatrixCursor pictures() {
		// Creates an empty images table filed under the path of the images content uri; callers
		// add rows to the returned cursor afterwards.
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "_data", "_size", "bucket_id", "bucket_display_name" });
		Host.MediaStoreProvider.rows.put("/external/images/media", rows);
		return rows;
	}

	ImageSelector choosePhoto() {
		main.findViewById(R.id.btnChoosePhoto).performClick();
		return Host.follow(main);
	}

	static ListView albums(ImageSelector selector) throws Exception {
		final ListView list = (ListView) selector.findViewById(R.id.imageBucketList);
		Host.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** an album's row: its name and count; its thumbnail has the colour given */
	static String row(ListView list, int position, int color) {
		// getView with no recycled view builds the row afresh, so its thumbnail and text are read
		// as the adapter sets them now.
		View row = list.getAdapter().getView(position, null, list);
		same(color, ((ImageView) row.findViewById(R.id.category_icon)).getDrawable());
		return ((TextView) row.findViewById(R.id.category_name)).getText().toString();
	}

	static void same(int expected, Object image) {
		// Accepts a Bitmap or a BitmapDrawable and checks its centre pixel.
		Bitmap bitmap = image instanceof Bitmap ? (Bitmap) image : ((BitmapDrawable) image).getBitmap();
		same(expected, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}

	static void same(int expected, int color) {
		// Passes when the red, green and blue differences add up to under 60, which allows for
		// JPEG compression. For example, 0xFF0000 against 0xF0100A differs by 15 + 16 + 10 = 41
		// and passes.
		assertTrue(Integer.toHexString(color),
				Math.abs(Color.red(expected) - Color.red(color)) + Math.abs(Color.green(expected) - Color.green(color))
						+ Math.abs(Color.blue(expected) - Color.blue(color)) < 60);
	}

	/** Take photo: the camera writes the photo where it is asked to (the file behind that uri) and answers RESULT_OK */
	Preview takePhoto() throws Exception {
		main.findViewById(R.id.btnTakePhoto).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture intent's EXTRA_OUTPUT uri must already have a file in the provider. A 600 x
		// 400 red photo replaces that file before RESULT_OK is delivered with no data.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.move(Host.photo("camera.jpg", 600, 400, Color.RED).toPath(), Host.MediaStoreProvider.files.get(output.toString()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		return shown(Host.follow(main));
	}

	/** the window gets the focus (the cells are laid out in cells()) */
	static Preview shown(Preview preview) {
		preview.onWindowFocusChanged(true);
		return preview;
	}

	static List<ImageView> cells(View view, List<ImageView> cells) {
		// Collects ImageView leaves depth first, so cells come in layout order; any other view is
		// treated as a ViewGroup.
		if (view instanceof ImageView)
			cells.add((ImageView) view);
		else
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				cells(((ViewGroup) view).getChildAt(i), cells);
		return cells;
	}

	static List<ImageView> cells(Preview preview) {
		// Runs pending messages first, so cells added by the layout are in place.
		pass(0);
		return cells(preview.findViewById(R.id.mainlayout), new ArrayList<ImageView>());
	}

	/** the gallery answers the cell's request with a picture */
	static void pickFor(Preview preview, ImageView cell, int color) throws Exception {
		cell.performClick();
		Intent gallery = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Every pick answers with the same content uri (id 9) and file name, so each call replaces
		// the file the previous one registered.
		String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/9";
		Host.MediaStoreProvider.files.put(uri, Host.photo("9.jpg", 300, 200, color));
		shadowOf(preview).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
	}

	static View popup(Preview preview, int button) {
		preview.findViewById(button).performClick();
		return shadowOf(preview.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Save: the new file in the BollePhoto folder */
	static File save(Preview preview) throws InterruptedException {
		Thread.sleep(1000); // the file is named by the (real) second
		File folder = new File(Environment.getExternalStorageDirectory(), "BollePhoto");
		// Records the names present before the tap; the first file that is new afterwards is the
		// one saved.
		List<String> before = Arrays.asList(folder.list());
		preview.findViewById(R.id.button_save).performClick();
		for (File file : folder.listFiles())
			if (!before.contains(file.getName()))
				return file;
		throw new AssertionError("nothing saved");
	}

	@Test
	public void takeAPhoto() throws Exception {
		List<ImageView> cells = cells(takePhoto());
		// A taken photo opens Preview with a single cell holding that photo.
		assertEquals(1, cells.size());
		same(Color.RED, cells.get(0).getDrawable());
	}

	@Test
	public void chooseAPhoto() throws Exception {
		MatrixCursor rows = pictures();
		picture(rows, 1, "Camera", Color.RED);
		picture(rows, 2, "Camera", Color.GREEN);
		File holiday = picture(rows, 3, "Holidays", Color.BLUE);
		ImageSelector selector = choosePhoto();
		ListView list = albums(selector);
		// Two albums: Camera with two pictures and a red thumbnail from its first picture, and
		// Holidays with one blue picture.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Camera (2)", row(list, 0, Color.RED));
		assertEquals("Holidays (1)", row(list, 1, Color.BLUE));

		// Tapping Camera shows its two pictures in the grid. Thumbnails are filled in later, so
		// the test waits for item 1's before reading it.
		list.performItemClick(null, 0, 0);
		final GridView grid = (GridView) selector.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, selector.findViewById(R.id.bucketImages).getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		Host.idleUntil(() -> ((Image) grid.getAdapter().getItem(1)).thumb != null);
		same(Color.GREEN, ((Image) grid.getAdapter().getItem(1)).thumb);
		// Back from the grid hides it and returns to the album list.
		selector.onBackPressed();
		assertEquals(View.GONE, selector.findViewById(R.id.bucketImages).getVisibility());

		list.performItemClick(null, 1, 1);
		Host.idleUntil(() -> ((Image) grid.getAdapter().getItem(0)).thumb != null);
		grid.performItemClick(null, 0, 0);
		// Picking Holidays' only picture opens Preview with that file's uri in the "URI" extra.
		Preview preview = shown(Host.follow(selector));
		assertEquals(Uri.fromFile(holiday).toString(), preview.getIntent().getStringExtra("URI"));
		same(Color.BLUE, cells(preview).get(0).getDrawable());
		selector.onBackPressed(); // the picker again: its albums and the grid show their thumbnails
		assertEquals("Holidays (1)", row(list, 1, Color.BLUE));
		list.performItemClick(null, 1, 1);
		Host.idleUntil(() -> ((Image) grid.getAdapter().getItem(0)).thumb != null);
		same(Color.BLUE, ((Image) grid.getAdapter().getItem(0)).thumb);

		// Back from Preview starts Main with CLEAR_TOP and SINGLE_TOP. Handed to onNewIntent, Main
		// opens the picker again, whose first album is still Camera with a red thumbnail.
		preview.onBackPressed();
		Intent back = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		main.onNewIntent(back);
		assertEquals("Camera (2)", row(albums(Host.follow(main)), 0, Color.RED));
	}

	@Test
	public void layOutAndSaveInPreview() throws Exception {
		Preview preview = takePhoto();
		// The partition popup switches the layout, and cells() counts 10, 1 and 4 after the three
		// taps.
		View partitions = popup(preview, R.id.button_partition);
		partitions.findViewById(R.id.partition_10up).performClick();
		assertEquals(10, cells(preview).size());
		partitions.findViewById(R.id.partition_1up).performClick();
		assertEquals(1, cells(preview).size());
		partitions.findViewById(R.id.partition_4up).performClick();
		List<ImageView> cells = cells(preview);
		assertEquals(4, cells.size());

		// Picking for the second cell changes only that cell; the first keeps the camera's red
		// photo.
		pickFor(preview, cells.get(1), Color.BLUE);
		same(Color.BLUE, cells.get(1).getDrawable());
		same(Color.RED, cells.get(0).getDrawable());

		popup(preview, R.id.button_copies).findViewById(R.id.copies_10).performClick();
		assertEquals(10, preview.selectedNumCopies);

		// The saved file is not empty, and the save label reads "Saved".
		assertTrue(save(preview).length() > 0);
		assertEquals("Saved", ((TextView) preview.findViewById(R.id.label_save)).getText().toString());

		// Clears earlier starts, so the intent from the home tap is the next one.
		shadowOf(preview).clearNextStartedActivities();
		preview.findViewById(R.id.button_home).performClick();
		Intent home = shadowOf(preview).getNextStartedActivity();
		assertEquals(Main.class.getName(), home.getComponent().getClassName());
		// Home starts Main with SkipSplash true. On that new intent Main starts nothing and hides
		// its splash.
		assertTrue(home.getBooleanExtra("SkipSplash", false));
		main.onNewIntent(home);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.GONE, main.findViewById(R.id.img_splash).getVisibility());
	}

	@Test
	public void anAlbumWhoseThumbnailCannotLoadIsNotListed() throws Exception {
		MatrixCursor rows = pictures();
		// This row's file does not exist, so its album has no loadable thumbnail and is left out,
		// leaving only Camera.
		rows.addRow(new Object[] { 1, "/gone.jpg", 0, 1, "Gone" });
		picture(rows, 2, "Camera", Color.RED);
		ImageSelector selector = choosePhoto();
		ListView list = albums(selector);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Camera (1)", row(list, 0, Color.RED));
		list.performItemClick(null, 0, 0);
		assertEquals("Camera", ((TextView) selector.findViewById(R.id.txtBucketName)).getText().toString());
	}

	/** the print image has each cell's photo in that cell's place: 4-up 2x2, 10-up columns of 4, 2, 4 */
	@Test
	public void cellPlacementInThePrintImage() throws Exception {
		Preview preview = takePhoto();
		for (int i = 0; i < 10; i++)
			preview.bitmapUri[i] = Uri.fromFile(Host.photo(i + ".jpg", 300, 200, COLORS[i]));
		// These are pixel centres in the 1800 x 1200 print. The 4-up layout puts the quarter
		// centres at (450,300), (1350,300), (450,900) and (1350,900). The 10-up layout has columns
		// centred at x 225, 900 and 1575: the outer columns hold four cells at y 150, 450, 750 and
		// 1050, and the middle column holds two at y 300 and 900.
		int[][] places = { { 450, 300, 1350, 300, 450, 900, 1350, 900 },
				{ 225, 150, 225, 450, 225, 750, 225, 1050, 900, 300, 900, 900, 1575, 150, 1575, 450, 1575, 750, 1575, 1050 } };
		for (int partition = 1; partition <= 2; partition++) {
			// Partition 1 is 4-up and partition 2 is 10-up, since places is indexed by partition -
			// 1. writeTemplateImage writes the print to defaultTemplateName in the files
			// directory.
			preview.selectedPartition = partition;
			preview.writeTemplateImage();
			Bitmap print = BitmapFactory.decodeFile(new File(preview.getFilesDir(), SharedData.defaultTemplateName).getPath());
			int[] place = places[partition - 1];
			for (int i = 0; i < place.length / 2; i++)
				same(COLORS[i], print.getPixel(place[2 * i], place[2 * i + 1]));
		}
	}

	/** Save writes the print image as laid out at that moment, again after a cell changes */
	@Test
	public void saveWritesThePhotoAsLaidOut() throws Exception {
		Preview preview = takePhoto();
		Bitmap saved = BitmapFactory.decodeFile(save(preview).getPath());
		// The print image is 1800 x 1200 even though the photo is 600 x 400.
		assertEquals(1800, saved.getWidth());
		assertEquals(1200, saved.getHeight());
		same(Color.RED, saved);
		// A second save, after the cell turns blue, writes the new layout rather than the earlier
		// image.
		pickFor(preview, cells(preview).get(0), Color.BLUE);
		same(Color.BLUE, BitmapFactory.decodeFile(save(preview).getPath()));
	}
}
