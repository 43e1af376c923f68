/*
 * Feeds TocElement entries to a list view, indenting each label by its depth and greying labels
 * whose link is disabled. It reuses convertView through a ViewHolder tag, so getView sets every
 * varying property on each call.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarenor.cbdreader.Model.TocElement;
import com.brarenor.cbdreader.R;

import java.util.ArrayList;

public class TableOfContentsListAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private ArrayList<TocElement> tocElements;

	static class ViewHolder {
		TextView label;
		ImageView actionIcon;
		LinearLayout cell;
	}

	public TableOfContentsListAdapter(Context context, ArrayList<TocElement> tocElementData) {
		mInflater = LayoutInflater.from(context);

		// Stored as given; it must not be null, because getCount reads its size.
		tocElements = tocElementData;

	}

	@Override
	public int getCount() {
		return tocElements.size();
	}

	@Override
	public TocElement getItem(int position) {
		return tocElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must trigger the
	 * refresh.
	 */
	public void updateBooks(ArrayList<TocElement> data){
		tocElements = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TocElement tocElement = this.getItem(position);
		ViewHolder holder;

		if (convertView == null){
			convertView = mInflater.inflate(R.layout.toc_element, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.tocElement_label);
			holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
			holder.cell = (LinearLayout)convertView.findViewById(R.id.cell);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		String indent = "";
		// Depth d gives d-1 tabs, so depth 3 indents by two; depth 1 or less adds none.
		for (int i = 1 ; i < tocElement.depth ; i++){
			indent += "\t";
		}

		holder.cell.setBackgroundResource(0);

		String label = tocElement.label;
		holder.label.setText(indent+label.trim());

		// Both branches set a color so a recycled row never keeps the previous element's color; 0
		// selects opaque light grey.
		if(tocElement.isLinkEnabled == 0){
			holder.label.setTextColor(0xFFD3D3D3);
		} else {
			holder.label.setTextColor(Color.BLACK);
		}

		return convertView;

	}

}
