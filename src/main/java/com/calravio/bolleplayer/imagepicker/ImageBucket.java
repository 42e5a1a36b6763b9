/*
 * Groups images that share an album id; the album thumbnail is the first non-null thumb present
 * when an image is added.
 */
package com.calravio.bolleplayer.imagepicker;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageBucket {

	public String id;
	public String name;
	public Bitmap thumb;
	public List<Image> images;

	ImageBucket(String id, String name) {

		this.id = id;
		this.name = name;
		this.images = new ArrayList<Image>();
		this.thumb = null;
	}

	public void addImage(Image img) {
		images.add(img);
		if (thumb == null)
			thumb = img.thumb;
	}

}
