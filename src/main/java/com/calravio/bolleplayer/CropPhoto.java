/*
 * Lets the user drag a photo inside a frame shaped like a template layer, then renders the framed
 * part at the layer's pixel size and saves it as a PNG in the app's private files. onCreate picks
 * the layer and sizes the frame. onTouch drags the photo through moveTo, which clamps the offsets.
 * onClick crops, writes the file, records its name in SharedData.layerUri and sets recreateImages.
 * A non-negative SharedData.layerToApplyCroppedImage changes one layer and returns to the caller;
 * a negative one fills every layer and starts Preview.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;

public class CropPhoto extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	Uri imageUri;
	TemplateSet.Template.Layer layer; // the layer whose shape frames the crop
	Bitmap photo; // the photo, covering the frame
	ImageView frame;
	int frameWidth;
	int frameHeight;
	float offsetX; // where the photo's top left corner lies in the frame
	float offsetY;
	/**
	 * The last touch position in view pixels, updated on every event so that each MOVE is measured
	 * from the event before it.
	 */
	float lastX;
	float lastY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_photo);

		imageUri = Uri.parse(getIntent().getStringExtra("URI"));
		if (SharedData.layerToApplyCroppedImage >= 0)
			layer = SharedData.selectedTemplate.layers
					.get(SharedData.layerToApplyCroppedImage);
		else
			layer = SharedData.currentLayer;

		// the frame has the layer's shape, as large as the screen allows
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Integer arithmetic throughout: on a 1080 x 1920 screen a 1000 x 1600 layer first gives
		// 972 x 1555, which exceeds 1152 (6/10 of the height), so the frame becomes 720 x 1152.
		frameWidth = dm.widthPixels * 9 / 10;
		frameHeight = frameWidth * layer.height / layer.width;
		if (frameHeight > dm.heightPixels * 6 / 10) {
			frameHeight = dm.heightPixels * 6 / 10;
			frameWidth = frameHeight * layer.width / layer.height;
		}
		photo = SharedData.getScaledAndRotatedBitmap(imageUri, frameWidth,
				frameHeight);

		frame = (ImageView) findViewById(R.id.imgPreview);
		ViewGroup.LayoutParams lp = frame.getLayoutParams();
		lp.width = frameWidth;
		lp.height = frameHeight;
		frame.setImageBitmap(photo);
		moveTo((frameWidth - photo.getWidth()) / 2f,
				(frameHeight - photo.getHeight()) / 2f);
		frame.setOnTouchListener(this);

		findViewById(R.id.mg_btn_done).setOnClickListener(this);
	}

	// moves the photo, keeping the frame covered
	void moveTo(float x, float y) {
		// Each offset stays between frameSize - photoSize and 0, so no photo edge enters the
		// frame; a 1555-wide photo in a 972-wide frame allows -583 to 0.
		offsetX = Math.max(frameWidth - photo.getWidth(), Math.min(0, x));
		offsetY = Math.max(frameHeight - photo.getHeight(), Math.min(0, y));
		Matrix m = new Matrix();
		m.setTranslate(offsetX, offsetY);
		frame.setImageMatrix(m);
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			moveTo(offsetX + event.getX() - lastX, offsetY + event.getY() - lastY);
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	public void onClick(View v) {
		// crop what the frame holds, at the layer's size
		Bitmap full = SharedData.getScaledAndRotatedBitmap(imageUri,
				layer.width, layer.height);
		// Offsets are in frame pixels, and this ratio maps them to layer pixels; a full width of
		// 2560 over 1555 turns -583 into about -960.
		float scale = full.getWidth() / (float) photo.getWidth();
		Bitmap cropped = Bitmap.createBitmap(layer.width, layer.height,
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(cropped);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		c.drawBitmap(full, offsetX * scale, offsetY * scale, paint);
		// After drawing, only cropped is still needed.
		full.recycle();

		int target = SharedData.layerToApplyCroppedImage;
		String name = SharedData.defaultCroppedName;
		// A chosen layer gets a file named from its 1-based index, so target 2 writes
		// cropped3.png.
		if (target >= 0)
			name = "cropped" + (target + 1) + ".png";
		try {
			FileOutputStream fos = openFileOutput(name, MODE_PRIVATE);
			cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// nothing to compose from: stay on the crop
			cropped.recycle();
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		cropped.recycle();

		if (target >= 0) {
			SharedData.layerUri[target] = name;
		} else {
			// The loop walks the selected template's layers, so every one of them points at the
			// same file.
			for (int i = 0; i < SharedData.selectedTemplate.layers.size(); i++)
				SharedData.layerUri[i] = name;
		}
		// Preview composes the template from layerUri when it shows
		SharedData.recreateImages = true;
		if (target < 0) {
			Intent i = new Intent();
			i.setClass(getBaseContext(), Preview.class);
			i.putExtra("CreatePhoto", true);
			startActivity(i);
		}
		finish();
	}
}
