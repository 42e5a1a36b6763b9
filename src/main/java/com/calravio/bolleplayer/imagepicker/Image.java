/*
 * Plain holder for one gallery image: its media-store values, cache file name, rotation matrix,
 * loaded thumbnail and selection flag.
 */
package com.calravio.bolleplayer.imagepicker;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Image {

	public String id;
	public String path;
	public String thumbName;
	public long size;
	public String bucketID;
	public String bucketName;
	public String dateModified;
	public Matrix matrix;
	public Bitmap thumb = null;
	public boolean isSelected = false;

	Image() {
	}
}
