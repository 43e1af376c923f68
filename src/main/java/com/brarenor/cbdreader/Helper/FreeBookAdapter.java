/*
 * Feeds a list of Book objects to a list view, one row per book with title, author, a rounded
 * cover and an add icon. The sample marker is always shown. Each getView call inflates a new row
 * from free_book_item instead of reusing convertView, so no row state carries over. getItem and
 * getItemId both return the position, not the book.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.R;

import java.util.ArrayList;

public class FreeBookAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private ArrayList<Book> books;

	public FreeBookAdapter(Context context, ArrayList<Book> christianFreebies){
		if (christianFreebies != null){
			books = christianFreebies;
		} else {
			books = new ArrayList<Book>();
		}
		
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list is stored as given and notifyDataSetChanged is not called, so the view refreshes
	 * only when the caller triggers it.
	 */
	public void updateBooks(ArrayList<Book> christianFreebies){
		books = christianFreebies;
	}

	@Override
	public int getCount() {				
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the looked-up child views and is set as the row's tag.
	 */
	static class ViewHolder{
		TextView title;
		TextView author;
		ImageView cover;
		ImageView actionIcon;
		ProgressBar progressBar;
		TextView percent;
		TextView downloadedPercent;
		LinearLayout cell;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Book book = books.get(position);
		convertView = mInflater.inflate(R.layout.free_book_item, null);

		ViewHolder holder = new ViewHolder();

		holder.title = (TextView) convertView.findViewById(R.id.book_title);
		holder.author = (TextView) convertView.findViewById(R.id.book_author);
		holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
		holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
		holder.cell = (LinearLayout)convertView.findViewById(R.id.cell);
		holder.downloadedPercent = (TextView)convertView.findViewById(R.id.downloaded_percent);

		View sampleMarker = convertView.findViewById(R.id.sample);
		sampleMarker.setVisibility(View.VISIBLE);

		convertView.setTag(holder);

		String book_title = book.title;
		String author = book.author;
		byte[] cover = book.coverImage;
		Bitmap coverImage = BitmapFactory.decodeByteArray(cover, 0, cover.length);
		coverImage = ImageHelper.getRoundedCornerBitmap(coverImage, 8);

		holder.title.setText(book_title);
		holder.author.setText(author);
		// When no bitmap results, the cover view keeps its layout default.
		if (coverImage != null){
			holder.cover.setImageBitmap(coverImage);
		}

		holder.actionIcon.setImageResource(R.drawable.icon_add);

		return convertView;
	}



}
