/*
 * Lets the user supply a photo for the selected template. The screen shows the template's
 * thumbnail, which is a raw resource named by thumbName, or SharedData.customIDPhotoPreview when
 * thumbName is empty. The Take Photo button starts the camera writing to a timestamped JPEG under
 * BollePhoto, and any other click opens a content picker for images. onActivityResult turns either
 * result into a URI string, resets the shared crop state in SharedData to layer 0 and starts
 * CropPhoto with it under the "URI" extra. SharedData.selectedTemplate must be set before this
 * screen is created.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class TemplateSelectPhoto extends Activity implements View.OnClickListener {
	private static final int REQ_CAMERA_SELECT = 100;
	private static final int REQ_IMAGE_SELECT = 101;
	/**
	 * Static, so the requested camera path is still known if this instance is recreated in the
	 * same process while the camera runs.
	 */
	public static String finalname;// to hold name of file
	Uri imageUri;
	public static Bitmap bm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_template_photo);

		ImageView preview = (ImageView) findViewById(R.id.imgPreview);

		if (SharedData.selectedTemplate.thumbName.compareTo("") != 0) {
			int resID = getResources().getIdentifier(
					SharedData.selectedTemplate.thumbName, "raw",
					getPackageName());
			preview.setImageDrawable(getResources().getDrawable(resID));
		} else {
			preview.setImageBitmap(SharedData.customIDPhotoPreview);
		}
		// Clicks on the preview image fall into the picker branch of onClick.
		preview.setOnClickListener(this);

		// Set handlers for buttons
		Button btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
		btnTakePhoto.setOnClickListener(this);

		Button btnChoosePhoto = (Button) findViewById(R.id.btnChoosePhoto);
		btnChoosePhoto.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Implement methods for buttons
		if (v.getId() == R.id.btnTakePhoto) {
			try {
				// Launch camera to take photo for selected layer
				String imageDirectoryString = Environment
						.getExternalStorageDirectory() + "/BollePhoto/";
				File imageDirectory = new File(imageDirectoryString);
				imageDirectory.mkdirs();
				// hh is the 12-hour hour field, and the pattern has no AM/PM marker.
				String filename = DateFormat.format("ddMMMyyyy_hhmmss",
						new Date()).toString();
				filename = imageDirectoryString + filename + ".jpg";
				finalname = filename;
				imageUri = Uri.fromFile(new File(filename));
				Intent intent = new Intent();
				intent.setAction("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, REQ_CAMERA_SELECT);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Choose a photo from file system
			try {
				// Reached for every view other than btnTakePhoto, including the preview image.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQ_IMAGE_SELECT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case REQ_CAMERA_SELECT:
		case REQ_IMAGE_SELECT:
			// A cancelled capture or pick leaves everything unchanged.
			if (resultCode == RESULT_OK) {
				String curImgURI = null;

				// The picker's choice arrives in data. For the camera, data is not read; the file
				// at finalname is checked instead.
				if (reqCode == REQ_IMAGE_SELECT)
					curImgURI = data.getData().toString();
				else if (new File(finalname).length() > 0)
					// the camera wrote the photo where it was asked to
					curImgURI = Uri.fromFile(new File(finalname)).toString();
				else {
					// else the most recently taken image is the one just captured
					String[] projection = new String[] {
							MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN };
					ContentResolver cr = getContentResolver();
					// Sorted by DATE_TAKEN descending, so the first row is the newest image; its
					// _ID is appended to the external images content Uri.
					Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, null, null, projection[1] + " DESC");
					if (cursor != null) {
						if (cursor.moveToFirst())
							curImgURI = "content://media/external/images/media/" + cursor.getInt(0);
						cursor.close();
					}
				}
				if (curImgURI == null) // no photo to crop
					break;

				try {
					// set layer0 by default as the selected layer
					SharedData.currentLayer = SharedData.selectedTemplate.layers
							.get(0);
					SharedData.layerToApplyCroppedImage = -1;
					SharedData.pngUsed = false;
					SharedData.recreateImages = false;
					// Go to CropPhoto page
					Intent i = new Intent();
					i.setClass(getBaseContext(), CropPhoto.class);
					i.putExtra("URI", curImgURI);
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "::" + e, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}

	}
}
