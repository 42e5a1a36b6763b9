/*
 * Static helpers: debug logging gated by DEBUG, a random integer in a range, the angle between two
 * points, and album artwork loaded from the media store and scaled to a requested size. A bundled
 * drawable serves as the artwork fallback; getArtworkQuick falls back to getDefaultAlbumImage,
 * which reads its image bytes through getByteArrayRes.
 */
package com.calravio.bolleplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MGUtil {
	static boolean DEBUG = false;
	static Random random;
	public static void debug(String s) { if(DEBUG) Log.d("MG", "> "+s); }
	public static void debugE(String s) { if(DEBUG) Log.e("MG", "> "+s); }

	public static int getRand(int mi, int ma) {
		// Returns a value from the lower bound up to but not including the upper one, in either
		// argument order, or the bound itself when both are equal. Negative ranges are shifted to
		// start at 0 and shifted back at the end: getRand(-5, 5) draws 0..9 and returns -5..4.
		int minus = 0, imsi, min=mi, max=ma;
		if(min>max){ min=ma;max=mi; }
		if(min<0){ minus=min*-1; max=max+minus; min=0; }
		if(max<0){ minus=(max*-1)+minus; max=max+minus; min=min+minus; }
		// Created on the first call and seeded with the current time.
		if(random==null){
			random = new Random(System.currentTimeMillis()); 
		}
		if (min != max) {
			// The unsigned shift clears the sign bit, so the remainder is never negative.
			imsi=(((random.nextInt() >>> 1) % (max-min)) + min);
			if(imsi==max) max--;
			min = imsi;
		}
		if(minus>0){ min = min-minus; }
		return min;
	}

	public static double getAngle(int x1, int y1, int x2, int y2) {
		double xD = x2 - x1, yD = y2 - y1;
		// Degrees in -180..180, measured from the positive x axis; (0,0) to (0,1) gives 90.
		double ttan = Math.atan2(yD, xD);
		double degree = (180 * ttan / Math.PI);
		return degree;
	}

	private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	private static final Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	public static Bitmap getArtworkQuick(Context context, int album_id, int w,
			int h) {
		// The result is two pixels smaller than requested in each dimension.
		int targetWidth  = w-2;
		int targetHeight = h-2;
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		Bitmap b = null;
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			debug("Album Not Null...........");
			try {
				fd = res.openFileDescriptor(uri, "r");
				int sampleSize = 1;
				// The first pass reads only the image size. The sample size then doubles while
				// halving the image still leaves both sides above the target; for example, 1000 by
				// 800 aimed at 98 by 98 gives sample size 8, since 125 by 100 is still larger but
				// 62 by 50 is not.
				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd .getFileDescriptor(), null, sBitmapOptionsCache);
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				while (nextWidth > targetWidth && nextHeight > targetHeight) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}
				sBitmapOptionsCache.inSampleSize = sampleSize;
				sBitmapOptionsCache.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(),
						null, sBitmapOptionsCache);

				if (b != null) {
					// finally rescale to exactly the size we need
					if (sBitmapOptionsCache.outWidth != targetWidth
							|| sBitmapOptionsCache.outHeight != targetHeight) {
						Bitmap tmp = Bitmap.createScaledBitmap(b, targetWidth,
								targetHeight, true);
						b.recycle();
						b = tmp;
					} else {
						debug("Bitmap: " + sBitmapOptionsCache.outWidth
								+ ", " + sBitmapOptionsCache.outHeight);
					}
				} else {
					// Undecodable or missing artwork falls back to the bundled image, which may
					// itself be null.
					b = getDefaultAlbumImage(context, targetWidth, targetHeight);
				}
			} catch (FileNotFoundException e) {
				debug("FileNotFoundException...........");
				b = getDefaultAlbumImage(context, targetWidth, targetHeight);
			} finally {
				// The descriptor is closed whether decoding succeeds or fails; a close error is
				// ignored.
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			debug("Album Null...........");
			b = getDefaultAlbumImage(context, targetWidth, targetHeight);
		}
		return b;
	}
	public static Bitmap getDefaultAlbumImage(Context context, int w, int h){
		Bitmap bitmap;
		byte[] bb = null;
		try{
			// Any failure, including null bytes from getByteArrayRes, makes this return null
			// instead of throwing.
			bb = getByteArrayRes(context, "test_musictitle_small", "drawable");
			Bitmap img = BitmapFactory.decodeByteArray(bb, 0, bb.length);
			bb = null;
			bitmap = Bitmap.createScaledBitmap(img, w, h, true);
			img.recycle();
		}catch(Exception e) {
			bitmap = null; 
		}
		return bitmap;
	}

	public static byte[] getByteArrayRes(Context context, String url, String resname){
		byte[] buf = null;
		InputStream is = null;
		try {
			Resources res = context.getResources();
			// Looks up the resource by name and type in this package. An unknown name fails when
			// the resource is opened, and the swallowed exception leaves the result null.
			int tmpid = res.getIdentifier(url, resname, "com.calravio.bolleplayer");
			is = res.openRawResource(tmpid);
			// Sizes the buffer from available() and fills it with a single read.
			buf = new byte[is.available()];
			is.read(buf);
			is.close();
			is = null;
		}catch (Exception e) {}
		finally {
			if(is != null){
				try{
					is.close();
				} catch (Exception e) {
				}
				is=null;
			}
		}
		return buf;
	}
}
