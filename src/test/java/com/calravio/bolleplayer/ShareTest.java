package com.calravio.bolleplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.calravio.bolleplayer.stubs.TwitterStandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	TwitterStandIn twitter;
	ActivityController<Share> controller;
	Share share;
	/**
	 * Bytes of the template file Preview wrote, compared against every copy that gets shared or
	 * uploaded.
	 */
	byte[] photo;

	@Before
	public void takePhotoAndShare() throws Exception {
		// twitter4j reads its system properties once (PropertyConfigurationFactory): the stand-in keeps their port
		String base = System.getProperty("twitter4j.restBaseURL");
		twitter = new TwitterStandIn(base == null ? 0 : new URL(base).getPort(), "bolle-key");
		if (base == null) {
			String[][] properties = { { "oauth.consumerKey", "bolle-key" }, { "oauth.consumerSecret", "bolle-secret" },
					{ "oauth.requestTokenURL", "oauth/request_token" }, { "oauth.authorizationURL", "oauth/authorize" },
					{ "oauth.accessTokenURL", "oauth/access_token" }, { "restBaseURL", "1.1/" } };
			for (String[] p : properties)
				System.setProperty("twitter4j." + p[0], p[0].endsWith("URL") ? "http://127.0.0.1:" + twitter.port() + "/" + p[1] : p[1]);
		}
		Host.MediaStoreProvider.install();
		Main main = Host.startMain();
		main.findViewById(R.id.btnTakePhoto).performClick();
		// The test plays the camera: it writes a 600x400 red photo into the uri the app asked for,
		// then returns RESULT_OK as the camera would.
		Intent camera = shadowOf(main).getNextStartedActivity();
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = main.getContentResolver().openOutputStream(output);
		Files.copy(Host.photo("camera.jpg", 600, 400, Color.RED).toPath(), out);
		out.close();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Preview preview = Host.follow(main);
		// Gives Preview the window focus a device would give it before the share button is tapped.
		preview.onWindowFocusChanged(true);
		preview.findViewById(R.id.button_share).performClick();

		File written = new File(preview.getFilesDir(), SharedData.defaultTemplateName);
		int pixel = BitmapFactory.decodeFile(written.getPath()).getPixel(50, 50);
		// The pixel at (50,50) must still be strongly red, allowing for JPEG error, which shows
		// the camera photo reached the template.
		assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
		photo = Files.readAllBytes(written.toPath());
		Intent toShare = shadowOf(preview).getNextStartedActivity();
		assertEquals(Share.class.getName(), toShare.getComponent().getClassName());
		// setup() runs the lifecycle through resume with Preview's intent, as a real launch would.
		controller = Robolectric.buildActivity(Share.class, toShare).setup();
		share = controller.get();
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/**
	 * Works only for file uris, since it reads the path on disk directly.
	 */
	byte[] read(Uri uri) throws Exception {
		return Files.readAllBytes(new File(uri.getPath()).toPath());
	}

	@Test
	public void emailAttachesACopyInBollePhoto() throws Exception {
		share.findViewById(R.id.btnShareEmail).performClick();

		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent sits inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, attached.size());
		// The attachment is a copy in a BollePhoto directory, byte-identical to the template.
		assertEquals("BollePhoto", new File(attached.get(0).getPath()).getParentFile().getName());
		assertArrayEquals(photo, read(attached.get(0)));
		assertEquals("Photo by Bolle Photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void facebookGetsThePhotoAndShareCloses() throws Exception {
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareHandler");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(share.getPackageManager()).addActivityIfNotPresent(facebook);
		shadowOf(share.getPackageManager()).addIntentFilterForActivity(facebook, filter);
		File template = new File(share.getFilesDir(), SharedData.defaultTemplateName);
		template.delete(); // no photo to copy: nothing is shared
		share.findViewById(R.id.btnShareFacebook).performClick();
		assertEquals("Failed to upload the photo", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());
		// Idling the main looper first shows that Share would stay open even after any posted work
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(share.isFinishing());
		Files.write(template.toPath(), photo);

		share.findViewById(R.id.btnShareFacebook).performClick();

		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals("image/jpeg", sent.getType());
		assertArrayEquals(photo, read((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
		assertEquals("", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Share is finishing only after the looper idles, so the finish is posted rather than done
		// during the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(share.isFinishing());
	}

	@Test
	public void withoutTheFacebookAppShareStays() {
		share.findViewById(R.id.btnShareFacebook).performClick();

		// No Facebook activity is registered in this test, so the click fails before anything is
		// sent.
		assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(share.isFinishing());
	}

	/** clicks Twitter and returns the authorization URL the browser is sent to */
	Uri signIn() throws Exception {
		share.findViewById(R.id.btnShareTwitter).performClick();
		assertTrue(share.twitter.pd.isShowing());
		Host.idleUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
		Intent browser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser.getData();
	}

	@Test
	public void twitterSignsInInTheBrowserAndPostsThePhoto() throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(signIn().toString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		callback.addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = share.getPackageManager().resolveActivity(callback, 0);
		assertEquals(Share.class.getName(), target.activityInfo.name);
		// The manifest must route the BROWSABLE callback to Share as singleTask, which is why it
		// is delivered through newIntent to the existing activity.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);

		controller.newIntent(callback);

		Host.idleUntil(() -> share.isFinishing());
		assertArrayEquals(photo, twitter.photo);
		assertEquals("", twitter.text);
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterUnreachableKeepsShare() throws Exception {
		// Stopped before the tap, so the token request fails.
		twitter.stop();
		share.findViewById(R.id.btnShareTwitter).performClick();

		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Twitter is unreachable", ShadowToast.getTextOfLatestToast());
		assertFalse(share.twitter.pd.isShowing());
		assertNull(shadowOf(share).getNextStartedActivity());
		assertFalse(share.isFinishing());

		// Restarted on the same port, because twitter4j keeps the URLs it has already read.
		twitter = new TwitterStandIn(twitter.port(), "bolle-key"); // started again: a second tap signs in
		signIn();
	}

	@Test
	public void aCallbackWithoutVerifierUploadsNothing() throws Exception {
		String token = signIn().getQueryParameter("oauth_token");

		// The callback carries denied and no oauth_verifier, as when sign-in is refused.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bolleplayer://twitter?denied=" + token)));

		// The toast is checked before idling, so it is shown during newIntent itself.
		assertEquals("Failed to upload the photo", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(share.isFinishing());
		assertNull(twitter.photo);
	}
}
