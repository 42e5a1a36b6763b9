/*
 * Robolectric tests that drive the Create Photo flows the way a user would: menu, category,
 * template, gallery or camera, crop, Preview. They check the pixels of the composed file and of
 * the bitmap Preview shows, saving, printing, custom ID sheet sizes and TemplateSet's XML parsing.
 * Host provides the media store and starts each activity that the one before it launched.
 */
package com.calravio.bolleplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bolleplayer.stubs.PrinterStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePhotoTest {
	Main main;
	/**
	 * Rows for /external/images/media; date_taken equals the id, so a higher id counts as a newer
	 * photo.
	 */
	MatrixCursor images = new MatrixCursor(new String[] { "_id", "_data", "date_taken" });

	@Before
	public void start() {
		// Every test relies on these SharedData statics, so each one starts from the same values.
		SharedData.recreateImages = false;
		SharedData.tempBitmapForSimpleComposition = null;
		SharedData.layerUri = new String[50];
		SharedData.customIDPhotoPreview = null;
		Host.MediaStoreProvider.install();
		Host.MediaStoreProvider.rows.put("/external/images/media", images);
		main = Host.startMain();
	}

	/** a photo in the media store, its left half of one colour and its right half of another */
	Uri photo(int id, int left, int right) throws Exception {
		// The right colour fills the whole 800 x 300 bitmap, and the clip then limits the left
		// colour to x < 400.
		Bitmap bitmap = Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawColor(right);
		c.clipRect(0, 0, 400, 300);
		c.drawColor(left);
		File file = new File(main.getCacheDir(), id + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		Uri uri = Uri.parse("content://media/external/images/media/" + id);
		Host.MediaStoreProvider.files.put(uri.toString(), file);
		images.addRow(new Object[] { id, file.getPath(), id });
		return uri;
	}

	/** taps the row of list that shows name */
	static void pick(ListView list, int row, String name) {
		// getChildAt only finds rows that are laid out, so row must be on screen. The label and
		// icon are checked before the tap.
		View v = list.getChildAt(row);
		assertEquals(name, ((TextView) v.findViewById(R.id.category_name)).getText().toString());
		assertNotNull(((ImageView) v.findViewById(R.id.category_icon)).getDrawable());
		list.performItemClick(v, row, row);
	}

	/** Create Photo, then the category at row */
	<T extends Activity> T category(int row, String name) {
		// The caller's variable type decides T, e.g. CreatePhoto or CustomIDPhoto.
		main.findViewById(R.id.btnCreatePhoto).performClick();
		Categories categories = Host.follow(main);
		pick(categories.getListView(), row, name);
		return Host.follow(categories);
	}

	/** a template of a category, then the photo chosen in the gallery */
	CropPhoto template(int category, int row, String name, Uri photo) {
		// Any category other than 0 is expected to be labelled "Templates".
		CreatePhoto create = category(category, category == 0 ? "ID Photo" : "Templates");
		pick((ListView) create.findViewById(R.id.coverflow), row, name);
		TemplateSelectPhoto select = Host.follow(create);
		select.findViewById(R.id.btnChoosePhoto).performClick();
		return answer(select, new Intent().setData(photo));
	}

	static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/** the activity asks another app for a photo, which answers with data */
	CropPhoto answer(Activity a, Intent data) {
		// The request is answered with RESULT_OK, as the gallery or camera would answer it.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
		return Host.follow(a);
	}

	ActivityController<Preview> done(CropPhoto crop) {
		crop.findViewById(R.id.mg_btn_done).performClick();
		assertTrue(crop.isFinishing());
		// CropPhoto starts Preview only when every layer was filled, so this helper suits the
		// first crop of a template, not the replacement of one layer.
		Intent started = shadowOf(crop).getNextStartedActivity();
		return Robolectric.buildActivity(Preview.class, started).setup().windowFocusChanged(true);
	}

	Bitmap composed() {
		return BitmapFactory.decodeFile(main.getFilesDir() + "/" + SharedData.defaultTemplateName);
	}

	static void colour(int e, Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		// The sum of RGB differences must stay under 90 to allow for JPEG loss; red 255,0,0
		// against a pixel of 240,10,5 differs by 30 and passes.
		assertTrue(x + "," + y + ": " + Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(e))
				+ Math.abs(Color.green(c) - Color.green(e)) + Math.abs(Color.blue(c) - Color.blue(e)) < 90);
	}

	/** the colour at each layer's centre, white outside */
	static void layers(int color, Bitmap b) {
		for (TemplateSet.Template.Layer l : SharedData.selectedTemplate.layers)
			colour(color, b, l.topLeft.x + l.width / 2, l.topLeft.y + l.height / 2);
		// (20, 20) is taken as a point outside every layer.
		colour(Color.WHITE, b, 20, 20);
	}

	/** the cell that shows the composition in Preview */
	static ImageView cell(Preview preview) {
		// The composition is the first child of the first child of mainlayout.
		return (ImageView) ((ViewGroup) ((ViewGroup) preview.findViewById(R.id.mainlayout)).getChildAt(0)).getChildAt(0);
	}

	static Bitmap shown(Preview preview) {
		return ((BitmapDrawable) cell(preview).getDrawable()).getBitmap();
	}

	@Test
	public void templatesComposeSaveAndReplaceALayer() throws Exception {
		ActivityController<Preview> c = done(template(1, 1, "Two photos", photo(1, Color.RED, Color.RED)));
		Preview preview = c.get();
		layers(Color.RED, composed());
		// 600, 900 lies between the two layers, so it must remain white.
		colour(Color.WHITE, composed(), 600, 900);
		// Display coordinates, 3/4 of the way down, land in the lower layer.
		int x = Preview.displayWidth / 2, y = Preview.displayHeight * 3 / 4; // in the lower layer
		colour(Color.RED, shown(preview), x, y);

		preview.findViewById(R.id.button_save).performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "BollePhoto").listFiles();
		// The saved copy must have the same length as template.jpg in the app's files.
		assertEquals(new File(main.getFilesDir(), "template.jpg").length(), saved[0].length());

		shadowOf(preview).clearNextStartedActivities();
		cell(preview).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		cell(preview).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		Intent asked = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertNull(shadowOf(preview).peekNextStartedActivityForResult()); // one tap, one photo asked for
		// Preview is paused and stopped, as it would be while the gallery covers it, before the
		// result arrives.
		c.pause().stop();
		shadowOf(preview).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo(2, Color.BLUE, Color.BLUE)));
		CropPhoto crop = Host.follow(preview);
		// Replacing one layer starts no activity, so done() is not used here; the crop only has to
		// finish.
		crop.findViewById(R.id.mg_btn_done).performClick();
		assertTrue(crop.isFinishing());
		// When Preview comes back, the recreateImages flag set by the crop makes it compose again:
		// the top layer stays red and the bottom one turns blue.
		c.restart().start().resume().windowFocusChanged(true);
		colour(Color.RED, composed(), 600, 500);
		colour(Color.BLUE, composed(), 600, 1300);
		colour(Color.RED, shown(preview), x, y / 3);
		colour(Color.BLUE, shown(preview), x, y);
	}

	@Test
	public void aCreatedPhotoPrintsAsComposed() throws Exception {
		Preview preview = done(template(1, 0, "Framed", photo(4, Color.RED, Color.RED))).get();
		PrintTest.adb(1);
		PrinterStandIn printer = new PrinterStandIn(2, 96, 1, 1);
		printer.start();
		// The PrinterStandIn is started before Print is pressed. idleUntil then runs posted work
		// until it has received one file.
		preview.findViewById(R.id.button_print).performClick();
		Host.idleUntil(() -> printer.files.size() == 1);
		printer.finish();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle(); // the app closes its server
		// The bytes printed must equal the composed file exactly.
		assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), SharedData.defaultTemplateName).toPath()),
				printer.files.get(0));
	}

	@Test
	public void idPhotoFillsEveryLayerWithOneTakenPhoto() throws Exception {
		CreatePhoto create = category(0, "ID Photo");
		pick((ListView) create.findViewById(R.id.coverflow), 1, "35 x 45 mm");
		TemplateSelectPhoto select = Host.follow(create);
		select.findViewById(R.id.btnTakePhoto).performClick();
		photo(7, Color.GREEN, Color.GREEN); // the camera's photo, now the newest in the media store
		// With null data the app gets no uri, so the green photo can only come from the media
		// store.
		done(answer(select, null));
		// The 35 x 45 mm sheet has 8 layers, and one photo fills all of them.
		assertEquals(8, SharedData.selectedTemplate.layers.size());
		layers(Color.GREEN, composed());
		// 471, 300 lies in a gap between photos.
		colour(Color.WHITE, composed(), 471, 300);

		select.findViewById(R.id.btnTakePhoto).performClick(); // a camera that writes where it is asked to
		// This time the camera writes to EXTRA_OUTPUT before the null result arrives, and the
		// composition turns blue.
		Host.camera(select, Host.photo("camera.jpg", 800, 300, Color.BLUE));
		done(answer(select, null));
		layers(Color.BLUE, composed());
	}

	@Test
	public void customSizeArrangesTheSheet() throws Exception {
		CustomIDPhoto custom = category(2, "Custom Size");
		custom.findViewById(R.id.btnInches).performClick();
		size(custom, "2", "2");
		// Two 2-inch squares fit side by side on the sheet, in one row.
		assertEquals("2 x 1 photos", count(custom));
		custom.findViewById(R.id.btnDone).performClick();
		TemplateSelectPhoto select = Host.follow(custom);
		assertEquals(2, SharedData.selectedTemplate.layers.size());
		// The composed sheet already exists before any photo is chosen.
		assertEquals(1800, composed().getWidth());
		select.findViewById(R.id.btnChoosePhoto).performClick();
		// After Back from Preview, the same TemplateSelectPhoto must still accept another photo.
		done(answer(select, new Intent().setData(photo(3, Color.GREEN, Color.GREEN)))).get().onBackPressed();
		layers(Color.GREEN, composed());
		colour(Color.WHITE, composed(), 900, 600);

		select.findViewById(R.id.btnChoosePhoto).performClick(); // another photo after Back
		done(answer(select, new Intent().setData(photo(4, Color.BLUE, Color.BLUE))));
		layers(Color.BLUE, composed());
		colour(Color.WHITE, composed(), 900, 600);

		int width = SharedData.selectedTemplate.layers.get(0).width;
		custom.findViewById(R.id.btnDone).performClick(); // Done again, the size unchanged
		// Pressing Done twice must not change the layer size.
		assertEquals(width, SharedData.selectedTemplate.layers.get(0).width);
	}

	static void size(Activity a, String width, String height) {
		((EditText) a.findViewById(R.id.txtWidth)).setText(width);
		((EditText) a.findViewById(R.id.txtHeight)).setText(height);
	}

	static String count(Activity a) {
		return ((TextView) a.findViewById(R.id.txtNumPhotos)).getText().toString();
	}

	static Bitmap sketch(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.customIDPreview)).getDrawable()).getBitmap();
	}

	@Test
	public void customSizeTakesTheOrientationThatHoldsMorePhotos() throws Exception {
		CustomIDPhoto custom = category(2, "Custom Size");
		assertEquals("4 x 3 photos", count(custom)); // 3 x 3 cm: 12 either way, landscape
		assertEquals(300, sketch(custom).getWidth());
		size(custom, "4", "5"); // landscape 3 x 1, portrait 2 x 2
		assertEquals("2 x 2 photos", count(custom));
		// The sketch width follows the chosen arrangement: 300 for 4 columns, 200 for 2.
		assertEquals(200, sketch(custom).getWidth());
		custom.findViewById(R.id.btnDone).performClick();
		assertEquals(4, SharedData.selectedTemplate.layers.size());
		assertEquals(1200, composed().getWidth());
	}

	@Test
	public void customSizePastTheMaximumOrUnreadableChangesNothing() throws Exception {
		CustomIDPhoto custom = category(2, "Custom Size");
		Bitmap before = sketch(custom);
		for (String bad : new String[] { "", "2,5" }) {
			size(custom, bad, "3");
			custom.findViewById(R.id.btnMM).performClick();
			assertEquals("4 x 3 photos", count(custom));
			// Empty or comma-decimal input keeps both the count and the very same sketch object,
			// so no new sketch was drawn.
			assertSame(before, sketch(custom));
		}
		int[][] units = { { R.id.btnInches, R.string.inches_error, 4, 6 }, { R.id.btnCM, R.string.cm_error, 10, 15 },
				{ R.id.btnMM, R.string.mm_error, 100, 150 } };
		for (int[] u : units) {
			custom.findViewById(u[0]).performClick();
			size(custom, "" + u[2], "" + u[3]);
			// Each unit has its own size limit; too large a size shows that unit's error message.
			custom.findViewById(R.id.btnDone).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(custom.getString(u[1]), shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
		// None of the rejected sizes may leave the screen.
		assertNull(shadowOf(custom).getNextStartedActivity());
	}

	@Test
	public void theCropKeepsWhatTheDraggedFrameHolds() throws Exception {
		// Framed: one 1600 x 1000 layer at 100, 100; a wide photo, red on the left, blue on the right
		CropPhoto crop = template(1, 0, "Framed", photo(4, Color.RED, Color.BLUE));
		View frame = crop.findViewById(R.id.imgPreview);
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 90));
		// The move of -1000 frame pixels exceeds any clamp range, so moveTo stops at its leftmost
		// offset and the photo's right edge meets the frame's right edge. Less of the red left
		// half is framed, which is why 740 turns blue.
		frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -800, 90)); // as far left as it goes
		done(crop);
		colour(Color.RED, composed(), 200, 600);
		colour(Color.BLUE, composed(), 740, 600); // red had the photo stayed centred
		colour(Color.BLUE, composed(), 1650, 600);
	}

	@Test
	public void templateSetReadsLayersCornersAndThumbNames() throws Exception {
		String xml = "<Templates><Template><ThumbName>a.jpg</ThumbName><LayerRect><LayerWidth>30</LayerWidth>"
				+ "<LayerHeight>20</LayerHeight><LayerTopLeftX>5</LayerTopLeftX><LayerTopLeftY>7</LayerTopLeftY></LayerRect><Layer>"
				+ "<LayerTopLeftX>1</LayerTopLeftX><LayerTopLeftY>2</LayerTopLeftY><LayerTopRightX>50</LayerTopRightX>"
				+ "<LayerTopRightY>3</LayerTopRightY><LayerBottomRightX>52</LayerBottomRightX><LayerBottomRightY>40"
				+ "</LayerBottomRightY><LayerBottomLeftX>0</LayerBottomLeftX><LayerBottomLeftY>41</LayerBottomLeftY>"
				+ "<BorderColor>FF8000</BorderColor></Layer></Template><Template><ThumbName>b</ThumbName></Template></Templates>";
		TemplateSet set = new TemplateSet();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// The TemplateSet itself is the SAX handler.
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), set);
		assertEquals(2, set.templates.size());
		TemplateSet.Template t = set.templates.get(0);
		// The extension is dropped from "a.jpg", and "b" is kept as it is.
		assertEquals("a", t.thumbName);
		assertEquals("b", set.templates.get(1).thumbName);
		TemplateSet.Template.Layer rect = t.layers.get(0), quad = t.layers.get(1);
		// A LayerRect's corners are derived from its top left and size: (5 + 30, 7) and (5, 7 +
		// 20).
		assertEquals(new Point(35, 7), rect.topRight);
		assertEquals(new Point(5, 27), rect.bottomLeft);
		assertEquals(new Point(35, 27), rect.bottomRight);
		assertEquals(new Point(1, 2), quad.topLeft);
		assertEquals(new Point(50, 3), quad.topRight);
		assertEquals(new Point(52, 40), quad.bottomRight);
		assertEquals(new Point(0, 41), quad.bottomLeft);
		// BorderColor FF8000 is read as hex, so its green byte 80 becomes 128.
		assertEquals(128, quad.borderG);
	}
}
