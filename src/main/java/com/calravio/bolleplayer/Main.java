/*
 * The app's menu. Each button sets SharedData.mainMode and then starts the camera, the
 * ImageSelector gallery, the Categories list, or finishes with RESULT_VALUE_SHOW for the activity
 * that started it; Back finishes with RESULT_VALUE_EXIT. An ACTION_SEND intent is passed on to
 * Preview. A StartPhotoSelection extra opens the picker, both when the activity is created and
 * when a new intent arrives. The camera's target file is kept in imageUri across recreation.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;

import com.calravio.bolleplayer.imagepicker.ImageSelector;

import java.io.File;
import java.util.Date;

public class Main extends Activity implements View.OnClickListener {
	private static final int REQ_CAMERA_SELECT = 100;
	public static Main main;
	/**
	 * The file the camera was told to write; without restoring it in onCreate, a recreated
	 * activity would hit null at toString() in onActivityResult.
	 */
	Uri imageUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		if (savedInstanceState != null) // the camera may still answer
			imageUri = savedInstanceState.getParcelable("imageUri");
		setContentView(R.layout.main);

		findViewById(R.id.btnTakePhoto).setOnClickListener(this);
		findViewById(R.id.btnChoosePhoto).setOnClickListener(this);
		findViewById(R.id.btnCreatePhoto).setOnClickListener(this);
		findViewById(R.id.btnMusicPlay).setOnClickListener(this);

		final View splash = findViewById(R.id.img_splash);
		if (getIntent().getBooleanExtra("SkipSplash", false)) {
			splash.setVisibility(View.GONE);
		} else {
			splash.postDelayed(new Runnable() {
				public void run() {
					splash.setVisibility(View.GONE);
				}
			}, SharedData.AUTO_CLOSE_TIME);
		}

		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			// a photo shared from another app: Preview prints it (mode 2)
			Intent i = new Intent(getIntent());
			i.setClass(getBaseContext(), Preview.class);
			startActivity(i);
		}
		startPhotoSelection(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updating the stored intent lets later getIntent() calls see this intent, not the one the
		// activity started with.
		setIntent(intent);
		startPhotoSelection(intent);
	}

	void startPhotoSelection(Intent intent) {
		if (intent.getBooleanExtra("StartPhotoSelection", false))
			choosePhoto();
	}

	void choosePhoto() {
		SharedData.mainMode = SharedData.MAIN_MODE_CHOOSE_PHOTO;
		Intent i = new Intent();
		i.setClass(getBaseContext(), ImageSelector.class);
		startActivity(i);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnTakePhoto) {
			SharedData.mainMode = SharedData.MAIN_MODE_TAKE_PHOTO;
			String imageDirectoryString = Environment
					.getExternalStorageDirectory() + "/BollePhoto/";
			// The folder must exist before the camera tries to write into it.
			new File(imageDirectoryString).mkdirs();
			String filename = DateFormat.format("ddMMMyyyy_hhmmss",
					new Date()).toString();
			imageUri = Uri.fromFile(new File(imageDirectoryString + filename
					+ ".jpg"));
			Intent intent = new Intent();
			intent.setAction("android.media.action.IMAGE_CAPTURE");
			// The camera writes the full image to this file, which is why onActivityResult reads
			// imageUri instead of data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, REQ_CAMERA_SELECT);
		} else if (v.getId() == R.id.btnChoosePhoto) {
			choosePhoto();
		} else if (v.getId() == R.id.btnCreatePhoto) {
			SharedData.mainMode = SharedData.MAIN_MODE_CREATE_PHOTO;
			Intent i = new Intent();
			i.setClass(getBaseContext(), Categories.class);
			startActivity(i);
		} else if (v.getId() == R.id.btnMusicPlay) {
			SharedData.mainMode = SharedData.MAIN_MODE_MUSIC_PLAYER;
			// The result is set before finish() so the caller receives it.
			setResult(MGValue.RESULT_VALUE_SHOW);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed camera results are ignored.
		if (requestCode == REQ_CAMERA_SELECT && resultCode == RESULT_OK) {
			Intent i = new Intent();
			i.setClass(getBaseContext(), Preview.class);
			i.putExtra("URI", imageUri.toString());
			startActivity(i);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(MGValue.RESULT_VALUE_EXIT);
		finish();
	}
}
