/*
 * Robolectric tests of YouTubeActivity fed by the stub server's channel feed. setUp builds the
 * activity, then calls Host.runUntil with a condition that the list shows three rows and the
 * channel row has a last_update, so every test starts from a loaded feed. The tests check the row
 * titles, a refresh from the options menu, a load of a just-refreshed channel, and a tap on a row.
 */
package com.alrozo.news.dubapps;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import unnamed.YouTubeContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The YouTube screen, with the stub server's channel feed. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private Host host;
    private YouTubeActivity youtube;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        youtube = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        // Both conditions are needed: rows can appear before last_update is written, and tests
        // below read last_update.
        host.runUntil(() -> list().getAdapter().getItemCount() == 3 && !lastUpdate().isEmpty());
    }

    private RecyclerView list() {
        return (RecyclerView) youtube.findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        return Host.row(list(), position);
    }

    private String lastUpdate() {
        try (Cursor channel = host.app.getContentResolver().query(YouTubeContract.Channels.CONTENT_URI, null, null, null, null)) {
            // An empty string stands for no channel row at all, the same as a channel not yet
            // updated.
            return channel.moveToFirst() ? channel.getString(channel.getColumnIndexOrThrow("last_update")) : "";
        }
    }

    @Test
    public void theListFillsFromTheChannelsFeed() {
        assertEquals("Dub Apps in December", ((TextView) row(0).findViewById(R.id.video_title)).getText().toString());
        assertEquals("Dub Apps in October", ((TextView) row(2).findViewById(R.id.video_title)).getText().toString());
    }

    @Test
    public void refreshDownloadsTheFeedAgain() {
        Menu menu = new RoboMenu(youtube);
        youtube.onCreateOptionsMenu(menu);
        youtube.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        assertEquals(YouTubeService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        // Right after refresh, last_update reads empty until YouTubeService writes it again, which
        // the next step waits for.
        assertEquals("", lastUpdate());
        host.runUntil(() -> !lastUpdate().isEmpty());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aChannelRefreshedJustNowIsNotDownloadedAgain() {
        // setUp has just refreshed the channel, so this load must start no service.
        youtube.loadFeed(false, false);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aTapOpensTheVideo() {
        row(0).performClick();
        Intent video = shadowOf(youtube).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // Row 0, the December video, opens the watch URL for its own video id.
        assertEquals("https://www.youtube.com/watch?v=dubapps0003", video.getDataString());
    }
}
