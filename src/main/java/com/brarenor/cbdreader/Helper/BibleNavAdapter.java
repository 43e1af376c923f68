/*
 * Feeds a list or grid of Bible navigation items. A BibleBook shows its abbreviation; a
 * BibleChapter shows its label in list mode or its 1-based position in grid mode. getView picks
 * the text and the mode's layout, then setText applies it, shows a testament heading above list
 * rows whose text is "Gen" or "Mat", and highlights the row at currentSelectedPosition.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarenor.cbdreader.Model.BibleBook;
import com.brarenor.cbdreader.Model.BibleChapter;
import com.brarenor.cbdreader.R;

import java.util.ArrayList;

public class BibleNavAdapter<BIBLENAVINPUT> extends BaseAdapter {

	private ArrayList<BIBLENAVINPUT> biblePart = null;
	private Context mContext;
	/**
	 * Pixel size given to each grid cell through AbsListView.LayoutParams; list rows ignore it.
	 */
	public int layoutParamWidth = 70;
	public int layoutParamHeight = 70;
	private BibleNavViewType viewType;
	public static final String OLD_TESTAMENT_TITLE = "OLD TESTAMENT";
	public static final String OLD_TESTAMENT_SECTION = "Gen";
	public static final String NEW_TESTAMENT_TITLE = "NEW TESTAMENT";
	/**
	 * The New Testament heading is shown on the row whose text is "Mat".
	 */
	public static final String NEW_TESTAMENT_SECTION = "Mat";
	/**
	 * Position to highlight; any negative value, such as -1, highlights nothing.
	 */
	private int currentSelectedPosition;

	public BibleNavAdapter(Context context, ArrayList<BIBLENAVINPUT> bibleData,
			BibleNavViewType view, int currentSelectedPosition) {
		this.viewType = view;
		this.mContext = context;
		this.currentSelectedPosition = currentSelectedPosition;
		// A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
		if (bibleData != null) {
			this.biblePart = bibleData;
		} else {
			this.biblePart = new ArrayList<BIBLENAVINPUT>();
		}
	}

	@Override
	public int getCount() {
		return biblePart != null ? biblePart.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return biblePart.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView title;
		RelativeLayout layout;
		TextView testamentTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String displayText = "";
		
		if (biblePart != null && !biblePart.isEmpty()) {
			// Items of any other type keep an empty label.
			if (biblePart.get(position) instanceof BibleBook) {
				displayText = ((BibleBook) biblePart.get(position)).abbreviation;
			} else if (biblePart.get(position) instanceof BibleChapter) {
				if(viewType.equals(BibleNavViewType.GRID)) {
					// Grid cells number chapters from 1: position 0 shows "1", position 4 shows
					// "5".
					displayText = "" + (position+1);
				}else {
					displayText = ((BibleChapter) biblePart.get(position)).label;
				}			
			}
		}

		if(viewType.equals(BibleNavViewType.LIST)) {
			ViewHolder holder;

			// List rows reuse a recycled view and its cached ViewHolder. setText resets heading
			// visibility and text color, so a heading or highlight from an earlier row does not
			// carry over.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.biblenav_listitem, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.bibleNavItem);
				holder.testamentTitle = (TextView) convertView
						.findViewById(R.id.bibleNavListHeadingItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			setText(holder, displayText, position);
		}else {
			// Grid cells are inflated fresh on every call, so holder.layout is always set when
			// setText needs it in grid mode.
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.biblenav_griditem, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					layoutParamWidth, layoutParamHeight));
			ViewHolder holder = new ViewHolder();
			holder.layout = ((RelativeLayout) convertView
					.findViewById(R.id.bibleNavGridItemLayout));
			holder.layout.setBackgroundColor(Color.parseColor("#e8e5e5"));
			holder.title = (TextView) convertView
					.findViewById(R.id.bibleNavGridItem);

			convertView.setTag(holder);
			setText(holder, displayText, position);
		}

		return convertView;
	}
	
	private void setText(ViewHolder holder, String displayText, int position) {
		if(viewType.equals(BibleNavViewType.LIST)) {
			// INVISIBLE rather than GONE keeps the heading's space on every list row.
			holder.testamentTitle.setVisibility(View.INVISIBLE);
			if(displayText != null && !displayText.equalsIgnoreCase("")) {
				// Comparisons ignore case, so "GEN" or "gen" also get the OLD TESTAMENT heading.
				if(displayText.equalsIgnoreCase(OLD_TESTAMENT_SECTION)){
					holder.testamentTitle.setText(OLD_TESTAMENT_TITLE);
					holder.testamentTitle.setVisibility(View.VISIBLE);
				}
					
				if(displayText.equalsIgnoreCase(NEW_TESTAMENT_SECTION)){
					holder.testamentTitle.setText(NEW_TESTAMENT_TITLE);
					holder.testamentTitle.setVisibility(View.VISIBLE);
				}
			}
		}
			
		holder.title.setText(displayText);
		
		// Black is set first so that a recycled row that was highlighted loses the highlight.
		holder.title.setTextColor(Color.BLACK);
		if(currentSelectedPosition>-1&&currentSelectedPosition==position){
			holder.title.setTextColor(Color.parseColor("#43958f"));
			if(viewType.equals(BibleNavViewType.GRID)) {
				holder.layout.setBackgroundColor(Color.parseColor("#f1efef"));
			}
		}
	}
}
