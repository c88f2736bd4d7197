/*
 * Fills the list from a cursor handed in through swapCursor. super.onCreate runs the subclass's
 * setContentView before this class looks up recycler_view, so that layout must contain it. Each
 * bind moves the cursor to the row, reads the video_id, pubdate, title and thumb columns by name,
 * fills the row and starts a ThumbnailTask for the picture. The task tags the row's ImageView with
 * itself, so when a row is recycled before its picture arrives, only the newest task's bitmap is
 * shown.
 */
package com.alrozo.news.dubapps;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import unnamed.DateHelper;

/**
 * A screen listing the videos of a cursor in its recycler_view: thumbnail, title and date. A tap
 * opens the video. The subclass hands it the cursor that its loader delivers.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    /**
     * Built with the activity, so swapCursor can store a cursor in it whether or not the list has
     * been attached yet.
     */
    private final VideoAdapter adapter = new VideoAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView(), so the layout exists here; without it
        // findViewById returns null and the next line throws.
        super.onCreate(savedInstanceState);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Shows the rows of a new cursor; null empties the list. */
    public void swapCursor(Cursor cursor) {
        // The previous cursor is dropped here but not closed.
        adapter.cursor = cursor;
        // Rebinds every visible row, since the adapter reports no per-row changes.
        adapter.notifyDataSetChanged();
    }

    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as 0 rows, so onBindViewHolder is never asked to read
            // it; an open cursor of 12 rows gives 12.
            return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the row's
            // views are looked up on each bind rather than kept in the holder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Columns are found by name on every bind; getColumnIndexOrThrow throws
            // IllegalArgumentException when the cursor lacks one.
            cursor.moveToPosition(position);
            final String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            Date date = DateHelper.parse(pubDate);
            // When DateHelper.parse gives null, the date line shows the raw pubdate text instead
            // of a formatted date.
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.video_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            ((TextView) row.findViewById(R.id.video_date)).setText(date == null ? pubDate : DateFormat.getDateInstance().format(date));
            ImageView thumb = (ImageView) row.findViewById(R.id.video_thumb);
            // Clears the picture a recycled row still shows from its previous video while the new
            // one downloads.
            thumb.setImageDrawable(null);
            // Every bind starts its own task, even for a row bound again to the same video.
            new ThumbnailTask(thumb).execute(cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // videoId is captured per bind, so a recycled row opens the video it shows
                    // now.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                }
            });
        }
    }

    /** Fetches a thumbnail; the row shows it unless it has been bound to another video meanwhile. */
    private static class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView view;

        ThumbnailTask(ImageView view) {
            this.view = view;
            // Marks this task as the latest one for the view; a later task for the same view
            // overwrites the tag.
            view.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Runs on the AsyncTask worker thread; try-with-resources closes the stream whether or
            // not decoding works.
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                // A bad URL, network failure or runtime error gives null, and the row keeps no
                // picture.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On the main thread, the picture is set only by the task still named in the tag: a
            // row bound to video A and then B drops A's late bitmap.
            if (view.getTag() == this && bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
