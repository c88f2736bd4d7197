/*
 * Keeps the download state of audio items for one selected cache file in memory, and hands the
 * actual downloading, loading, saving and per-file updating to other services by starting them
 * with intents. Four inner receivers take those services' local broadcasts, update the current
 * map, pendingUrls and the activeDownloads counter, and re-broadcast the outcome under this
 * service's own action names. A static registry maps each cache file name to its map, so a map can
 * be found again by name across loads, saves and merges. loadingFileName and savingFileName stop
 * the same file being loaded or saved twice at once. lastChangeTime against lastSavedTime decides
 * whether a save is needed. onCreate must run before anything that broadcasts, because it sets
 * broadcastManager and registers the receivers.
 */
package com.alrozo.news.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheProvider;
import unnamed.DeleteFileTask;
import unnamed.ServiceBinder;
import unnamed.StorageHelper;

public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * A static registry from cache file name to map, so entries stay for as long as the class is
     * loaded, not just one service instance. It is created lazily by registerCache and read by
     * findCache, and the merge-load path removes the entry of a file it has absorbed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When non-null, this listener is told about each status change after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private AudioCacheProvider.StatusListener externalListener;
    /**
     * The name of the cache file that the map in cache belongs to, where empty means none selected
     * yet. selectFile treats empty as the first selection, and download and cancel intents carry
     * this name so the receivers can tell events for the current file from others.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits for the running save to end. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR and then clears it, and loadFile also clears it once that file's
     * load has started.
     */
    private String pendingFileName = "";
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through this
     * process-local manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The map for currentFileName, swapped by switchCurrentFile and by a merge-load. It is set to
     * null in onDestroy, which is why the public getters fall back to NONE, -1, empty or false.
     */
    AudioCacheMap cache;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose download was started here or reported as DOWNLOADING and has not yet finished. It
     * is kept null instead of empty: every removal resets it to null once it becomes empty, so
     * readers check for null first.
     */
    private Set<String> pendingUrls;
    /**
     * This is incremented by startDownload() when it starts a download. The receivers decrement it
     * only for URLs that were pending or that belong to the current cache file. It is clamped at
     * 0, and reaching 0 saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set to the current time on every status change and on every accepted load. isChanged
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Copied from savingStartTime only when a save reports SAVED, so a cancelled or failed save
     * leaves the cache counted as changed.
     */
    private long lastSavedTime;
    private long savingStartTime;
    /**
     * The one file being loaded, or empty. loadFile ignores a second request for the same name
     * until a loader result clears it.
     */
    private String loadingFileName;
    /**
     * The one file being saved, or empty. A new save for a different name overwrites it, after
     * which a result for the earlier name no longer matches and is ignored by the saver receiver.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * With a live instance this saves directly, and saveCurrent itself checks isChanged. Without
     * one it starts the service with SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand applies the
     * same check and falls back to currentFileName because no FILENAME is given. A null context
     * does nothing.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (context == null) {
            return;
        }
        if (service != null) {
            service.saveCurrent();
        } else {
            Intent intent = new Intent("com.alrozo.news.dubapps.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.alrozo.news.dubapps.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, which
     * is needed because ConcurrentHashMap rejects null values and it also lets callers unregister
     * a name.
     */
    public static void registerCache(String url, AudioCacheMap audioCacheMap) {
        if (url == null || url.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (audioCacheMap != null) {
                cacheMaps.put(url, audioCacheMap);
            } else {
                cacheMaps.remove(url);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String url) {
        if (url != null && url.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(url);
        }
        return null;
    }

    /**
     * Does nothing unless something changed after the last completed save started. With an empty
     * currentFileName, startSaving returns without saving.
     */
    private void saveCurrent() {
        if (isChanged()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Writes the flag "notfound_" plus the file name into the private preferences file
     * "AudioCacheService". loadAndMerge reads the same key to skip the file, and apply writes it
     * asynchronously.
     */
    private static void markNotFound(Context context, String url) {
        if (url != null && url.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", 0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + url, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, so a findCache lookup by the
     * name in the intent returns this map. A repeat request for the file already being saved is
     * dropped. The start time recorded here becomes lastSavedTime on SAVED, and
     * startForegroundService is needed for the saver on newer platforms.
     */
    private void startSaving(String url, AudioCacheMap audioCacheMap) {
        if (url == null || url.length() <= 0 || audioCacheMap == null) {
            return;
        }
        if (url.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(url, audioCacheMap);
        intent.putExtra("com.alrozo.news.dubapps.extra.FILENAME", url);
        savingFileName = url;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map for the name, a fresh map is created and registered and a load is
     * started; the load result later calls this again with shouldWriteToFile true. With a
     * registered map, its listeners are re-pointed here, and the outgoing map is merged into it
     * only when asked and the two are distinct objects.
     */
    private void switchCurrentFile(final String fileName, final boolean shouldWriteToFile) {
        AudioCacheMap currentCache = findCache(fileName);
        if (currentCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            currentCache.resultListener = cacheListener;
            currentCache.statusListener = cacheStatusListener;
            if (shouldWriteToFile && cache != null && currentCache != cache) {
                currentCache.mergeFrom(cache);
            }
            cache = currentCache;
        }
        currentFileName = fileName;
    }

    /**
     * Strictly greater, so equal times count as saved; both start at 0, so a new instance reports
     * no change until the first status change or load.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and then reused, so text and progress set by one caller stay on the builder for
     * the next one; startDownload resets the text to empty. The channel id must match the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder normalBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.loading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
            notificationBuilder = normalBuilder;
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map currently in cache under the given name. selectFile calls this before
     * switching, while cache still holds the outgoing file's map.
     */
    private void requestSave(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * ArraySet holds each URL once, so reporting the same URL twice leaves a single entry.
     */
    private void addPending(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * A generic error with an empty FILE and no message, used when the failing side gave no
     * detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrozo.news.dubapps.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key or file name together with a readable message, for failures that have one.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alrozo.news.dubapps.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also used for downloads recorded through AudioCacheUpdater, so listeners get DOWNLOADED for
     * the current file and for other files alike.
     */
    final void broadcastDownloaded(String fromUrl, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", fromUrl);
        intent.putExtra("com.alrozo.news.dubapps.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been removed from disk and from the map, with the original URL
     * and the deleted path.
     */
    final void broadcastDeleted(String fromUrl, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", fromUrl);
        intent.putExtra("com.alrozo.news.dubapps.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners get the same CANCELLED action for
     * either kind of job.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty name, or the name already loading, is ignored. The loader runs as a normal
     * started service, and clearing pendingFileName here stops the saver receiver from loading the
     * same file a second time.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Returns the state of the item with the specified key, or NONE if there is no cache.
     * @param key the key whose associated value is to be returned
     */
    @Override
    public final CacheItem.Status getState(String key) {
        if (cache != null) {
            return cache.getState(key);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Returns the item with the specified key, or an empty item if there is no cache.
     * @param key the key whose associated value is to be returned
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns whether a mapping for the key in this hash map exists.
     * @param key the key whose associated value is to be returned
     */
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Returns the progress of the item with the specified key, or -1 if there is no cache.
     * @param key the key whose associate value is to be returned
     */
    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }

    /**
     * Returns whether an item has been downloaded.
     * @param key the key whose associate value is to be returned
     */
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns the item file path for an item with the specified key, or empty string "" if there is no cache.
     * @param key the key whose associate value is to be returned
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Null-safe on both the set and the key. A URL counts as pending from startDownload or a
     * DOWNLOADING event until a finish, cancel or error removes it.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * These setters write through to the current map and are silently dropped when cache is null,
     * for example after onDestroy.
     */
    public final void setState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setProgress(String key, int percent) {
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    public final void setProgressAndState(String key, int percent, CacheItem.Status state) {
        if (cache != null) {
            cache.setProgressAndState(key, percent, state);
        }
    }

    public final void setDownloaded(String key, boolean shouldWriteToFile) {
        if (cache != null) {
            cache.setDownloaded(key, shouldWriteToFile);
        }
    }

    /**
     * fileName must not be null, because length() is called on it before any check. Example: the
     * current file is "a" and "b" is selected, so the map is re-registered under "a", a save of
     * "a" starts, and then "b" is switched in without a merge. On the first selection, with
     * currentFileName empty, items gathered before any file was chosen are merged into an already
     * registered map for the new file.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCurrentFile(fileName, true);
                return;
            }
            registerCache(currentFileName, cache);
            requestSave(currentFileName);
        }
        switchCurrentFile(fileName, false);
    }

    /**
     * Loads the specified cache file and merges it into the current cache, deleting the file afterwards.
     * Files that have been marked as not found are skipped.
     * @param fileName the name of the cache file to be loaded (note: without path)
     */
    public final void loadAndMerge(String fileName) {
        // fileName must not be null. The load runs with MERGE_AND_DELETE, and its result is
        // handled by the merge branch of AudioCacheLoaderReceiver.
        if (fileName.length() <= 0) {
            return;
        }
        /// skip files that have been marked as not found
        boolean isMarked = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", 0);
            if (sp != null) {
                isMarked = sp.getBoolean("notfound_" + fileName, false);
            }
        }
        // The current file is skipped because it would be merged into itself.
        if (!isMarked && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
            intent.putExtra("com.alrozo.news.dubapps.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Starts downloading a file from the specified url or put it in the queue.
     * @param fromUrl the url of the file
     * @param autoplay whether to start playing immediately after the download completes
     * @return true if the file has already been downloaded or is currently being downloaded or has been put in the download queue successfully
     */
    public final boolean download(String fromUrl, boolean autoplay) {
        return startDownload(fromUrl, false, autoplay, null);
    }

    /**
     * Starts downloading a file from the specified url or put it in the queue.
     * @param fromUrl the url of the file
     * @param autoplay whether to start playing immediately after the download completes
     * @param autoplayIntent the intent to start an autoplay with after the download completes
     * @return true if the file has already been downloaded or is currently being downloaded or has been put in the download queue successfully
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending returns true without a second intent, so activeDownloads
        // is not raised twice for one download.
        if (isPending(fromUrl)) {
            return true;
        }
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            boolean isCached = false;
            // With overwrite set, the cached-file shortcut is skipped and a new download always
            // starts when storage is available.
            if (!overwrite && cache.isDownloaded(fromUrl)) {
                isCached = true;
            }
            if (isCached) {
                String toFilePath = cache.getFilePath(fromUrl);
                File dstFile = new File(toFilePath);
                // The map may record a download whose file is gone from disk. In that case this
                // block is skipped and the URL is downloaded again.
                if (dstFile.exists()) {
                    cache.setState(fromUrl, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.alrozo.news.dubapps.extra.TO_PATH", toFilePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When storage is unavailable the method returns false and leaves the item's state
            // unchanged.
            if (StorageHelper.isStorageAvailable()) {
                String fileName;
                cache.setState(fromUrl, CacheItem.Status.QUEUED);
                File dirs = new File(cache.getDirectory());
                // Creates the cache directory when it is missing, so the downloader has a place to
                // write; the result is not checked.
                dirs.mkdirs();
                fileName = cache.makeFileName(fromUrl);
                cache.setFileName(fromUrl, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", fromUrl);
                intent.putExtra("com.alrozo.news.dubapps.extra.TO_PATH", cache.getFilePath(fromUrl));
                intent.putExtra("com.alrozo.news.dubapps.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFileName when results come back, and
                // results for another file are routed to AudioCacheUpdater.
                intent.putExtra("com.alrozo.news.dubapps.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.alrozo.news.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.alrozo.news.dubapps.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alrozo.news.dubapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that is started enters the foreground and counts as active;
                // the receivers count it down when it ends.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Raising the counter before entering the foreground pairs each started download
                // with exactly one later countdown in a receiver. Repeated startForeground calls
                // reuse the one notification id, so only a single notification is shown.
                activeDownloads++;
                startForeground(R.id.notification_audio_cache, notification);
                startService(intent);
                addPending(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels downloading of the specified url or removes it from the queue.
     * @param url the url of the file
     */
    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items get a cancel request. Its outcome arrives later as a
        // CANCELLED broadcast from the downloader, and other states are left alone.
        if (cache == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.Status itemState = cache.getState(url);
        if (itemState == CacheItem.Status.QUEUED || itemState == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.alrozo.news.dubapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", url);
            intent.putExtra("com.alrozo.news.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.alrozo.news.dubapps.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Deletes the specified file from the cache.
     * @param fileUrl the url or identifier of the file to be deleted
     */
    public final boolean deleteFile(String fileUrl) {
        // Returns false without a map, without a URL, without storage, or when the item is not
        // recorded as downloaded. Otherwise it returns true, even when no path is recorded.
        if (cache == null || fileUrl == null || fileUrl.length() <= 0 || !StorageHelper.isStorageAvailable()) {
            return false;
        }
        if (cache.isDownloaded(fileUrl)) {
            final String filePath = cache.getFilePath(fileUrl);
            if (filePath != null && filePath.length() > 0) {
                final File dstFile = new File(filePath);
                if (dstFile.exists()) {
                    // The delete runs in the background. Only its callback updates the map and
                    // sends DELETED, or an error message when it fails.
                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                cache.setDownloaded(fileUrl, false);
                                cache.setState(fileUrl, CacheItem.Status.READY);
                                broadcastDeleted(fileUrl, filePath);
                            } else {
                                broadcastErrorMessage(fileUrl, getString(R.string.x_is_being_saved, filePath));
                            }
                        }
                    });
                    deleteFileTask.execute(filePath);
                } else {
                    // The file is already gone, so the map is updated at once, but no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fileUrl, false);
                    cache.setState(fileUrl, CacheItem.Status.READY);
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * The maps report a deletion result here, and it is turned into a DELETED broadcast or an
     * error message for the key.
     */
    private AudioCacheMap.ResultListener cacheListener = new AudioCacheMap.ResultListener() {
        @Override
        public final void onResult(String fileUrl, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileUrl, filePath);
            } else {
                broadcastErrorMessage(fileUrl, getString(R.string.x_is_being_saved, filePath));
            }
        }
    };
    /**
     * Every status change stamps lastChangeTime, making isChanged true until a save that starts
     * after it completes. The status is broadcast as the enum's name string and then forwarded to
     * externalListener.
     */
    private AudioCacheProvider.StatusListener cacheStatusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.alrozo.news.dubapps.extra.STATUS", state.name());
            intent.putExtra("com.alrozo.news.dubapps.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * A map exists from construction on, so getters work before onCreate; its status listener is
     * attached only in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(cacheListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Accepts an event for a URL when its cache file name equals currentFileName or when the
     * current map already contains the URL. Only the DOWNLOADED branch also acts on events outside
     * that rule, by passing them to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.alrozo.news.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.alrozo.news.dubapps.extra.TO_PATH");
                        cache.setState(fromUrl, CacheItem.Status.DOWNLOADING);
                        // This marks the URL pending without raising activeDownloads, so a
                        // download started elsewhere is also skipped by startDownload while it
                        // runs.
                        addPending(fromUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.alrozo.news.dubapps.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.alrozo.news.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.alrozo.news.dubapps.extra.TO_PATH");
                        // The item is recorded as downloaded before its state changes, so status
                        // listeners see a consistent item.
                        cache.setDownloaded(fromUrl, true);
                        cache.setState(fromUrl, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so a failed autoplay does not stop
                        // the bookkeeping below.
                        if (intent.getBooleanExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before the URL leaves pendingUrls, because isPending
                        // would be false afterwards.
                        boolean shouldDecrement = isCurrentFile || isPending(fromUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        if (shouldDecrement) {
                            activeDownloads--;
                            // When the last counted download ends, the cache is saved if it
                            // changed and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the branch above handled the URL because the current map
                    // contains it. The downloaded item is then recorded in its own cache file
                    // through AudioCacheUpdater, which gets all original extras, so AUTOPLAY and
                    // AUTOPLAY_INTENT come with it.
                    if (!isCurrentFile) {
                        String toFilePath = intent.getStringExtra("com.alrozo.news.dubapps.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toFilePath != null && toFilePath.length() > 0) {
                            Intent serviceIntent = new Intent("com.alrozo.news.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.alrozo.news.dubapps.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.alrozo.news.dubapps.extra.KEY", fromUrl);
                            serviceIntent.putExtra("com.alrozo.news.dubapps.extra.PATH", toFilePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.alrozo.news.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        long progressBytes = intent.getLongExtra("com.alrozo.news.dubapps.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.alrozo.news.dubapps.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.alrozo.news.dubapps.extra.TO_PATH");
                        // The notification shows only the last path segment. Example:
                        // "/x/y/abc.mp3" becomes "abc.mp3", and a backslash is tried only when no
                        // slash is found.
                        String text = "";
                        if (toPath != null) {
                            text = toPath;
                            int slashPos = text.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = text.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                text = text.substring(slashPos + 1);
                            }
                        }
                        // Notifying with the foreground id replaces the notification shown by
                        // startDownload instead of adding a second one.
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.notification_audio_cache, notification);
                    }
                }
            }
            if ("com.alrozo.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        cache.setState(fromUrl, CacheItem.Status.CANCELLED);
                        // Here the URL leaves pendingUrls only when it is counted down; a cancel
                        // for an item that is neither current nor pending changes only its state.
                        boolean shouldDecrement = isCurrentFile || isPending(fromUrl);
                        if (shouldDecrement) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.alrozo.news.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        cache.setState(fromUrl, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE");
                        // With no message the generic error is sent, and it does not name the URL.
                        if (error == null || error.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(fromUrl, error);
                        }
                        boolean shouldDecrement = isCurrentFile || isPending(fromUrl);
                        if (shouldDecrement) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any name other than savingFileName. Each outcome clears savingFileName,
     * so that file can be saved again, and then starts the deferred pendingFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrozo.news.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is when the save started. Example: the save starts at 1000 ms,
                    // a status change happens at 1100 ms and SAVED arrives at 1200 ms.
                    // lastChangeTime 1100 is then above lastSavedTime 1000, so isChanged() still
                    // reports that change.
                    lastSavedTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.alrozo.news.dubapps.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.alrozo.news.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.alrozo.news.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of normal loads and of merge loads. The MERGE_AND_DELETE extra on the
     * broadcast tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.alrozo.news.dubapps.extra.MERGE_AND_DELETE", false)) {
                        boolean isChanged = false;
                        // A merge load acts only on a file other than the current one. It takes
                        // that file's registered map, merges the current map into it, and from
                        // then on uses it as the map of currentFileName.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newCache = findCache(fileName);
                            if (newCache != null) {
                                newCache.resultListener = cacheListener;
                                newCache.statusListener = cacheStatusListener;
                                if (newCache != cache) {
                                    if (cache != null) {
                                        newCache.mergeFrom(cache);
                                    }
                                }
                                cache = newCache;
                                // The absorbed map is re-registered under the current name; its
                                // old entry under fileName is removed below, so later lookups of
                                // the absorbed name return null.
                                registerCache(currentFileName, cache);
                                // delete the file which is no longer going to be used
                                File discardedFile = getFileStreamPath(fileName);
                                final String filePath = discardedFile.getAbsolutePath();
                                if (discardedFile.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onFinished(boolean success) {

                                        }
                                    }).execute(filePath);
                                }
                                // Marking the file lets loadAndMerge skip it from now on, even if
                                // the background delete fails.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                isChanged = true;
                            }
                        }
                        // When no map was registered for the file, nothing changed, so no
                        // timestamp is stamped and no LOADED broadcast is sent.
                        if (isChanged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is accepted only while its file is still current. The
                        // second switchCurrentFile call picks up the registered map and re-points
                        // its listeners.
                        if (fileName.equals(currentFileName)) {
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // A missing file in a merge is marked so it is not tried again; for a normal load it
            // is reported as an error only when it is the file being loaded.
            if ("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (intent.getBooleanExtra("com.alrozo.news.dubapps.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors from merge loads are dropped without marking the file, so a later
            // loadAndMerge tries it again.
            if ("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if (!intent.getBooleanExtra("com.alrozo.news.dubapps.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads whose item was recorded in another cache file by
     * AudioCacheUpdater. Only keys that are still pending change pendingUrls or the
     * activeDownloads counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alrozo.news.dubapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toFilePath = intent.getStringExtra("com.alrozo.news.dubapps.extra.PATH");
                    if (intent.getBooleanExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED in the downloader receiver removes the URL from pendingUrls. So
                    // when it has already counted the download down, this SAVED finds the key not
                    // pending and only re-broadcasts.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, toFilePath);
                    } else {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toFilePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alrozo.news.dubapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alrozo.news.dubapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The low-importance channel has no lights,
        // vibration, badge or lock-screen content, and its id matches getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.channel_audio_cache), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        /// the cache field was initialized when the service was constructed
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = cacheStatusListener;
        /// register broadcast receiver to monitor events from FileDownloader service
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrozo.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // If an IntentFilter does not specify any actions, it will NOT match any intents
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        /// register broadcast receiver to monitor events from AudioCacheSaver service
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrozo.news.dubapps.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // If an IntentFilter does not specify any actions, it will NOT match any intents
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the guard so no stale name can block the first save.
                savingFileName = "";
            }
        }
        /// register broadcast receiver to monitor events from AudioCacheLoader service
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // If an IntentFilter does not specify any actions, it will NOT match any intents
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets the guard so no stale name can block the first load.
                loadingFileName = "";
            }
        }
        /// register broadcast receiver to monitor events from AudioCacheUpdater service
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // If an IntentFilter does not specify any actions, it will NOT match any intents
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, because equals is called on the action.
        // START and SET_ITEM only make sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.alrozo.news.dubapps.AudioCache.action.START")) {
        } else if (action.equals("com.alrozo.news.dubapps.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
            // A missing FILENAME falls back to the current file; if both are empty, startSaving or
            // loadFile returns without doing anything.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.alrozo.news.dubapps.extra.ONLY_IF_CHANGED", false);
            // When requested, save only if the cache has changed since it was last saved.
            if (!onlyIfChanged || isChanged()) {
                requestSave(fileName);
            }
        } else if (action.equals("com.alrozo.news.dubapps.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.alrozo.news.dubapps.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alrozo.news.dubapps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT");
            startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.alrozo.news.dubapps.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
            deleteFile(fileUrl);
        }
        // The service is not recreated to redeliver these commands after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can change state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCurrent registers the current map under currentFileName in the static registry
        // before cache is cleared, so the map can still be found by that name after this instance
        // is gone.
        saveCurrent();
        if (cache != null) {
            // The registry outlives the service, and these listeners reference this instance, so
            // detaching them stops maps from calling back into a destroyed service.
            cache.statusListener = null;
            cache.resultListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // No handling of its own, so receivers and cache state stay as they are until onDestroy.
        super.onTaskRemoved(rootIntent);
    }
}
