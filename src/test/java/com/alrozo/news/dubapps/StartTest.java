package com.alrozo.news.dubapps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, Up back to it, and the PDF part. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String open(int button) {
        main.findViewById(button).performClick();
        // Reads the next started activity, which removes it from the queue, so successive calls
        // check each click in turn.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachEntryOfTheLauncherStartsItsPart() {
        assertEquals(Audio472890.class.getName(), open(R.id.open_audio));
        assertEquals(Podcast31472.class.getName(), open(R.id.open_podcast));
        assertEquals(YouTubeActivity.class.getName(), open(R.id.open_youtube));
    }

    @Test
    public void upFromAPartReturnsToTheLauncher() {
        Audio472890 audio = Robolectric.buildActivity(Audio472890.class).setup().get();
        audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(audio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(audio.isFinishing());
    }

    private void install(String packageName, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // A null type gives a filter that matches on the scheme alone, as used for the market
        // link.
        if (type != null) {
            filter.addDataType(type);
        }
        // The activity must exist before a filter can be attached to it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void thePdfOpensInAViewerThroughTheFileProvider() throws Exception {
        install("com.example.viewer", "content", "application/pdf");
        main.findViewById(R.id.open_pdf).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.alrozo.news.dubapps/files/dubapps_guide.pdf", view.getData().toString());
        // Masks the flags to show that the read grant is set, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reads the first five bytes through the content resolver, which proves the provider
        // serves the real file; "%PDF-" is the PDF header.
        try (InputStream in = host.app.getContentResolver().openInputStream(view.getData())) {
            byte[] head = new byte[5];
            assertEquals(5, in.read(head));
            assertEquals("%PDF-", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void withoutAViewerThePdfOffersTheStore() throws Exception {
        // Only a market handler exists, so no activity can view the PDF.
        install("com.example.store", "market", null);
        // Makes startActivity throw for intents that resolve to no activity, so the PDF click
        // takes its no-viewer path and shows the dialog.
        shadowOf(host.app).checkActivities(true);
        main.findViewById(R.id.open_pdf).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.download_adobe_reader_text), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the store's details link for the reader app.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("market://details?id=com.adobe.reader", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
