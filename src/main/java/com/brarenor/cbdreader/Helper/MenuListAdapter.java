/*
 * Feeds a drawer ListView from a list of rows, recycling row views and filling each row's label
 * and left icon from the row's first two entries.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarenor.cbdreader.R;

import java.util.ArrayList;

/**
 * Rows of a drawer menu. Each row is a list holding its label (a String) and its icon (a drawable
 * resource id).
 */
public class MenuListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<ArrayList<Object>> menuItems;

	public MenuListAdapter(Context context, ArrayList<ArrayList<Object>> menuItems) {
		mInflater = LayoutInflater.from(context);
		// The caller's list is held by reference, not copied, so later changes to it change what
		// the rows show.
		this.menuItems = menuItems;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay with a row if the rows move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation happens only when there is no recycled view; a reused view keeps its old text
		// and icon, so both must be set again below on every call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_list_item, parent, false);
		}
		ArrayList<Object> menuItem = menuItems.get(position);
		TextView label = (TextView) convertView.findViewById(R.id.menu_item_label);
		label.setText((String) menuItem.get(0));
		// Entry 1 must be an Integer drawable id, or the cast throws ClassCastException; the zeros
		// leave the top, right and bottom sides without a drawable.
		label.setCompoundDrawablesWithIntrinsicBounds((Integer) menuItem.get(1), 0, 0, 0);
		return convertView;
	}
}
