/*
 * Turns a list of Category items into list rows. Each row is inflated from the layout id given to
 * the constructor, or reused when the list hands back a recycled view. It is then filled with the
 * category's name and an icon that is looked up by name among the raw resources.
 */
package com.calravio.bolleplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class CategoryArrayAdapter extends ArrayAdapter<Category> {

	private int layout;

	public CategoryArrayAdapter(Context context, int textViewResourceId,
			List<Category> objects) {
		super(context, textViewResourceId, objects);
		// Kept because getView inflates rows itself. The layout must hold a TextView category_name
		// and an ImageView category_icon, which getView looks up in every row.
		layout = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Only a fresh row is inflated. A recycled row keeps its old views, and the code below
		// overwrites both its text and its icon.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layout, parent, false);
		}

		Category category = getItem(position);

		TextView categoryName = (TextView) row.findViewById(R.id.category_name);
		categoryName.setText(category.name);

		// the icon is the raw image named by iconName
		ImageView categoryIcon = (ImageView) row.findViewById(R.id.category_icon);
		categoryIcon.setImageResource(getContext().getResources().getIdentifier(
				category.iconName, "raw", getContext().getPackageName()));

		return row;
	}
}
