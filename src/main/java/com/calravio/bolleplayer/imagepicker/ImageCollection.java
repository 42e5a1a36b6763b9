/*
 * Reads the image rows from the media store, groups them into buckets by album id, and makes 75x75
 * JPEG thumbnails cached in the activity's cache directory. loadData fills the buckets; loadThumb
 * then, per image, either decodes the cached file or fetches the micro thumbnail, draws it through
 * the EXIF rotation matrix and writes it to the cache. purge frees the loaded thumbs so they can
 * be loaded again.
 */
package com.calravio.bolleplayer.imagepicker;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageCollection {

	private Activity parent;

	public ArrayList<ImageBucket> buckets = new ArrayList<ImageBucket>();

	/**
	 * Side of the square thumbnail in pixels.
	 */
	static final int THUMB_SIZE = 75;
	/**
	 * JPEG quality, on a scale of 0 to 100, for cached thumbnails.
	 */
	static final int THUMB_QUALITY = 70;

	ImageCollection(Activity parent) {
		this.parent = parent;
	}

	/**
	 * Linear search by id; a miss appends a new bucket, so each id gets one bucket named after the
	 * first row seen with it.
	 */
	public ImageBucket findBucket(String _id, String _name) {

		for (ImageBucket bucket : buckets)
			if (bucket.id.compareTo(_id) == 0)
				return bucket;

		ImageBucket bucket = new ImageBucket(_id, _name);
		buckets.add(bucket);

		return bucket;
	}

	public void loadData() {

		Uri contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String orderBy = android.provider.MediaStore.Images.Media.DATE_ADDED;

		Cursor c = parent.managedQuery(contentUri, null, null, null,
				orderBy + " DESC");
		// Falls back to internal storage when the external query returns null.
		if (c == null) {
			contentUri = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			c = parent.managedQuery(contentUri, null, null, null, orderBy
					+ " DESC");
		}

		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column; this sits
		// outside the try.
		int idColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int pathColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int sizeColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
		int bucketIDColumn = c
				.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
		int bucketNameColumn = c
				.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		int count = c.getCount();

		try {

			// Rows arrive newest first because of the DATE_ADDED DESC ordering, so each bucket
			// keeps its images in that order.
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);

				Image image = new Image();
				image.id = c.getString(idColumn);
				image.path = c.getString(pathColumn);
				image.size = c.getLong(sizeColumn);
				image.bucketID = c.getString(bucketIDColumn);
				image.bucketName = c.getString(bucketNameColumn);

				ImageBucket bucket = findBucket(image.bucketID, image.bucketName);

				bucket.addImage(image);
			}

			c.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public static void calculateImageRotationMatrix(Image i) {

		String filename = i.path;
		int angle = 0;
		ExifInterface ei = null;
		int orientation = 0;

		// Without an orientation tag, parseInt(null) throws and is caught, so orientation stays 0,
		// which equals ORIENTATION_UNDEFINED and returns below.
		try {
			ei = new ExifInterface(filename);
			String attr = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation = Integer.parseInt(attr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Flipped orientations get the same angle as their rotated counterparts; no mirroring is
		// applied.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180
				|| orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
			angle = 180;

		if (orientation == ExifInterface.ORIENTATION_ROTATE_90
				|| orientation == ExifInterface.ORIENTATION_TRANSPOSE)
			angle = 90;

		if (orientation == ExifInterface.ORIENTATION_ROTATE_270
				|| orientation == ExifInterface.ORIENTATION_TRANSVERSE)
			angle = -90;

		// no readable orientation: leave the matrix untouched
		if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
			return;
		}

		int newWidth = THUMB_SIZE;
		int newHeight = THUMB_SIZE;

		Matrix o = new Matrix();
		o.reset();

		// Scale 1 means the source is drawn at its own size into the 75x75 canvas.
		o.setScale(1.f, 1.f);
		if (angle != 0) {
			// rotate around the origin, then shift the result back into the thumb area
			o.postRotate(angle, 0, 0);
			// Rotating 90 maps (x,y) to (-y,x), so x falls in [-75,0] and shifting by 75 restores
			// [0,75]; 180 needs (75,75) and -90 needs (0,75).
			if (angle > 0) {
				if (angle >= 180)
					o.postTranslate(newWidth, newHeight);
				else
					o.postTranslate(newWidth, 0);
			} else
				o.postTranslate(0, newHeight);
		}
		i.matrix = o;
	}

	/**
	 * Draws the current thumb through its matrix into a new 75x75 RGB_565 bitmap, swaps that in,
	 * writes it as JPEG, then recycles the old bitmap.
	 */
	public void saveThumb(Image image, File cachedFile) {

		Bitmap scaledAndRotated = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE,
				Bitmap.Config.RGB_565);
		Bitmap temp;
		Canvas c = new Canvas(scaledAndRotated);
		Paint p = new Paint();
		p.setFilterBitmap(false);
		c.drawBitmap(image.thumb, image.matrix, p);
		temp = image.thumb;
		image.thumb = scaledAndRotated;

		try {
			OutputStream outputStream = new FileOutputStream(cachedFile);
			scaledAndRotated.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, outputStream);
			outputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Recycling comes after the swap, so image.thumb never refers to the recycled bitmap.
		temp.recycle();
	}

	/**
	 * Files already on disk are skipped; thumbName must already be set, which loadThumb does.
	 */
	public void saveAllThumbs(ImageBucket b) {

		File pathCacheDir = parent.getCacheDir();

		Iterator<Image> it = b.images.iterator();
		while (it.hasNext()) {
			Image img = it.next();

			File cachedFile = new File(pathCacheDir, img.thumbName);
			if (!cachedFile.exists())
				saveThumb(img, cachedFile);
		}

	}

	public void loadThumb(Image image) {
		if (image.thumb == null) {

			// The cache name joins bucket, id, size and dateModified; loadData does not fill
			// dateModified, so for its images that part reads "null", as in
			// "12_345_2048_null.thumb".
			image.thumbName = image.bucketID + "_" + image.id + "_" + image.size
					+ "_" + image.dateModified + ".thumb";

			File pathCacheDir = parent.getCacheDir();
			File cachedFile = new File(pathCacheDir, image.thumbName);

			// A cache hit decodes the stored file and skips both EXIF reading and the media-store
			// lookup.
			if (cachedFile.exists()) {
				image.thumb = BitmapFactory.decodeFile(cachedFile
						.getAbsolutePath());
			} else {
				try {
					// The matrix must exist before the drawBitmap call below.
					ImageCollection.calculateImageRotationMatrix(image);
					image.thumb = MediaStore.Images.Thumbnails.getThumbnail(
							parent.getContentResolver(),
							Long.parseLong(image.id),
							MediaStore.Images.Thumbnails.MICRO_KIND, null);

					// Same steps as saveThumb: draw through the matrix, swap the bitmap in, write
					// the JPEG, then recycle the original.
					Bitmap scaledAndRotated = Bitmap.createBitmap(THUMB_SIZE,THUMB_SIZE,
							Bitmap.Config.RGB_565);
					Bitmap temp;
					Canvas c = new Canvas(scaledAndRotated);
					Paint p = new Paint();
					p.setFilterBitmap(false);
					c.drawBitmap(image.thumb, image.matrix, p);
					temp = image.thumb;
					image.thumb = scaledAndRotated;
					OutputStream outputStream = new FileOutputStream(cachedFile);
					scaledAndRotated.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY,
							outputStream);
					outputStream.close();
					temp.recycle();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Clears every image's thumb so memory can be freed; a later loadThumb call reloads it because
	 * thumb is null again.
	 */
	public void purge() {

		for (int i = 0; i < buckets.size(); i++) {
			ImageBucket b = buckets.get(i);
			for (int j = 0; j < b.images.size(); j++) {
				Image img = b.images.get(j);
				// the album list still shows the album's thumb; the others load again
				if (img.thumb != null && img.thumb != b.thumb)
					img.thumb.recycle();
				// Cleared even for the album thumb, which the bucket still references through its
				// own field.
				img.thumb = null;
			}
		}
	}
}
