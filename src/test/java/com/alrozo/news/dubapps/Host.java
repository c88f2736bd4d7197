package com.alrozo.news.dubapps;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, doing what a device does: it runs the
 * services the app starts and binds, one instance each; mounts external storage; and tells the
 * media shadows what each source holds. Each test is a new process: nothing is left on the local
 * bus or in the app's static state from the one before. It also starts the stub server.
 */
final class Host {
    /** How long every source plays. */
    static final int TRACK_MILLIS = 600000;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() throws Exception {
        java.lang.reflect.Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        java.lang.reflect.Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
        for (String file : new String[]{"audio_cache.dat", "Audio472890_cache.dat", "Podcast31472_cache.dat"}) {
            AudioCacheService.registerCache(file, null);
        }
        Audio472890_PlaylistManager.setCurrentPlaylist(null);
        Podcast31472_PlaylistManager.setCurrentPlaylist(null);
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file descriptor source is known by its offset: each asset has its own place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        String[][] tags = {{"track_1.mp3", "Morning beat"}, {"track_2.mp3", "Bass walk"}, {"track_3.mp3", "Night echo"}};
        for (String[] tag : tags) {
            try (AssetFileDescriptor file = app.getAssets().openFd("Audio472890/" + tag[0])) {
                DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag[1]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dub Apps");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dub Apps tunes");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            }
        }
        for (int episode = 1; episode <= 3; episode++) {
            String url = "http://127.0.0.1:18765/podcast/ep" + episode + ".mp3";
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dub Apps");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dub Apps podcast");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        bind("com.alrozo.news.dubapps.audio.action.START", AudioService.class);
        bind("com.alrozo.news.dubapps.audio.action.PLAY", AudioService.class);
        bind("com.alrozo.news.dubapps.AudioCache.action.START", AudioCacheService.class);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (S) controller.get();
    }

    private void bind(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Hands the intents the app has started services with to the services, and runs the main thread. */
    void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service(type);
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Podcast screen and waits for the stub feed's episodes and station in its list. */
    Podcast31472 openPodcast() {
        Podcast31472 podcast = Robolectric.buildActivity(Podcast31472.class).setup().get();
        RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler_view);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return podcast;
    }

    /** A row of a list, laid out as on a tall screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A context menu item as the screens add them: the action in the group, the track in the id. */
    static MenuItem contextItem(final int group, int track) {
        return new RoboMenuItem(track) {
            @Override
            public int getGroupId() {
                return group;
            }
        };
    }

    /**
     * The tracks that the player plays once started, skipping to the next until all have played; it
     * is then stopped. In the tracks' own order this list is sorted, and a shuffle keeps that order
     * by chance now and then, so the playlist is reloaded and played again until the list is not
     * sorted, five times at most.
     */
    List<Integer> shuffledPlayOrder(Runnable reload, Runnable play) {
        AudioService player = service(AudioService.class);
        List<Integer> order = new ArrayList<>();
        List<Integer> sorted = order;
        for (int attempt = 0; attempt < 5 && order.equals(sorted); attempt++) {
            reload.run();
            play.run();
            order = new ArrayList<>(Collections.singletonList(player.trackIndex));
            while (order.size() < player.getPlaylist().size()) {
                app.startService(new Intent(player.getSkipAction(), null, app, AudioService.class));
                run();
                order.add(player.trackIndex);
            }
            app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
            run();
            sorted = new ArrayList<>(order);
            Collections.sort(sorted);
        }
        return order;
    }

    /** Records the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
