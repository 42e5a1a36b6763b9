package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

/**
 * Hands the photo (SharedData.defaultTemplateName in the app's files) to the
 * Facebook app, then tells the handler (message 0) that it is done.
 */
public class UploadToFacebook {
	static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public UploadToFacebook(String message, Activity activity, Handler handler) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(FACEBOOK_PACKAGE);
		intent.setType("image/jpeg");
		// With no Facebook app installed, it shows a toast and returns without messaging the
		// handler.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			Toast.makeText(activity, activity.getString(R.string.failed_to_connect),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// the Facebook app cannot read the app's files: it gets a copy in the BollePhoto folder
		String imageDirectoryString = Environment.getExternalStorageDirectory()
				+ "/BollePhoto/";
		new File(imageDirectoryString).mkdirs();
		File file = new File(imageDirectoryString + "facebook.jpg");
		try {
			// The copy always overwrites the same facebook.jpg.
			SharedData.copyFile(new File(activity.getFilesDir(),
					SharedData.defaultTemplateName), file);
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(activity, activity.getString(R.string.failed_to_upload_photo),
					Toast.LENGTH_SHORT).show();
			return;
		}

		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(intent);
		// The handler hears 0 only once the share has started; every failure path returns before
		// this.
		handler.sendEmptyMessage(0);
	}
}
