package com.talvotia.classical;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each RichItem as its title with its icon on the left, in a TextView layout.
 */
public class RichItemAdapter extends ArrayAdapter<RichItem> {

	public RichItemAdapter(Context context, int layout, List<RichItem> items) {
		super(context, layout, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		RichItem item = getItem(position);
		row.setText(item.title);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
		return row;
	}
}
