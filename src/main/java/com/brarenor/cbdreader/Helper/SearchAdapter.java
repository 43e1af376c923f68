/*
 * Shows search results as an expandable list. Each group is a part label shown as "Part <label>",
 * and its children are the hit objects in the JSON array at the same index. Child rows show each
 * hit's "snippet" with the marked terms highlighted in yellow. Rows are inflated fresh every call,
 * and updateResults swaps both lists and asks the list to redraw.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarenor.cbdreader.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> resultsGroup;
	/**
	 * Index-aligned with resultsGroup: group i's hits are resultsChildren.get(i), so both lists
	 * need entries for every group position.
	 */
	private ArrayList<JSONArray> resultsChildren;

	private LayoutInflater mInflater;

	static class GroupHolder {
		TextView partId;
	}

	static class ViewHolder {
		TextView surroundingText;
		TextView search_hit_label;
		ImageView actionIcon;
		LinearLayout cell;
	}

	public SearchAdapter(Context context, ArrayList<String> group, ArrayList<JSONArray> children) {
		mInflater = LayoutInflater.from(context);

		if (group != null){
			resultsGroup = group;
		} else {
			resultsGroup = new ArrayList<String>();
		}

		if (children != null){
			resultsChildren = children;
		} else {
			resultsChildren = new ArrayList<JSONArray>();
		}
	}

	public void updateResults(ArrayList<String> group, ArrayList<JSONArray> children){
		resultsGroup = group;
		resultsChildren = children;

		this.notifyDataSetChanged();
	}

	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {
		JSONArray children = resultsChildren.get(groupPosition);
		JSONObject child = null;
		try {
			child = children.getJSONObject(childPosition);
		} catch (JSONException e){ e.printStackTrace(); }
		return child;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = null;


		String snippet = "";

		ArrayList<Point> p = new ArrayList<Point>();


		JSONObject child = getChild(groupPosition, childPosition);

		// A missing snippet leaves the text empty with no highlights.
		try{

			// strip the search term markers and remember where the highlighted ranges were
			snippet = child.getString("snippet");

			// Each pass removes the first opening and closing marker and records the term's range
			// in the cleaned text. The closing index is taken after the opening marker is gone, so
			// it lands on the term's end. "a <endeca_term>God</endeca_term> is" gives x = 2, then
			// y = 5, ending as "a God is" with range 2..5. A lone marker stays in the text.
			while(snippet.contains("<endeca_term>") && snippet.contains("</endeca_term>")){

				int x = snippet.indexOf("<endeca_term>");
				snippet = snippet.replaceFirst("<endeca_term>", "");
				int y = snippet.indexOf("</endeca_term>");
				snippet = snippet.replaceFirst("</endeca_term>", "");

				p.add(new Point(x,y));

			}

		} catch (JSONException ignore) {}

		v = mInflater.inflate(R.layout.search_child_view, null);

		holder = new ViewHolder();
		holder.search_hit_label = ((TextView) v.findViewById(R.id.search_hit_label));
		holder.actionIcon = (ImageView) v.findViewById(R.id.action_icon);
		holder.cell = (LinearLayout)v.findViewById(R.id.cell);
		v.setTag(holder);

		holder.search_hit_label.setText(snippet, TextView.BufferType.SPANNABLE);

		Spannable spn = (Spannable)holder.search_hit_label.getText();
		for (int i = 0 ; i < p.size() ; i++){
			// Exclusive-exclusive spans do not grow when text is inserted at either end of the
			// range.
			spn.setSpan(new BackgroundColorSpan(Color.YELLOW), p.get(i).x, p.get(i).y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		holder.cell.setBackgroundResource(0);
		holder.actionIcon.setImageResource(R.drawable.icon_read);

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		JSONArray children = resultsChildren.get(groupPosition);
		return children.length();
	}

	@Override
	public String getGroup(int groupPosition) {
		return resultsGroup.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return resultsGroup.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		View v = null;

		String label = getGroup(groupPosition);

		v = mInflater.inflate(R.layout.search_group_view, null);
		
		holder = new GroupHolder();
		holder.partId = ((TextView) v.findViewById(R.id.searchGroupTitle));
		v.setTag(holder);


		holder.partId.setText("Part "+ label);

		return v;

	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
