/*
 * Feeds the library's Book list to a list view and picks each row's look from its state.
 * Incomplete books that are not downloading get the disabled_cell background and a download icon.
 * Rows with version "0" or an accessibility message read "Preorder". Downloading rows show a
 * progress bar and percentage, and the rest show a read icon. The last downloading row's progress
 * views are kept in fields for callers to update.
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
import java.util.HashMap;

public class LibraryListAdapter extends BaseAdapter{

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

	/**
	 * Returning false makes the list ask each item whether it is enabled.
	 */
	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	private LayoutInflater mInflater;
	private ArrayList<Book> books;
	private HashMap<Integer, ProgressBar> progressBars;
	/**
	 * Point at the views of the last row drawn while downloading; they stay null until such a row
	 * is drawn.
	 */
	private ProgressBar progressBar;
	private TextView percentText;

	public LibraryListAdapter(Context context, ArrayList<Book> bookData){
		mInflater = LayoutInflater.from(context);

		if (bookData != null){
			books = bookData;
		} else {
			books = new ArrayList<Book>();
		}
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

	public void updateBooks(ArrayList<Book> bookData){
		books = bookData;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Book book = books.get(position);
		// A new row is inflated every call, so visibility set for one book never leaks into
		// another row.
		convertView = mInflater.inflate(R.layout.library_item, null);

		ViewHolder holder = new ViewHolder();

		holder.title = (TextView) convertView.findViewById(R.id.book_title);
		holder.author = (TextView) convertView.findViewById(R.id.book_author);
		holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
		holder.actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
		holder.cell = (LinearLayout)convertView.findViewById(R.id.cell);
		holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressbar_default);
		holder.percent = (TextView) convertView.findViewById(R.id.percent_loaded);
		holder.downloadedPercent = (TextView)convertView.findViewById(R.id.downloaded_percent);

		if (book.purchaseType.equals("sample")){
			View sampleMarker = convertView.findViewById(R.id.sample);
			sampleMarker.setVisibility(View.VISIBLE);
		}

		if (book.numberOfLoadedParts != book.numberOfParts && book.numberOfLoadedParts > 0){

			holder.downloadedPercent.setVisibility(View.VISIBLE);
			// Only for partial downloads: 3 of 4 parts gives (int)(0.75 * 100) = 75, shown as
			// "(75%downloaded)". The cast truncates, so 1 of 3 shows 33.
			holder.downloadedPercent.setText("("+String.valueOf((int)(((float)book.numberOfLoadedParts / (float) book.numberOfParts) * 100) )+"%downloaded)");
		}

		convertView.setTag(holder);

		holder.progressBar.setVisibility(View.INVISIBLE);
		holder.percent.setVisibility(View.INVISIBLE);


		String book_title = book.title;
		String author = book.author;
		byte[] cover = book.coverImage;
		Bitmap coverImage = BitmapFactory.decodeByteArray(cover, 0, cover.length);
		coverImage = ImageHelper.getRoundedCornerBitmap(coverImage, 8);		

		holder.title.setText(book_title);
		holder.author.setText(author);
		if (coverImage != null){
			holder.cover.setImageBitmap(coverImage);
		}

		// Check order matters: an incomplete book that is not downloading gets the download icon
		// even if it also counts as a preorder.
		if (book.numberOfLoadedParts != book.numberOfParts && !book.isBeingDownloaded){	

			holder.cell.setBackgroundResource(R.drawable.disabled_cell);
			holder.actionIcon.setImageResource(R.drawable.icon_download);

		} else if (book.version.equals("0") || book.accessibilityMessage != null) {

			holder.actionIcon.setImageResource(0);
			holder.cell.setBackgroundResource(R.drawable.disabled_cell);

			View sampleMarker = convertView.findViewById(R.id.sample);
			sampleMarker.setVisibility(View.VISIBLE);

			// The sample marker view doubles as the preorder label.
			TextView preorderText = (TextView)convertView.findViewById(R.id.sample);
			preorderText.setText("Preorder");

			holder.actionIcon.setVisibility(View.INVISIBLE);

		} else {

			holder.cell.setBackgroundResource(0);

			if (book.isBeingDownloaded){

				holder.actionIcon.setImageResource(0);

				holder.progressBar.setVisibility(View.VISIBLE);
				progressBar = holder.progressBar;
				holder.actionIcon.setVisibility(View.INVISIBLE);
				holder.percent.setVisibility(View.VISIBLE);
				holder.percent.setText("0%");
				holder.downloadedPercent.setVisibility(View.GONE);
				percentText = holder.percent;

				// The bar counts parts. The "0%" above is replaced here, and 0 of 0 parts gives
				// NaN, which the int cast turns into 0.
				progressBar.setMax(book.numberOfParts);
				progressBar.setProgress(book.numberOfLoadedParts);
				percentText.setText((int)(((float)book.numberOfLoadedParts / (float) book.numberOfParts) * 100) +"%");

			} else {
				holder.actionIcon.setImageResource(R.drawable.icon_read);
			}
		}

		return convertView;
	}

	public ProgressBar getProgressBar(){
		return progressBar;
	}

	public TextView getPercentText(){
		return percentText;
	}

	/**
	 * Requires that a downloading row has been drawn, since percentText is null until then.
	 */
	public void updatePercentText(String text){
		percentText.setText(text);
	}
}
