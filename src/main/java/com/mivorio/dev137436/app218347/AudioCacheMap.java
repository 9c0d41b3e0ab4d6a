/*
 * Holds per-URI download records in an access-ordered LinkedHashMap guarded by the map's own
 * monitor, so reads such as getItem, isReady and getPath also count as use. Setters create a
 * record on first touch through item, while getters never add one. Records are stored as one JSON
 * object keyed by URI through save and load, and other maps can be folded in with mergeFrom. State
 * changes are reported to statusListener and evictions to deleteListener.
 */
package com.mivorio.dev137436.app218347;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, keyed by remote URI, least recently used first. When the map grows past its
 * capacity the oldest record is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, any record put into it is evicted at once, so it serves only the path
     * helpers, which read no records.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String file, boolean success);
    }

    public DeleteListener deleteListener;
    public CacheBinding.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries from least to most recently accessed, so a get
        // moves a key to the end just as a put does.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2 and keys A and B present, putting C makes the size 3,
                // so A, the least recently used, is removed and its file handled below.
                if (size() <= capacity) {
                    return false;
                }
                String path = getPath(eldest.getKey());
                // The file is deleted only when a listener is set, because the delete call is made
                // as the listener's argument; the record is dropped either way.
                if (path.length() > 0 && new File(path).exists() && deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, new File(path).delete());
                }
                return true;
            }
        };
    }

    /**
     * Callers must hold the monitor; the put here can trigger an eviction.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * An absent key yields a fresh, detached CacheItem, so changes made to it are not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Returns without notifying when the state is unchanged, so listeners see each transition
     * once; the listener is called after the lock is released.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSize(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).cached = pinned;
    }

    /**
     * True for any record, whatever its state, while isReady also needs the pinned flag.
     */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the download of the key finished and its file is kept.
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Only a bare name is stored, so the path follows the current cache directory; a missing
        // record or name gives an empty string.
        return item != null && item.fileName != null ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    public synchronized void setPath(String key, String path) {
        // Keeps only the last path segment; for example, /x/cache/abc_song.mp3 is stored as
        // abc_song.mp3.
        item(key).fileName = new File(path).getName();
    }

    /**
     * The path a download of the key is written to.
     */
    public String getTempPath(String key) {
        // The name is the key's hashCode in hex, an underscore, then the URI's last path segment,
        // so a key ending in /ep1.mp3 gives a name like 1a2b3c_ep1.mp3. Negative hash codes print
        // as eight unsigned hex digits, and the result depends only on the key and the directory.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + Uri.parse(key).getLastPathSegment()).getPath();
    }

    public String getKey(String uri) {
        return uri;
    }

    public String getCacheDirectory() {
        // Uses the context set by ConnectivityUtils.init; before that, or without external cache
        // storage, the directory is an empty string.
        File dir = ConnectivityUtils.context != null ? ConnectivityUtils.context.getExternalCacheDir() : null;
        return dir != null ? dir.getPath() : "";
    }

    /**
     * Takes in the records of the other map; they replace records under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Both monitors are held so that neither map changes during the copy. The values are the
        // same CacheItem objects, now shared by both maps, and each put may evict under this map's
        // capacity.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    public synchronized void save(File file) throws IOException, JSONException {
        // org.json's put removes a key whose value is null, so a record without fileName omits
        // that field, and load reads it back as null through optString.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("state", item.state.name());
            record.put("cached", item.cached);
            record.put("fileName", item.fileName);
            record.put("size", item.size);
            json.put(entry.getKey(), record);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public synchronized void load(File file) throws IOException, JSONException {
        // The whole file is read into one array sized from its length before any parsing.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            // Loaded records merge into existing ones through item, so keys not in the file stay,
            // and the total may cause evictions past capacity.
            CacheItem item = item(key);
            // valueOf throws on an unknown state name, and getBoolean or getInt throw on a missing
            // field, failing the load after earlier keys were already applied.
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.cached = record.getBoolean("cached");
            item.fileName = record.optString("fileName", null);
            item.size = record.getInt("size");
        }
    }
}
