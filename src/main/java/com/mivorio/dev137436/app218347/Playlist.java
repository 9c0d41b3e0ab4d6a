package com.mivorio.dev137436.app218347;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index (-1 for none) and the repeat and shuffle
 * modes that decide where next and previous go. The id is the class name of the owning page.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL }

    public enum LoadMode { AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    public String name;
    // assets sub-folder of the items: the part of the name before '/'
    public String folder = "";
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    // true when a "playlist" entry must be fetched and expanded before the list can be shown
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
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

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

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
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index;
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && size > 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public void previous() {
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = items.size() - 1;
        else if (!items.isEmpty())
            currentIndex = 0;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public static class PlaylistBuilder {
        public String name;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        // item i is made of entry i of each array; a shorter array leaves its field empty
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                String type = i < types.length ? types[i] : "file";
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            if (name != null && name.indexOf('/') != -1)
                playlist.folder = name.substring(0, name.indexOf('/'));
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
