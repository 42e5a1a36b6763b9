/*
 * Tests printing from Preview and from the image picker against a printer object built by
 * printer(), which is given a firmware major and minor, a type, a number of prints and optional
 * faults. The printer waits on its steps semaphore before each report, so step() releases one
 * report at a time and then waits for Connection's static alert title to show the expected text.
 * Each test starts with USB debugging on and Connection.alertTitleView cleared. After each test
 * the printer is finished, the latest dialog dismissed and the main looper idled.
 */
package com.calravio.bolleplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calravio.bolleplayer.imagepicker.ImageSelector;
import com.calravio.bolleplayer.stubs.PrinterStandIn;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
	PrinterStandIn printer;

	@Before
	public void device() {
		// USB debugging is set in both Global and Secure settings; with it off, Print only asks to
		// enable it.
		adb(1);
		// Clears the static title view, so title() does not read an earlier test's dialog.
		Connection.alertTitleView = null;
		Host.MediaStoreProvider.install();
	}

	@After
	public void unplug() throws Exception {
		// The printer is finished before the dialog is dismissed.
		if (printer != null)
			printer.finish();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null)
			dialog.dismiss(); // the app closes its server
		// Runs the messages the dismissal posts before the next test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void adb(int on) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, on);
		Settings.Secure.putInt(cr, Settings.Secure.ADB_ENABLED, on);
	}

	PrinterStandIn printer(int major, int minor, int type, int prints) {
		printer = new PrinterStandIn(major, minor, type, prints);
		// No permits: the printer waits before every report until step() releases one.
		printer.steps = new Semaphore(0);
		return printer;
	}

	static String title() {
		TextView view = Connection.alertTitleView;
		// Reads an empty string while no dialog has set the view.
		return view == null ? "" : view.getText().toString();
	}

	static TextView button() {
		// Finds the dialog's button from the title view's root; after success it reads "Done".
		return (TextView) Connection.alertTitleView.getRootView().findViewById(R.id.connection_cancel_button);
	}

	/** lets the printer make its next report, then waits for the dialog to show title */
	void step(final String title) throws Exception {
		// Waits until the printer is blocked on the semaphore, so each release lets exactly one
		// report through and none is skipped.
		Host.idleUntil(() -> printer.steps.hasQueuedThreads());
		printer.steps.release();
		// A null title only releases the report, for reports whose title the test does not check.
		if (title != null)
			Host.idleUntil(() -> title().equals(title));
	}

	/** the printer holds a JPEG of the photo (one colour) at width x height */
	void assertPrinted(int print, int color, int width, int height) {
		byte[] jpeg = printer.files.get(print);
		Bitmap printed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(width, printed.getWidth());
		assertEquals(height, printed.getHeight());
		int c = printed.getPixel(width / 2, height / 2);
		// The tolerance is 24 summed over red, green and blue. For example, a centre of 0xF00808
		// against red differs by 15 + 8 + 8 = 31 and fails.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(color) - Color.red(c)) + Math.abs(Color.green(color) - Color.green(c))
				+ Math.abs(Color.blue(color) - Color.blue(c)) < 24);
	}

	/** Take photo on Main, the camera writes photo, Preview shows it */
	static Preview preview(File photo) throws Exception {
		Main main = Host.startMain();
		main.findViewById(R.id.btnTakePhoto).performClick();
		// The result intent comes from Host.camera for the given photo.
		shadowOf(main).receiveResult(Host.camera(main, photo), Activity.RESULT_OK, null);
		Preview preview = Host.follow(main);
		preview.onWindowFocusChanged(true); // its window gains focus: Preview lays out the photo
		return preview;
	}

	@Test
	public void printsThePreviewedPhotoWithTwoCopies() throws Exception {
		Preview preview = preview(Host.photo("red.jpg", 900, 600, Color.RED));
		preview.findViewById(R.id.button_copies).performClick();
		// The copies popup is reached through the preview's hscrollview field.
		preview.hscrollview.findViewById(R.id.copies_2).performClick();
		// Firmware 2.96, type 1, one print. It is started after the copies are chosen and before
		// Print is tapped.
		printer(2, 96, 1, 1).start();
		preview.findViewById(R.id.button_print).performClick();

		// The transfer title comes first, then one "Printing n/2" per copy, then Success.
		Host.idleUntil(() -> title().startsWith("Transferring"));
		step("Printing 1/2");
		step("Printing 2/2");
		step("Success");
		assertEquals("Done", button().getText().toString());
		button().performClick();
		// Done closes the dialog, and its title view leaves the window.
		Host.idleUntil(() -> !Connection.alertTitleView.isAttachedToWindow());

		// One 1800 x 1200 file is sent once, with a copy count of 2.
		assertPrinted(0, Color.RED, 1800, 1200);
		assertEquals(2, (int) printer.copies.get(0));
	}

	@Test
	public void withUsbDebuggingOffAsksToTurnItOnAndPrintsNothing() throws Exception {
		adb(0);
		Preview preview = preview(Host.photo("red.jpg", 900, 600, Color.RED));
		preview.findViewById(R.id.button_print).performClick();

		// With debugging off, Print shows this alert; its positive button opens the development
		// settings, and no connection is made.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enable USB debugging", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(preview).getNextStartedActivity().getAction());
		assertNull(preview.conn);
		// Print stays enabled for another try.
		assertTrue(preview.findViewById(R.id.button_print).isEnabled());
	}

	@Test
	public void aPrinterSilentAfterHelloIsToldToReconnect() throws Exception {
		Preview preview = preview(Host.photo("red.jpg", 900, 600, Color.RED));
		preview.findViewById(R.id.button_print).performClick();
		// The test acts as the printer itself, retrying until a connection to the port succeeds.
		Socket[] silent = new Socket[1];
		Host.idleUntil(() -> {
			try {
				silent[0] = new Socket(InetAddress.getLoopbackAddress(), PrinterStandIn.PORT);
				return true;
			} catch (ConnectException e) {
				return false;
			}
		});
		silent[0].getOutputStream().write(new byte[] { 2, 2, 96, 1, 0, 0, 0, 0 }); // HELLO, then nothing
		// After HELLO the title reads "Waiting".
		Host.idleUntil(() -> title().equals("Waiting"));
		Host.idleUntil(() -> title().equals("Reconnect")); // 10 s on
		silent[0].getOutputStream().write(new byte[] { 4, 1, 0, 0 }); // it drops the link mid-message
		silent[0].close();
		Host.idleUntil(() -> !preview.conn.client.outputThread.isAlive()); // the app lets it go
	}

	@Test
	public void leavingWhileThePrintIsPreparedStartsNoConnection() throws Exception {
		Preview preview = preview(Host.photo("red.jpg", 900, 600, Color.RED));
		preview.findViewById(R.id.button_print).performClick();
		// Pausing and stopping while the print is prepared re-enables Print and shows no dialog,
		// because alertTitleView stays null.
		preview.onPause();
		preview.onStop();
		Host.idleUntil(() -> preview.findViewById(R.id.button_print).isEnabled());
		assertNull(Connection.alertTitleView);
	}

	@Test
	public void aWifiPrinterIsConnectedToOnce() throws Exception {
		// Port 0 lets the system pick a free port, with a backlog of 50.
		ServerSocket wifiPrinter = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Connection connection = new Connection();
		connection.printerAddress = wifiPrinter.getInetAddress();
		connection.printerPort = wifiPrinter.getLocalPort();
		Thread select = new Thread(connection::startClient); // as the printer list's tap
		select.start();
		// startClient must return within 2 s. After it returns, one connection is accepted, and a
		// second accept must time out after 500 ms.
		select.join(2000);
		assertFalse(select.isAlive());
		wifiPrinter.accept();
		wifiPrinter.setSoTimeout(500);
		try {
			wifiPrinter.accept();
			fail("a second connection");
		} catch (SocketTimeoutException e) {
		}
		connection.close();
		wifiPrinter.close();
	}

	@Test
	public void printsSeveralPhotosPickedInMultiSelection() throws Exception {
		// Three 900 x 600 photos (red, green, blue) in the single album "Camera", bucket 7. Rows
		// and files use the images content uri with ids 1 to 3.
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "_data", "_size", "bucket_id", "bucket_display_name" });
		for (int i = 0; i < 3; i++) {
			File photo = Host.photo(i + ".jpg", 900, 600, colors[i]);
			rows.addRow(new Object[] { i + 1, photo.getPath(), photo.length(), 7, "Camera" });
			Host.MediaStoreProvider.files.put("content://media/external/images/media/" + (i + 1), photo);
		}
		Host.MediaStoreProvider.rows.put("/external/images/media", rows);
		Main main = Host.startMain();
		main.findViewById(R.id.btnChoosePhoto).performClick();
		final ImageSelector selector = Host.follow(main);
		final AdapterView<?> albums = (AdapterView<?>) selector.findViewById(R.id.imageBucketList);
		// Waits until the album list has loaded its one album.
		Host.idleUntil(() -> albums.getCount() == 1);
		albums.performItemClick(null, 0, 0);
		// Selection mode is turned on and all three grid items are tapped, so OK prints the three
		// photos in order.
		selector.findViewById(R.id.btnImageSelectionMode).performClick();
		AdapterView<?> grid = (AdapterView<?>) selector.findViewById(R.id.gridview);
		for (int i = 0; i < 3; i++)
			grid.performItemClick(null, i, i);
		printer(2, 96, 1, 3).start();
		selector.findViewById(R.id.btnImageSelectionOK).performClick();

		for (int n = 1; n <= 3; n++) {
			// Each photo gives a "Printing n/3" title, then one more report whose title is not
			// checked.
			step("Printing " + n + "/3");
			step(null);
		}
		Host.idleUntil(() -> title().equals("Success"));
		button().performClick();
		// The button after Success ends the picker.
		Host.idleUntil(() -> selector.isFinishing());
		for (int i = 0; i < 3; i++)
			assertPrinted(i, colors[i], 1800, 1200);
	}

	@Test
	public void oldFirmwareIsUpdatedFirst() throws Exception {
		Preview preview = preview(Host.photo("red.jpg", 900, 600, Color.RED));
		// Firmware 1.50 gets firmware_tak.png instead of a print, so no file reaches the printer.
		printer(1, 50, 0, 1).start();
		preview.findViewById(R.id.button_print).performClick();

		step("Updating firmware");
		step("Success");
		// The bytes the printer received must equal the asset file on disk.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/firmware_tak.png")), printer.firmware);
		assertTrue(printer.files.isEmpty());
	}

	@Test
	public void printsAPhotoSharedFromAnotherApp() throws Exception {
		// A portrait 600 x 900 photo with EXIF orientation 1, the normal orientation; the print is
		// asserted at 1200 x 1800, portrait like the photo.
		File photo = Host.photo("portrait.jpg", 600, 900, Color.BLUE);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
		exif.saveAttributes();
		// The shared uri is backed by the file and by a one-column _data row filed under the uri's
		// path.
		Uri uri = Uri.parse("content://media/external/images/media/5");
		Host.MediaStoreProvider.files.put(uri.toString(), photo);
		MatrixCursor row = new MatrixCursor(new String[] { "_data" });
		row.addRow(new Object[] { photo.getPath() });
		Host.MediaStoreProvider.rows.put(uri.getPath(), row);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		// An image/jpeg ACTION_SEND must resolve to Main.
		String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name;
		assertEquals(Main.class.getName(), target);

		// Main is started with the share intent and leads straight to Preview.
		Main main = Robolectric.buildActivity(Main.class, send).setup().get();
		Preview preview = Host.follow(main);
		preview.onWindowFocusChanged(true);
		printer(2, 96, 1, 1).start();
		preview.findViewById(R.id.button_print).performClick();
		step("Printing 1/1");
		step("Success");
		assertPrinted(0, Color.BLUE, 1200, 1800);
	}

	@Test
	public void printerErrorsShowTheirMessages() throws Exception {
		Preview preview = preview(Host.photo("red.jpg", 900, 600, Color.RED));
		// The four faults give, in order, the four titles checked below.
		printer(2, 96, 1, 1).faults = new int[][] { { 4, 3 }, { 4, 4 }, { 4, 20 }, { 4, 99 } };
		printer.start();
		preview.findViewById(R.id.button_print).performClick();

		step("Replace cartridge");
		step("Paper jammed");
		step("Insert cartridge");
		step("Restart the printer");
	}

	/** a print started on the app's connection, as Preview and ImageSelector start it */
	Connection print(byte[] file) {
		// Fills the same fields Preview and ImageSelector fill: the file bytes and one copy. The
		// connection starts on a fresh Main with a Handler on the test's looper, and the printer
		// starts after it.
		Connection connection = new Connection();
		connection.fileData = file;
		connection.numCopies = 1;
		connection.startConnection(Host.startMain(), new Handler());
		printer.start();
		return connection;
	}

	@Test
	public void eachStatusShowsItsMessage() throws Exception {
		// Seven faults, each paired in shown with its title and message; an empty message means
		// the message view is blank for that status.
		printer(2, 96, 1, 1).faults = new int[][] { { 5, 0 }, { 8, 0 }, { 7, 0 }, { 4, 1 }, { 9, 0 }, { 4, 27 }, { 4, 22 } };
		print(new byte[100]);
		String[] shown = { "Restart the printer", "", "Waiting", "", "Restart the printer", "",
				"Replace cartridge", "The cartridge is empty: replace it", "Restart the printer", "", "Paper jammed", "",
				"Insert cartridge", "There is no cartridge in the printer: insert one" };
		for (int i = 0; i < shown.length; i += 2) {
			step(shown[i]);
			assertEquals(shown[i + 1], Connection.alertMessageView.getText().toString());
		}
	}

	@Test
	public void threeFailedPaperLoadsEndThePrint() throws Exception {
		// Three failed paper loads in a row. The first shows "Error Loading Paper", the count
		// reaches 2 after the second with the print still incomplete, and the third release shows
		// "Replace cartridge" and completes the print.
		printer(2, 96, 1, 1).faults = new int[][] { { 4, 28 }, { 4, 28 }, { 4, 28 } };
		Connection connection = print(new byte[100]);
		step("Error Loading Paper");
		step(null);
		Host.idleUntil(() -> Connection.failPaperLoadCount == 2);
		assertFalse(connection.printComplete);
		step("Replace cartridge");
		assertTrue(connection.printComplete);
		Host.idleUntil(() -> !printer.isAlive()); // the app has closed the connection
	}

	@Test
	public void theChunksReassembleTheFileExactly() throws Exception {
		// 10000 bytes from seed 5, with the printer's chunk set to 999: ten chunks of 999 and one
		// of 10. The joined file must match byte for byte.
		byte[] file = new byte[10000];
		new Random(5).nextBytes(file);
		printer(2, 96, 1, 1).chunk = 999;
		print(file);
		Host.idleUntil(() -> printer.files.size() == 1);
		assertArrayEquals(file, printer.files.get(0));
	}

	@Test
	public void onlyFirmwareOlderThan188Or296IsUpdated() throws Exception {
		// Firmware 1.88 is not updated, so the file arrives.
		printer(1, 88, 0, 1);
		print(new byte[100]);
		Host.idleUntil(() -> printer.files.size() == 1);
		// unplug() ends that printer and dialog. A printer at 2.95, below 2.96, then receives
		// firmware_cnxn.png.
		unplug();
		printer(2, 95, 1, 1);
		print(new byte[100]);
		Host.idleUntil(() -> printer.firmware != null);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/firmware_cnxn.png")), printer.firmware);
	}
}
