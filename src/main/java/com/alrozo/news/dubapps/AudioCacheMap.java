package com.alrozo.news.dubapps;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.AudioCacheProvider;

/**
 * The cache of one cache file: for each track URL its status, saved position, downloaded flag and
 * file name. It is shared between the main thread and the saving and loading services' threads,
 * so every access holds its lock.
 */
public class AudioCacheMap {
    /** The file format's first word. */
    private static final int MAGIC = 0x41434d31;

    public interface ResultListener {
        void onResult(String fileUrl, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    ResultListener resultListener;
    AudioCacheProvider.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /** Copies the other map's entries in; they replace entries of the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.Status.NONE : item.state;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.progress;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The path of a track's file, found by its URL, or of a file named directly; "" when there is
     * neither.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : getDirectory() + "/" + name;
    }

    /** Notifies the status listener, which marks the cache as changed. */
    public void setState(String key, CacheItem.Status state) {
        synchronized (this) {
            item(key).state = state;
        }
        notifyStatus(key, state);
    }

    /** A position alone does not mark the cache as changed. */
    public synchronized void setProgress(String key, int value) {
        item(key).progress = value;
    }

    public void setProgressAndState(String key, int value, CacheItem.Status state) {
        synchronized (this) {
            item(key).progress = value;
            item(key).state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String name) {
        item(key).fileName = name;
    }

    private void notifyStatus(String key, CacheItem.Status state) {
        AudioCacheProvider.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Where downloaded tracks are kept: the app's folder on external storage. */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.alrozo.news.dubapps/files/audio";
    }

    /** A name for a URL's file: a hash of the URL, then the URL's own file name, made safe. */
    public String makeFileName(String url) {
        String last = Uri.parse(url).getLastPathSegment();
        String safe = last == null ? "" : "_" + last.replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x", url.hashCode()) + safe;
    }

    /** Writes the map in the cache file format. */
    public void writeTo(DataOutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        out.writeInt(MAGIC);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName == null ? "" : item.fileName);
        }
    }

    /** Reads a map written by writeTo; IOException for anything else. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("Not a cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            try {
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            String fileName = in.readUTF();
            item.fileName = fileName.length() == 0 ? null : fileName;
            map.items.put(key, item);
        }
        return map;
    }
}
