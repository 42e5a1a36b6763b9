/*
 * Holds app-wide state as static fields that the screens read and write: the chosen template and
 * layer, mode flags, per-layer image URIs and the images to print. It also loads the native
 * ImageProcessing library, declares its routines and offers bitmap and file helpers. getPreview is
 * the base decoder; getScaledAndRotatedBitmap and drawBitmapToCanvas both call it and then scale
 * the image with a Matrix so it covers a target area. The first rotates by the photo's EXIF
 * orientation into a new bitmap, the second clips into a layer rectangle on a caller's canvas.
 * getPreview, getRealPathFromURI and isPortraitImage reach the content resolver through Main.main,
 * so that must be set first.
 */
package com.calravio.bolleplayer;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SharedData extends Application {
	static {
		// Runs when the class is first initialized, before any of the native methods below can be
		// called.
		System.loadLibrary("ImageProcessing");
	}

	public static TemplateSet set;
	/**
	 * JPEG quality for the first encode in getJpegBytes.
	 */
	public static int compressionRatio = 50;
	public static String defaultTemplateName = "template.jpg";
	public static String defaultCroppedName = "cropped0.png";
	public static String defaultPrintName = "print.jpg";
	public static final long AUTO_CLOSE_TIME = 3000;
	public static TemplateSet.Template selectedTemplate;
	public static String selectedTemplateXMLName;
	public static boolean pngUsed = false;
	public static boolean recreateImages = false;
	/**
	 * Fixed at 50 slots; an index of 50 or more throws.
	 */
	public static String[] layerUri = new String[50];
	public static int layerToApplyCroppedImage;
	public static Bitmap customIDPhotoPreview;
	public static TemplateSet.Template.Layer currentLayer;
	public static Bitmap tempBitmapForSimpleComposition = null;
	public static int mainMode;

	/**
	 * Values compared against mainMode.
	 */
	public static int MAIN_MODE_TAKE_PHOTO = 0;
	public static int MAIN_MODE_CHOOSE_PHOTO = 1;
	public static int MAIN_MODE_CREATE_PHOTO = 2;
	public static int MAIN_MODE_MUSIC_PLAYER = 3;
	public static boolean choosePhotoMultipleMode = false;
	public static List<String> imagesToPrint = new ArrayList<String>();

	public static native void createLenticularPrint(String folderPath,
			String outputDirectory, int templateWidth, int templateHeight,
			float imageWidthRatio);

	public static native void createParallaxPrint(String folderPath,
			String outputDirectory, int templateWidth, int templateHeight);

	public static native void DoTransform(String templatePath,
			String printedTemplate, int OffsetX, int OffsetY, int WidthAdj,
			int HeightAdj, int ContentX1, int ContentY1, int ContentX2,
			int ContentY2, int ContentX3, int ContentY3, int ContentX4,
			int ContentY4, int OutputWidth, int OutputHeight);

	public static native void saveAsJpeg(String oriPath, String destPath,
			int quality);

	/**
	 * Encodes at compressionRatio first; if that yields under 100 KB (102400 bytes), it re-encodes
	 * at quality 90 and returns that without checking its size. With the default of 50, an 80 KB
	 * result is replaced by the quality-90 one, while a 150 KB result is returned as is.
	 */
	public static byte[] getJpegBytes(Bitmap bmp) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, compressionRatio, bos);
		byte[] data = bos.toByteArray();
		if (data.length < 100 * 1024) {
			// if less than 100 kb, re-encode at a higher quality
			bos.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			data = bos.toByteArray();
		}
		return data;
	}

	public static void saveBitmapAsJpeg(Bitmap bmp, String saveFileName,
			int compression) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(saveFileName));
			bmp.compress(Bitmap.CompressFormat.JPEG, compression, fos);
			fos.close();
			// Nulled after closing so the finally block does not close it a second time.
			fos = null;

			// The native routine then rewrites the file in place, reading and writing the same
			// path at the same quality.
			saveAsJpeg(saveFileName, saveFileName, compression);
		} catch (Exception e) {
			// Any failure is only printed; the caller gets no signal.
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read reports the end of the stream, overwriting any
	 * existing file at to.
	 */
	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Makes two passes over the same Uri. A bounds-only decode reads the dimensions, then the
	 * stream is reopened, since the first pass consumed it, and decoded with a power-of-two
	 * inSampleSize so the longer side lands near size. Returns null when the bounds cannot be
	 * read.
	 */
	public static Bitmap getPreview(Uri uri, int size) {
		InputStream inpStream = null;
		try {
			inpStream = Main.main.getApplicationContext().getContentResolver()
					.openInputStream(uri);
		} catch (FileNotFoundException e1) {
		}
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inpStream, new Rect(), o);
		Bitmap bm = null;
		if ((o.outWidth != -1) && (o.outHeight != -1)) {
			try {
				inpStream.close();
				inpStream = Main.main.getApplicationContext()
						.getContentResolver().openInputStream(uri);
			} catch (Exception e) {
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = 1;
			// The exponent is log2(longer side / size) rounded to the nearest integer. With size
			// 1000, a 4000-pixel side gives 2, so sample 4 and 1000 pixels; a 3000-pixel side
			// gives 1.58, rounded to 2, so 750 pixels, which can be below size.
			if (o.outHeight > size || o.outWidth > size) {
				o2.inSampleSize = (int) Math
						.pow(2,
								(int) Math.round(Math.log(size
										/ (double) Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));
			}
			// inScaled false keeps the decoded pixels free of density scaling.
			o2.inScaled = false;
			bm = BitmapFactory.decodeStream(inpStream, new Rect(), o2);
		}
		try {
			inpStream.close();
		} catch (Exception e) {
		}
		return bm;
	}

	/**
	 * Returns the DATA column of the first row of a MediaStore query. getColumnIndexOrThrow throws
	 * when the Uri has no such column, and getScaledAndRotatedBitmap catches that to fall back to
	 * the Uri path.
	 */
	public static String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = Main.main.managedQuery(contentUri, proj, null, null,
				null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public static boolean isPortraitImage(String imageFileName) {
		try {
			boolean portraitMode = false;

			ExifInterface exif = new ExifInterface(imageFileName);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// no orientation tag (e.g. a PNG): the dimensions decide
			int ori = orientation == null ? 0 : Integer.parseInt(orientation);
			// EXIF orientations 5 to 8 turn the image by 90 or 270 degrees, with or without
			// mirroring, so those count as portrait whatever the stored size; 1 to 4 and 0 compare
			// the decoded width and height.
			if (ori <= 4) {
				InputStream inpStream = null;
				try {
					inpStream = Main.main.getContentResolver().openInputStream(
							Uri.fromFile(new File(imageFileName)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inpStream, new Rect(), o);
				if (inpStream != null)
					inpStream.close();

				if ((o.outWidth != -1) && (o.outHeight != -1)) {
					// A square image counts as landscape, and so do bounds that could not be
					// decoded.
					portraitMode = o.outWidth < o.outHeight;
				} else
					portraitMode = false;
			} else if (ori > 4) {
				portraitMode = true;
			}

			return portraitMode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Bitmap getScaledAndRotatedBitmap(Uri imageUri,
			int reqImageWidth, int reqImageHeight) {
		int rotationAngle = 0;
		int orientation = 0;
		String filename = "";
		try {
			filename = getRealPathFromURI(imageUri);
		} catch (Exception e) {
			filename = imageUri.getPath();
		}

		try {
			ExifInterface exif = new ExifInterface(filename);

			String att = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			orientation = Integer.parseInt(att);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Maps EXIF orientation to a clockwise rotation: 3 and 4 give 180, 5 and 6 give 90, 7 and
		// 8 give -90. The mirroring in 2, 4, 5 and 7 is not undone. An unreadable tag leaves
		// orientation 0 and no rotation.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180
				|| orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
			rotationAngle = 180;
		if (orientation == ExifInterface.ORIENTATION_TRANSPOSE
				|| orientation == ExifInterface.ORIENTATION_ROTATE_90)
			rotationAngle = 90;
		if (orientation == ExifInterface.ORIENTATION_TRANSVERSE
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			rotationAngle = -90;

		// Decodes with the longer requested side as the bound, so the preview is near that size
		// before scaling.
		Bitmap preview = getPreview(imageUri,
				(reqImageWidth < reqImageHeight) ? reqImageHeight
						: reqImageWidth);
		float scaleX = reqImageWidth / (float) preview.getWidth();
		float scaleY = reqImageHeight / (float) preview.getHeight();

		// For orientations above 4 the stored width becomes the final height, so the ratios are
		// taken against the swapped sides.
		if (orientation > 4) {
			scaleX = reqImageWidth / (float) preview.getHeight();
			scaleY = reqImageHeight / (float) preview.getWidth();
		}

		float scale;

		// Taking the larger ratio makes the result cover both requested sides. Example: preview
		// 1000x750, request 800x600, orientation 6 gives scaleX 800/750=1.067 and scaleY
		// 600/1000=0.6, so scale is 1.067 and the output is 800x1067.
		if (scaleX > scaleY)
			scale = scaleX;
		else
			scale = scaleY;

		int w = (int) (preview.getWidth() * scale + 0.5);
		int h = (int) (preview.getHeight() * scale + 0.5);
		if (orientation > 4) {
			w = (int) (preview.getHeight() * scale + 0.5);
			h = (int) (preview.getWidth() * scale + 0.5);
		}
		Bitmap scaledPreview = Bitmap.createBitmap(w, h,
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(scaledPreview);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		m.reset();
		m.setScale(scale, scale);
		// Rotating about the origin moves the image into negative coordinates, and each
		// translation shifts it back: by w for 90, by w and h for 180, by h for -90.
		if (rotationAngle != 0) {
			m.postRotate(rotationAngle, 0, 0);
			if (rotationAngle > 0)
				if (rotationAngle >= 180)
					m.postTranslate(w, h);
				else
					m.postTranslate(w, 0);
			else
				m.postTranslate(0, h);

		}
		c.drawBitmap(preview, m, paint);
		// Only the scaled copy is returned; the decoded preview is recycled here.
		preview.recycle();
		return scaledPreview;
	}

	/**
	 * Draws the image so it covers the layer rectangle on c, centred and clipped to it. It turns
	 * the image 90 degrees when its orientation disagrees with templateIsPortraitMode. On
	 * OutOfMemoryError the decode is retried at half, then a quarter, of layerWidth.
	 */
	public static void drawBitmapToCanvas(Canvas c, Uri imageUri, int layerX,
			int layerY, int layerWidth, int layerHeight, Paint paint,
			boolean templateIsPortraitMode) {
		Bitmap bm = null;
		try {
			bm = getPreview(imageUri, layerWidth);
		} catch (java.lang.OutOfMemoryError e) {
			try {
				bm = getPreview(imageUri, layerWidth / 2);
			} catch (java.lang.OutOfMemoryError e2) {
				bm = getPreview(imageUri, layerWidth / 4);
			}
		}
		// save lets restore undo both the clip and the setMatrix below. setMatrix replaces the
		// canvas matrix rather than adding to it, so the layer coordinates are used as absolute.
		c.save();
		c.clipRect(layerX, layerY, layerX + layerWidth, layerY + layerHeight);
		Matrix m = new Matrix();
		m.reset();

		// True for a landscape photo in a portrait template or a portrait photo in a landscape
		// one; a square photo is never rotated.
		if (bm.getWidth() < bm.getHeight() && !templateIsPortraitMode
				|| (templateIsPortraitMode && bm.getWidth() > bm.getHeight())) {
			// photo orientation differs from the template, rotate it by 90 degrees
			float scaleX = (float) layerWidth / (float) bm.getHeight();
			float scaleY = (float) layerHeight / (float) bm.getWidth();

			float scale = (scaleX > scaleY) ? scaleX : scaleY;

			m.setScale(scale, scale);
			m.postRotate(90.0f, 0, 0);
			// After scaling and a 90-degree turn about the origin, the image spans x from
			// -scale*height to 0. Adding layerX + layerWidth + deltaX/2 puts its left edge at
			// layerX - deltaX/2, so the overflow is split evenly.
			int deltaX = (int) Math.abs(scale * (float) bm.getHeight()
					- layerWidth);
			int deltaY = (int) Math
					.abs(scale * (float) bm.getWidth() - layerHeight);
			m.postTranslate(layerX + deltaX / 2 + layerWidth, layerY
					- deltaY / 2);
			c.setMatrix(m);
		} else {
			float scaleX = (float) layerWidth / (float) bm.getWidth();
			float scaleY = (float) layerHeight / (float) bm.getHeight();
			float scale = (scaleX > scaleY) ? scaleX : scaleY;

			m.setScale(scale, scale);
			int deltaX = (int) Math.abs(scale * (float) bm.getWidth()
					- layerWidth);
			int deltaY = (int) Math.abs(scale * (float) bm.getHeight()
					- layerHeight);
			// Example: a 400x300 bitmap in a 200x200 layer at (10,20) gives scale max(0.5, 0.667)
			// = 0.667 and a drawn size of 267x200. deltaX is 66, so the image starts at x = -23
			// and about 33 pixels are clipped from each side.
			m.postTranslate(-deltaX / 2 + layerX, -deltaY / 2 + layerY);

			c.setMatrix(m);
		}
		c.drawBitmap(bm, 0, 0, paint);
		c.restore();
		// Recycled right after drawing; System.gc only requests a collection.
		bm.recycle();
		System.gc();
	}
}
