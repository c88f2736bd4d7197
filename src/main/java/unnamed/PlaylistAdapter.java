/*
 * Fills each row from the Playlist, which also records which track is current and what the player
 * is doing with it. The status line joins up to two labels: the player's label for the current
 * track and the cache provider's label for the track's uri. Both setters swap their source and
 * then redraw every row; with no playlist the list has no rows.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrozo.news.dubapps.AudioItem;
import com.alrozo.news.dubapps.AudioService;
import com.alrozo.news.dubapps.CacheItem;
import com.alrozo.news.dubapps.Playlist;

import java.util.LinkedHashSet;

/**
 * One row per track: its title, and below it what the player and the download cache are doing
 * with it. A tap goes to the click listener; a long press builds the track's context menu through
 * the menu listener, and the chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ClickListener {
        void onTrackClick(int position);
    }

    public interface MenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * May be null; getItemCount then reports no rows, so no row gets bound.
     */
    public Playlist playlist;
    private final Context context;
    private final ClickListener clickListener;
    private final MenuListener menuListener;
    /**
     * Optional: while it is null, rows show only the player's status.
     */
    private AudioCacheProvider cacheSource;

    public PlaylistAdapter(Context context, ClickListener clickListener, MenuListener menuListener, Playlist playlist, AudioCacheProvider cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(AudioCacheProvider cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item == null ? "" : item.title);
        // An ordered set keeps the player label first, and a cache label identical to it appears
        // only once.
        LinkedHashSet<String> status = new LinkedHashSet<>();
        // Only the current track gets a player label, and only in the preparing, playing or paused
        // state; any other state adds nothing.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.State.Preparing) {
                status.add(context.getString(R.string.status_playback_preparing));
            } else if (playlist.state == AudioService.State.Playing) {
                status.add(CacheItem.Status.PLAYING.getLabel(context));
            } else if (playlist.state == AudioService.State.Paused) {
                status.add(CacheItem.Status.PAUSED.getLabel(context));
            }
        }
        if (cacheSource != null && item != null) {
            status.add(cacheSource.getState(item.uri).getLabel(context));
        }
        // Statuses with an empty label are dropped so they add no stray separator; when nothing is
        // left the line is hidden.
        status.remove("");
        row.status.setText(TextUtils.join(" · ", status));
        row.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens rather than captured at bind time, so
                // it stays right after rows move without a rebind.
                clickListener.onTrackClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the position when the menu is built, for the same reason as the click
                // handler.
                menuListener.onCreateTrackContextMenu(menu, row.getAdapterPosition());
            }
        });
    }

    /**
     * Looks up the two text views once, when the row is created, so binding does no view lookups.
     */
    public static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            status = (TextView) view.findViewById(R.id.track_status);
        }
    }
}
