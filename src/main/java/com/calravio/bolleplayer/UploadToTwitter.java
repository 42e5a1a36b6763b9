/*
 * Posts a status with the saved photo to Twitter in two steps, around the sign-in done in the
 * browser. initializeTwitterAuth keeps the message, activity and handler and shows a progress
 * dialog. On a background thread it gets a request token for CALLBACK_URL and opens the
 * authorization page. onNewIntent must then get the callback intent on this same object, because
 * it reuses the client, request token and dialog kept by the first step. It exchanges the verifier
 * for an access token and posts the message with the photo on another thread. finish reports
 * either outcome on the UI thread.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Posts the photo (SharedData.defaultTemplateName in the app's files) to Twitter.
 * The user signs in in the browser, which comes back to Share through CALLBACK_URL.
 * twitter4j reads its consumer key and addresses from its own configuration.
 */
public class UploadToTwitter {
	static final String CALLBACK_URL = "bolleplayer://twitter";

	public ProgressDialog pd;
	Twitter twitter;
	RequestToken requestToken;
	String message;
	Activity activity;
	Handler handler;

	public void initializeTwitterAuth(String message, final Activity activity,
			Handler handler) {
		this.message = message;
		this.activity = activity;
		this.handler = handler;
		pd = ProgressDialog.show(activity, "",
				activity.getString(R.string.login_to_twitter), true, false);
		new Thread() {
			public void run() {
				try {
					twitter = new TwitterFactory().getInstance();
					// This is a network call, hence the background thread. requestToken is kept
					// because onNewIntent needs it to obtain the access token.
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(requestToken.getAuthorizationURL())));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the browser is never opened. finish closes the dialog and shows
					// the unreachable message.
					finish(R.string.twitter_unreachable, false);
				}
			}
		}.start();
	}

	// the browser's callback: sign in with its verifier, then post the photo
	public void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		// A callback with no data or no oauth_verifier ends the upload as failed without any
		// network call.
		final String verifier = uri == null ? null : uri
				.getQueryParameter("oauth_verifier");
		if (verifier == null) {
			finish(R.string.failed_to_upload_photo, false);
			return;
		}
		// The dialog opened by initializeTwitterAuth is reused, so that method must have run
		// first.
		pd.setMessage(activity.getString(R.string.uploading_photo));
		new Thread() {
			public void run() {
				try {
					twitter.getOAuthAccessToken(requestToken, verifier);
					StatusUpdate status = new StatusUpdate(message);
					status.setMedia(new File(activity.getFilesDir(),
							SharedData.defaultTemplateName));
					twitter.updateStatus(status);
					finish(R.string.photo_uploaded, true);
				} catch (TwitterException e) {
					e.printStackTrace();
					// Connection failures get the unreachable message. Every other Twitter error
					// reports a failed upload.
					finish(e.isCausedByNetworkIssue() ? R.string.twitter_unreachable
							: R.string.failed_to_upload_photo, false);
				}
			}
		}.start();
	}

	void finish(final int text, final boolean uploaded) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				pd.dismiss();
				Toast.makeText(activity, activity.getString(text),
						Toast.LENGTH_SHORT).show();
				// Only a successful post notifies the handler, with message 0. Failures just show
				// the toast.
				if (uploaded)
					handler.sendEmptyMessage(0);
			}
		});
	}
}
