/*
 * Feeds a list of image albums into a list view, one row per album showing its name, image count
 * and thumbnail. A recycled row is reused when the list passes one in, and its text and bitmap are
 * bound again on every call.
 */
package com.calravio.bolleplayer.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.bolleplayer.R;

import java.util.ArrayList;
import java.util.List;

class BucketArrayAdapter extends ArrayAdapter<ImageBucket> {

	private TextView categoryName;
	private ImageView categoryIcon;
	/**
	 * Holds the same list reference passed to the constructor, so later changes to that list show
	 * up here.
	 */
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();

	public BucketArrayAdapter(Context context, int textViewResourceId,
			List<ImageBucket> objects) {
		super(context, textViewResourceId, objects);

		buckets = objects;
	}

	@Override
	public int getCount() {
		// Counts only buckets whose thumb is set; for example, three buckets where one has no
		// thumb gives 2.
		int count = 0;

		for (int i = 0; i < buckets.size(); i++) {

			if (buckets.get(i).thumb != null)
				count++;
		}

		return count;
	}

	@Override
	public ImageBucket getItem(int index) {
		return buckets.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.category_item, parent, false);
		}

		ImageBucket bucket = getItem(position);

		// These fields are overwritten on each call and so only hold the views of the row bound
		// last.
		categoryName = (TextView) row.findViewById(R.id.category_name);
		// The label reads, for example, "Camera (12)" for an album named Camera holding twelve
		// images.
		categoryName.setText(bucket.name + " (" + bucket.images.size() + ")");

		categoryIcon = (ImageView) row.findViewById(R.id.category_icon);
		categoryIcon.setImageBitmap(bucket.thumb);
		categoryIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return row;
	}
}
