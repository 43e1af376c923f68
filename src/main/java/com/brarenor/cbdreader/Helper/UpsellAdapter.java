/*
 * Backs a list of upsell books held in a JSON array, building one row per entry with title,
 * author, price and star rating. getView reads the row's entry through getItem and fills a freshly
 * inflated layout. It then starts a worker thread that downloads the cover, scales and rounds it
 * in makeBitMap, and posts it back to the UI thread through the activity. updateBooks swaps the
 * whole array and tells attached lists to redraw.
 */
package com.brarenor.cbdreader.Helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brarenor.cbdreader.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpsellAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private JSONArray books;
    ViewHolder thisHolder;
    private String thisUrlString = null;
    /**
     * Used both to inflate rows and to post cover bitmaps back to the UI thread from worker
     * threads.
     */
    Activity activity;


    public UpsellAdapter(Activity activity, JSONArray jsonArray) {
       this.activity = activity;

        mInflater = LayoutInflater.from(activity);

        // A null array becomes an empty one, so getCount returns 0 instead of throwing.
        if(jsonArray!=null)
            books = jsonArray;
        else
            books = new JSONArray();
    }
    @Override
    public int getCount() {
        return books.length();
    }

    @Override
    public JSONObject getItem(int i) {

        JSONObject p = null;
        try {
            p = books.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return p;
    }


    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids change when the array is replaced.
        return i;
    }

   /**
    * The new array is stored as given, and notifyDataSetChanged makes attached lists call getView
    * again for visible rows.
    */
   public void updateBooks(JSONArray books) {
        this.books = books;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        JSONObject upsellItem = getItem(i);

        String bookTitle = null;
        String bookAuthor = null;
        String bookPrice = null;
        String urlString = null;
        double bookRating = 0;

        // Parsing stops at the first missing key and leaves later fields at their initial values;
        // e.g. an entry without "author" leaves the price null, which displays as "$null".
        try {
            // Pull the image URL from the JSON
            urlString = upsellItem.getString("image_url");
            bookTitle = upsellItem.getString("title");
            // Removes opening and closing TitleText tags, e.g. "<TitleText>Ruth</TitleText>"
            // becomes "Ruth".
            bookTitle = bookTitle.replaceAll("<\\/?TitleText>", "");
            bookAuthor = upsellItem.getString("author");
            bookPrice = upsellItem.getString("price");

            // isNull is true for an absent key or a JSON null, and both show as zero stars.
            if(!upsellItem.isNull("rating"))
                bookRating = upsellItem.getDouble("rating");
            else
                bookRating = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        view = mInflater.inflate(R.layout.upsell_item, null);

        ViewHolder holder = new ViewHolder();

        holder.title       = (TextView) view.findViewById(R.id.upsell_book_title);
        holder.author        = (TextView) view.findViewById(R.id.upsell_book_author);
        holder.bookprice        = (TextView) view.findViewById(R.id.upsell_book_price);
        holder.rating        = (RatingBar) view.findViewById(R.id.upsell_ratingbar);

        //Book cover
        holder.bookCover = (ImageView) view.findViewById(R.id.upsell_book_cover);

        // Keeps the holder on the row so its views can be reached without another lookup.
        view.setTag(holder);

        holder.title.setText(bookTitle);
        holder.author.setText(bookAuthor);
        holder.bookprice.setText("$" + bookPrice);
        holder.rating.setRating((float) bookRating);

        thisHolder = holder;
        thisUrlString = urlString;

        // Rows whose image URL equals the fixed default cover URL skip the download and keep the
        // layout's own image; a missing URL (null) is left to fetchAndMakeCoverImage, which does
        // nothing.
        if(!"https://reader.example/g/ebooks/covers/h90/default.jpg".equals(urlString)){
            // Capture this row's holder and URL so later rows can't overwrite them before the thread runs
            final ViewHolder coverHolder = holder;
            final String coverUrlString = urlString;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    fetchAndMakeCoverImage(coverHolder, coverUrlString);
                }
            });
            thread.start();
        }

        return view;
    }

    /**
     * Runs on the worker thread, opening an HTTP connection, reading the image and closing the
     * stream before disconnecting. Any failure, such as a malformed URL, a network error or an
     * undecodable image, is printed and the row keeps the layout's image.
     */
    protected void fetchAndMakeCoverImage(final ViewHolder currentHolder, final String currentUrlString){

        if(currentUrlString!=null){
        try {
            // Fetch the cover image.
            URL imageURL = new URL(currentUrlString);
            HttpURLConnection connection;
            connection = (HttpURLConnection) imageURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            final Bitmap cover = makeBitMap(input);
            input.close();
            connection.disconnect();
                // Views may only be changed on the UI thread, so the bitmap is handed over through
                // the activity.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                currentHolder.bookCover.setImageBitmap(cover);
                    }
                });

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        }

    }

    private Bitmap makeBitMap(InputStream input){
        // Decodes the stream, scales it to 60 by 90 pixels without filtering and passes it to
        // ImageHelper with 8; if decoding yields null the scaling throws, and the caller catches
        // that.
        return ImageHelper.getRoundedCornerBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), 60, 90, false), 8);
    }


    /**
     * References to one row's views, found once per row and stored as the row's tag.
     */
    static class ViewHolder {
        TextView title;
        TextView author;
        TextView bookprice;
        RatingBar rating;

        ImageView bookCover;
    }
}
