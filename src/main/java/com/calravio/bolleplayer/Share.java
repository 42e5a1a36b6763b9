/*
 * Shows three share buttons and routes each tap. The Facebook and Twitter taps hand off to
 * UploadToFacebook and UploadToTwitter, passing a handler that closes this screen when it receives
 * message 0. The email tap copies the template image out to external storage and opens an email
 * chooser with it attached. The twitter field is shared by onClick, onNewIntent and onResume: when
 * the activity is brought back with a new intent, onNewIntent runs before onResume, so the intent
 * reaches the pending Twitter object before onResume could dismiss its pd and drop it.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Share extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and used by the handler to finish this activity.
	 */
	Share share;
	/**
	 * Non-null only from a Twitter tap until the next onNewIntent or onResume clears it.
	 */
	UploadToTwitter twitter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share = this;
		setContentView(R.layout.share);
		AlphaImageButton sfButton = (AlphaImageButton) findViewById(R.id.btnShareFacebook);
		sfButton.setOnClickListener(this);

		AlphaImageButton stButton = (AlphaImageButton) findViewById(R.id.btnShareTwitter);
		stButton.setOnClickListener(this);

		AlphaImageButton emButton = (AlphaImageButton) findViewById(R.id.btnShareEmail);
		emButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reached when the screen resumes while a Twitter object is still pending, so its pd is
		// dismissed and the object dropped.
		if (twitter != null) {
			twitter.pd.dismiss();
			twitter = null;
		}
	}

	// our handler here
	private Handler handler = new Handler() {
		// The handler is built as a field while the activity is constructed on the main thread, so
		// this runs there; messages other than 0 are ignored.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// running on the UI thread; close the share screen
				share.finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnShareFacebook) {
			new UploadToFacebook("", this, handler);
		} else if (v.getId() == R.id.btnShareTwitter) {
			// A new Twitter upload starts only when none is pending or its pd is no longer
			// showing, so repeated taps while it shows do nothing.
			if (twitter == null || !twitter.pd.isShowing()) {
				twitter = new UploadToTwitter();
				twitter.initializeTwitterAuth("", this, handler);
			}
		} else if (v.getId() == R.id.btnShareEmail) {
			// The copy always goes to BollePhoto/bolle.jpg on external storage, replacing any
			// earlier copy; the source is the template image in the app's private files directory.
			String imageDirectoryString = Environment
					.getExternalStorageDirectory() + "/BollePhoto/";
			File imageDirectory = new File(imageDirectoryString);
			imageDirectory.mkdirs();
			String filename = "bolle";
			filename = imageDirectoryString + filename + ".jpg";
			System.out.println("Filename: " + filename);
			File file = new File(filename);
			String tempCoverFilename = getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/" + SharedData.defaultTemplateName;
			File original = new File(tempCoverFilename);
			// If the copy throws, the exception text is shown in a toast and no email is started.
			try {
				SharedData.copyFile(original, file);
				email(this, "", "", getString(R.string.photo_by_bolle_photo), getString(R.string.cool_photo_with_bolle_photo),
						filename);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getBaseContext(), "Exception: " + ex.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (twitter != null) {
			twitter.onNewIntent(intent);
			twitter = null;
		}
	}

	/**
	 * Builds one ACTION_SEND_MULTIPLE intent carrying the subject, the body and a single file Uri,
	 * then lets the user pick the sending app through a chooser.
	 */
	public void email(Context context, String emailTo, String emailCC,
			String subject, String emailText, String filePath) {
		// need to "send multiple" to get more than one attachment
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

		// has to be an ArrayList
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// convert from path to Android friendly Parcelable Uri
		File fileIn = new File(filePath);
		Uri u = Uri.fromFile(fileIn);
		uris.add(u);
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
}
