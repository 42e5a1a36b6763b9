/*
 * Shows the images of one album in a grid, each cell drawing the image's thumb under an overlay
 * that reflects selection. The selection mode is read from the adapter's context on every bind, so
 * that context must be an ImageSelector.
 */
package com.calravio.bolleplayer.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calravio.bolleplayer.R;

import java.util.List;

class BucketImagesAdapter extends ArrayAdapter<Image> {

	private List<Image> images;
	private Context context;

	public BucketImagesAdapter(Context context, int textViewResourceId,
			List<Image> objects) {
		super(context, textViewResourceId, objects);

		// Kept for the cast to ImageSelector in getView; any other Context type throws
		// ClassCastException there.
		this.context = context;
		this.images = objects;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Image getItem(int index) {
		return images.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.image_grid_item, parent, false);
		}

		Image img = getItem(position);

		ImageView image = (ImageView) row.findViewById(R.id.image_grid_thumb);
		image.setImageBitmap(img.thumb);

		ImageView overlay = (ImageView) row.findViewById(R.id.image_grid_ovelay);
		// selection mode 0 shows no selection overlay
		if(((ImageSelector)context).currentImageSelectionMode == 0)
			overlay.setVisibility(View.GONE);
		else{
			overlay.setVisibility(View.VISIBLE);
			// In any nonzero mode, the overlay shows checked or unchecked from the image's
			// isSelected flag, read from the same list getItem uses.
			if (images.get(position).isSelected)
				overlay.setImageResource(R.drawable.image_select_overlay_checked);
			else
				overlay.setImageResource(R.drawable.image_select_overlay_unchecked);
		}
		return row;
	}
}
