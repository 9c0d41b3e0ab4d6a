/*
 * Holds an ordered list of AudioItems with a current position and moves that position for next and
 * previous under the repeat and shuffle settings. PlaylistBuilder assembles a list from resource
 * arrays or string arrays, fetching and expanding M3U and PLS links over HTTP, and build() turns
 * the result into a Playlist. PlaylistFile stores a Playlist as JSON in app-private storage and
 * reads it back in two steps. Both helpers expose volatile running, done and cancel state so that
 * another thread can poll or stop the work.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with a current index (-1 for none) and the repeat and shuffle
 * modes that decide where next and previous go. The id is the class name of the owning page.
 */
public class Playlist {
    /**
     * ALL_TRACKS makes next and previous wrap around the ends; ONE_TRACK and OFF behave alike in
     * the movement methods here.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL }

    public enum LoadMode { AUTOMATIC }

    /**
     * One generator shared by all playlists, used only by shuffle in next.
     */
    private static final Random random = new Random();

    /**
     * Two playlists count as the same in isSamePlaylist when these ids are equal and non-null.
     */
    public String id;
    public String name;
    // assets sub-folder of the items: the part of the name before '/'
    public String folder = "";
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // header fields: copied by the managers' builders and kept in the playlist file
    public String author, description, imageUrl, link, album, mode, flags, options, subtitle, extension, defaultType;

    /**
     * Filled only by build() and fromJson; there is no public add or remove.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Not kept in range by the class: setCurrentIndex and fromJson store any value, and getItem
     * turns an out-of-range index into null.
     */
    private int currentIndex = -1;

    // true when a "playlist" entry must be fetched and expanded before the list can be shown
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only the types are tested, up to the length of the shorter array; 'playlist' must match
        // exactly, in lower case.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i]))
                return true;
        }
        return false;
    }

    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Bounds-checked: -1, or any index past the end, gives null instead of an exception.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by AudioItem.isSameItem; the first hit wins, and -1 means none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    /**
     * Exact, case-sensitive uri match; items without a uri are skipped, so a null argument finds
     * nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next item, a random other one when shuffling. Returns false, without moving,
     * at the end of a sequential list that does not repeat all tracks.
     */
    public boolean next(AdvanceMode mode) {
        int size = items.size();
        // Shuffle picks uniformly among all other indices, retrying on a repeat; with one item or
        // none it falls through to the sequential rules, and from index -1 any item may be chosen.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index;
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        // Sequential step: with 3 items, index 1 goes to 2, and -1 goes to 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // At the last item only ALL_TRACKS wraps, so index 2 of 3 goes back to 0; otherwise the
        // index stays and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS && size > 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public void previous() {
        // Steps back one; at index 0 or -1 it wraps to the last item under ALL_TRACKS, else it
        // stays at or moves to 0. Shuffle is not consulted, and an empty list keeps the index
        // unchanged.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = items.size() - 1;
        else if (!items.isEmpty())
            currentIndex = 0;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids, not content: two lists built for the same owner class match even with
        // different items, and a null id never matches.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Identity only, unlike isSamePlaylist.
        return this == other;
    }

    /**
     * Collects settings and items and copies them into a fresh Playlist in build(); the network
     * form of addTracks runs on a worker thread while cancel may be called from another.
     */
    public static class PlaylistBuilder {
        public String name;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public String author, description, imageUrl, link, album, mode, flags, options, subtitle, extension, defaultType;
        public String folder;
        public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

        /**
         * Matches PLS keys ignoring case: 'File3=stream-a' gives group 1 'File', group 2 '3' and
         * group 3 'stream-a', and 'Title3=Live' fills the title of the same entry.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel, isPending and isRunning are called from threads other than the
         * one running addTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        /**
         * Not volatile, so build() reads it reliably only on the thread that ran addTracks.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        // the managers' form: the id (the owner's class name) and the name of the list to expand
        public PlaylistBuilder(String id, String name) {
            ownerClassName = id;
            this.name = name;
        }

        // item i is made of entry i of each array; a shorter array leaves its field empty
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // Type names map to TrackType by upper-casing, so 'stream' gives STREAM and a
                // missing type is treated as 'file'; a name with no matching constant throws
                // IllegalArgumentException.
                String type = i < types.length ? types[i] : "file";
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US))));
            }
            return this;
        }

        /**
         * Item i is made of entry i of each array, as in the other addTracks; a "playlist" entry is
         * fetched instead, and the entries of its .m3u or .pls are added as streams. A failed fetch
         * makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set for the whole loop so that isRunning reports true meanwhile; the finally block
            // clears it and sets done even when an exception escapes.
            running = true;
            try {
                // The cancel flag is checked before each entry, so a cancelled builder keeps the
                // items added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : null;
                    String about = i < descriptions.length ? descriptions[i] : null;
                    String type = i < types.length ? types[i] : "file";
                    if ("playlist".equals(type))
                        addEntries(fetch(files[i]), title, about);
                    else
                        items.add(new AudioItem(files[i], title, about,
                                AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US))));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        // called from another thread; addTracks stops at the next entry or read
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means addTracks with string arrays has not started; it turns false at the
            // start and stays false.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        private String fetch(String url) throws IOException {
            // An error reply makes getInputStream throw IOException, which marks the builder
            // failed.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // Stops early once cancelled and returns the text read so far, which addEntries
                // still parses.
                for (int n; !cancelled && (n = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, n);
                return text.toString();
            } finally {
                connection.disconnect();
            }
        }

        // an entry without a title of its own takes the title of the playlist entry
        private void addEntries(String text, String title, String about) {
            // A '[playlist]' header anywhere, in any case, selects PLS parsing; otherwise the text
            // is read as M3U, one entry per line.
            boolean pls = text.toLowerCase(Locale.US).contains("[playlist]");
            TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            String entryTitle = null;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (pls) {
                    Matcher matcher = PLS_ENTRY.matcher(line);
                    if (!matcher.matches())
                        continue;
                    Integer number = Integer.valueOf(matcher.group(2));
                    // Entries are keyed by number, so a File line and a Title line with the same
                    // number combine whatever their order.
                    if (!plsEntries.containsKey(number))
                        plsEntries.put(number, new String[2]);
                    // Slot 0 holds the File value and slot 1 the Title; a repeated key overwrites
                    // the earlier value.
                    plsEntries.get(number)[matcher.group(1).equalsIgnoreCase("File") ? 0 : 1] = matcher.group(3);
                } else if (line.startsWith("#EXTINF:")) {
                    // '#EXTINF:215,Artist - Song' keeps 'Artist - Song', and it titles only the
                    // next location line.
                    entryTitle = line.substring(line.indexOf(',') + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Any non-blank line not starting with '#' is a stream location, taken as
                    // written.
                    items.add(new AudioItem(line, entryTitle != null ? entryTitle : title, about,
                            AudioItem.TrackType.STREAM));
                    entryTitle = null;
                }
            }
            // The TreeMap yields entries in numeric order, so File2 comes before File10, and
            // numbers without a File line add nothing; in M3U mode this map stays empty.
            for (String[] entry : plsEntries.values()) {
                if (entry[0] != null)
                    items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, about,
                            AudioItem.TrackType.STREAM));
            }
        }

        /**
         * Returns a new Playlist on each call with its own list of the same items, so later
         * addTracks calls do not change it; the current index starts at -1.
         */
        public Playlist build() {
            if (failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            // The folder comes from the name first, 'rock/Evening' giving 'rock'; a folder field
            // set on the builder overrides it.
            if (name != null && name.indexOf('/') != -1)
                playlist.folder = name.substring(0, name.indexOf('/'));
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            if (folder != null)
                playlist.folder = folder;
            playlist.playbackState = playbackState;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.album = album;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.options = options;
            playlist.subtitle = subtitle;
            playlist.extension = extension;
            playlist.defaultType = defaultType;
            return playlist;
        }
    }

    /**
     * A playlist manager's app-private JSON file. Loading has two steps, so that a stale file is not
     * read: load checks the file and takes its time stamp, toPlaylist reads it. cancelMode is set
     * from the main thread and polled while reading.
     */
    public static class PlaylistFile {
        /**
         * CANCEL makes toPlaylist stop at its next buffer read and return null.
         */
        public enum LoadCancelMode { NONE, CANCEL }

        public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        // last modified, ms
        public long timestamp;

        /**
         * Used only by write, so write needs the constructor that takes a playlist.
         */
        private Playlist playlist;
        /**
         * Remembered by load for the later toPlaylist call.
         */
        private String filename;
        private volatile boolean running;
        private volatile boolean done;
        /**
         * Set at the start of each read or write and cleared only when it completes, so any
         * exception leaves it true.
         */
        private boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == LoadCancelMode.CANCEL;
        }

        // the last read or write ended in an exception
        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public void load(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name in the app's private files directory, the same
            // place that openFileInput and openFileOutput use.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile())
                throw new FileNotFoundException(file.getPath());
            this.filename = filename;
            // Only the time is taken here; the contents are read later by toPlaylist.
            timestamp = file.lastModified();
        }

        // null when cancelled while reading
        public Playlist toPlaylist(Context context) throws IOException {
            running = true;
            // Marked failed up front so that an exception from reading or parsing leaves hasFailed
            // true; a cancelled read ends with failed false and a null result.
            failed = true;
            // try-with-resources closes the stream even when parsing throws; toPlaylist must
            // follow a successful load, which sets filename.
            try (InputStream in = context.openFileInput(filename)) {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, n);
                Playlist loaded = isCancelled() ? null : fromJson(text.toString());
                failed = false;
                return loaded;
            } finally {
                running = false;
                done = true;
            }
        }

        public void write(Context context, String filename) throws IOException {
            running = true;
            failed = true;
            try {
                // Serialised before opening the file because openFileOutput empties it at once, so
                // a JSON error leaves the old file intact.
                byte[] data = toJson(playlist).getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                failed = false;
            } finally {
                running = false;
                done = true;
            }
        }

        private static String toJson(Playlist playlist) throws IOException {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // putOpt drops null values, so absent fields become missing keys rather than
                    // JSON null; type is always written.
                    items.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                            .putOpt("description", item.description).put("type", item.type.name())
                            .putOpt("album", item.album).putOpt("artist", item.artist).putOpt("year", item.year));
                }
                return new JSONObject().putOpt("id", playlist.id).putOpt("name", playlist.name)
                        .putOpt("folder", playlist.folder).putOpt("ownerClassName", playlist.ownerClassName)
                        .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackState", playlist.playbackState.name())
                        .put("currentIndex", playlist.currentIndex)
                        .putOpt("author", playlist.author).putOpt("description", playlist.description)
                        .putOpt("imageUrl", playlist.imageUrl).putOpt("link", playlist.link)
                        .putOpt("album", playlist.album).putOpt("mode", playlist.mode)
                        .putOpt("flags", playlist.flags).putOpt("options", playlist.options)
                        .putOpt("subtitle", playlist.subtitle).putOpt("extension", playlist.extension)
                        .putOpt("defaultType", playlist.defaultType)
                        .put("items", items).toString();
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so that callers handle a single
                // exception type.
                throw new IOException(e);
            }
        }

        private static Playlist fromJson(String text) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                Playlist playlist = new Playlist();
                // optString with a null fallback turns missing keys back into null, matching what
                // toJson left out.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                // folder uses optString's own default for a missing key, so it is not null after
                // loading.
                playlist.folder = json.optString("folder");
                playlist.ownerClassName = json.optString("ownerClassName", null);
                // These keys are required: a missing one throws JSONException, and an unknown
                // constant name throws IllegalArgumentException from valueOf, which is not
                // wrapped.
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                // Restored as stored, not checked against the item count; getCurrentItem gives
                // null when it is out of range.
                playlist.currentIndex = json.getInt("currentIndex");
                playlist.author = json.optString("author", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.link = json.optString("link", null);
                playlist.album = json.optString("album", null);
                playlist.mode = json.optString("mode", null);
                playlist.flags = json.optString("flags", null);
                playlist.options = json.optString("options", null);
                playlist.subtitle = json.optString("subtitle", null);
                playlist.extension = json.optString("extension", null);
                playlist.defaultType = json.optString("defaultType", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    // Each item needs a type; uri, title and description may be absent and load as
                    // null.
                    AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                            itemJson.optString("description", null), AudioItem.TrackType.valueOf(itemJson.getString("type")));
                    item.album = itemJson.optString("album", null);
                    item.artist = itemJson.optString("artist", null);
                    item.year = itemJson.optString("year", null);
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
