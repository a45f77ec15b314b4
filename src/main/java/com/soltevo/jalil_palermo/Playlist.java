/*
 * Holds one screen's tracks in a fixed display order, together with a cursor, a play order and
 * repeat, shuffle and expand modes. The order array is a permutation of display indexes; advance
 * and previous walk through it only in SHUFFLE mode and otherwise walk the display indexes
 * directly. PlaylistBuilder gathers tracks from index-aligned resource arrays, replaces RSS feed
 * entries by their enclosures, and build turns the result into a Playlist. PlaylistStore turns a
 * Playlist into JSON and back: write follows the Playlist constructor, and toPlaylist follows
 * read, since each pair works through the JSON object the store holds.
 */
package com.soltevo.jalil_palermo;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor, play order and modes. Display indexes never change;
 * shuffling changes only the order in which advance and previous move through them. Instances
 * come from PlaylistBuilder or PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL is the user's next; COMPLETED is the end of a track, which follows the repeat mode. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Asset file names of the tracks are relative to this folder under assets/. */
    static final String DEFAULT_FOLDER = "audio";

    /** The owner: the class name of the screen that shows this playlist. */
    public final String id;
    /** The screen's constant playlist key. */
    public final String name;
    /**
     * Folder that the tracks' asset file names are relative to; builders and loads default it to
     * DEFAULT_FOLDER.
     */
    public final String folder;
    /** When the tracks were built or expanded, in ms since the epoch. */
    public final long timestamp;
    /**
     * The constructor does not set the three modes; build and toPlaylist copy them in. While they
     * are null, advance and previous treat shuffleMode as SEQUENTIAL and repeatMode as OFF.
     */
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Volatile, so a change made on one thread is seen by readers on another; this class only
     * gives it its starting value, Stopped.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is kept as is and is never changed here, so display
     * indexes stay fixed.
     */
    private final List<AudioItem> items;
    /**
     * One entry per track, filled with the identity permutation by the constructor; shuffle and
     * toPlaylist rewrite it, and it is read only in SHUFFLE mode.
     */
    private final int[] order;
    /**
     * -1 means there is no current track; any other value is a display index.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String name, String folder, long timestamp, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.timestamp = timestamp;
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Values out of range other than -1 are ignored and leave the cursor where it was, e.g. 5
        // on a three-track list.
        if (isValidIndex(index) || (index == -1)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * Returns the first display index whose track isSameTrack as item, or -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing, so the result is then -1.
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * The cursor's place in the play order. In SHUFFLE it is found by a linear search of order,
     * e.g. order {2, 0, 1} with current index 0 gives place 1; otherwise the place equals the
     * display index. Either way it is -1 when there is no current track.
     */
    private int orderPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
            return -1;
        }
        return currentIndex;
    }

    /**
     * Maps a play-order place back to a display index, the inverse of orderPosition.
     */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Moves the cursor to the next track of the play order. At the end of a track ONE_TRACK keeps
     * the cursor where it is; past the last track only ALL_TRACKS wraps to the first. Returns
     * false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only COMPLETED repeats a single track; a MANUAL next under ONE_TRACK moves on as it
        // would under OFF. Without a current track there is nothing to repeat, so the code falls
        // through.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track orderPosition is -1, so the cursor goes to the first place of the
        // play order.
        int position = orderPosition() + 1;
        // Example: three tracks in SEQUENTIAL with the cursor on 2 give position 3; under
        // ALL_TRACKS the cursor wraps to 0, otherwise false is returned and the cursor stays on 2.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves the cursor back in the play order; before the first track only ALL_TRACKS wraps. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            // With no current track the position is -2, which skips this early return and selects
            // the last place of the play order under any repeat mode; false comes back only when
            // the cursor is already on the first place and the mode is not ALL_TRACKS.
            if ((repeatMode != RepeatMode.ALL_TRACKS) && isValidIndex(currentIndex)) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Display indexes 0 to size-1, shuffled with the default random source.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            // The argument is boxed, so remove drops the value currentIndex and not the element at
            // that position. The current track is then put first, so the cursor sits at place 0
            // and the next advance goes to place 1.
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        // shuffle does not switch shuffleMode; the new order takes effect only while the mode is
        // SHUFFLE.
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /** The same logical playlist: the same owner and key, whatever the instance. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        // order is compared even in SEQUENTIAL mode, where it is not read; after that, tracks are
        // compared pair by pair at each display index.
        if ((other == null) || (other.size() != size()) || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when any entry of the screen's arrays is of a kind that is expanded, such as a feed. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Only the types array decides, and the first expandable type ends the scan.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.Type.fromWord(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe string equality: two nulls count as equal.
     */
    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * PENDING until the first addTracks, RUNNING while tracks are added, FAILED after a feed
     * error, CANCELLED after cancel, FINISHED after build.
     */
    enum BuildState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Builds a playlist from a screen's index-aligned resource arrays. An expandable entry (a
     * podcast feed) is fetched and replaced by its episodes, so addTracks may use the network and
     * must run off the main thread when there is one; cancel stops it between reads.
     */
    public static class PlaylistBuilder {
        /**
         * Callers set these directly; build copies them into the Playlist.
         */
        public String id;
        public String key;
        public String folder = DEFAULT_FOLDER;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread stops the addTracks loop and readFeed at their
         * next check.
         */
        private volatile BuildState state = BuildState.PENDING;

        /**
         * Leaves id and key null until the public fields are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /**
         * The four arrays are read by the same index. files sets the count, so the other three
         * must be at least as long.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only the first call moves PENDING to RUNNING; after FAILED, CANCELLED or FINISHED
            // the loop below adds nothing.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            // The state is checked before each entry, so a failure or a cancel skips all remaining
            // entries.
            for (int i = 0; (i < files.length) && (state == BuildState.RUNNING); i++) {
                AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    continue;
                }
                // One failing feed marks the whole build FAILED, so build returns null even though
                // earlier tracks were collected.
                try {
                    readFeed(files[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed();
                }
            }
            return this;
        }

        /**
         * Moves only RUNNING to FAILED, so a cancel that came first stays CANCELLED; it is
         * synchronized with cancel and build.
         */
        private synchronized void failed() {
            if (state == BuildState.RUNNING) {
                state = BuildState.FAILED;
            }
        }

        /** Adds the items of an RSS feed that have an enclosure, as remote files. */
        void readFeed(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any 2xx status is accepted; any other status becomes an IOException, which
                // addTracks turns into FAILED.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the input.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String enclosure = null;
                // Text of the element being read. It is reset at every start tag, so at an end tag
                // it holds the text read since the last start tag.
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    // Checked at each event, so a cancel ends the read early without marking a
                    // failure.
                    if (state == BuildState.CANCELLED) {
                        return;
                    }
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        // The root element, at depth 1, must be rss; any other document is
                        // rejected.
                        if ((parser.getDepth() == 1) && !"rss".equals(tag)) {
                            throw new IOException("Not a feed: " + url);
                        }
                        if ("item".equals(tag)) {
                            // Each item starts empty, so a channel title or description read
                            // before it does not carry over.
                            title = description = enclosure = null;
                        } else if ("enclosure".equals(tag)) {
                            // The enclosure's url attribute; when the attribute is absent this is
                            // null, and the item is later skipped.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.TEXT) || (event == XmlPullParser.CDSECT)) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("title".equals(tag)) {
                            // title and description end tags are taken at any depth, channel ones
                            // included; the reset at each item start clears them again.
                            title = text.trim();
                        } else if ("description".equals(tag)) {
                            description = text.trim();
                        } else if ("item".equals(tag) && (enclosure != null)) {
                            // Items without an enclosure are dropped; title and description may be
                            // null when the item had none.
                            items.add(new AudioItem(AudioItem.Type.FILE, enclosure, title, description));
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Malformed XML is reported in the same way as a network failure, so addTracks
                // marks the build FAILED.
                throw new IOException("Not a feed: " + url, e);
            } finally {
                connection.disconnect();
            }
        }

        /** Null when the build failed or was cancelled. */
        public synchronized Playlist build() {
            // A build from PENDING is allowed and gives an empty playlist.
            if ((state == BuildState.FAILED) || (state == BuildState.CANCELLED)) {
                return null;
            }
            // FINISHED turns any later addTracks into a no-op. The items are copied, so the
            // playlist does not share the builder's list.
            state = BuildState.FINISHED;
            Playlist playlist = new Playlist(id, key, folder, System.currentTimeMillis(),
                    new ArrayList<AudioItem>(items));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Overrides every state, FINISHED included; build then returns null.
         */
        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files. The timestamp is the playlist's own build or
     * expansion time, so saving a loaded playlist again does not make it younger.
     */
    public static class PlaylistStore {
        /**
         * PENDING until read or write starts, FINISHED after a successful read or write, FAILED on
         * bad JSON in read or toPlaylist, and CANCELLED only when a caller sets it through state.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: setting it to CANCELLED from another thread stops read between 8 KB
         * chunks.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        /**
         * Set by the Playlist constructor or by read; toPlaylist and write both need it.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        /**
         * Takes a snapshot at construction, so later changes to the playlist do not reach write.
         */
        public PlaylistStore(Playlist playlist) {
            try {
                // Modes are stored by enum name, which toPlaylist reads back with valueOf.
                json = new JSONObject()
                        .put("timestamp", playlist.timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("expandMode", String.valueOf(playlist.expandMode))
                        .put("shuffleMode", String.valueOf(playlist.shuffleMode))
                        .put("repeatMode", String.valueOf(playlist.repeatMode))
                        .put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                JSONArray order = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    // Items are stored in display order with order[i] next to them, so the
                    // permutation survives a save and load.
                    items.put(new JSONObject().put("type", item.source.word).put("url", item.url)
                            .put("title", item.title).put("description", item.description));
                    order.put(playlist.order[i]);
                }
                json.put("items", items).put("order", order);
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                // A JSONException is rethrown unchecked, as an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Errors in opening or reading the file propagate as IOException.
         */
        public void read(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Stops between chunks once state is CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && (state != LoadState.CANCELLED); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled read keeps the previous json and timestamp.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp counts as not a saved playlist, the same as
                // text that does not parse.
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
        }

        public Playlist toPlaylist(Context context) {
            try {
                // Needs json from read or from the constructor. A missing title or description
                // becomes an empty string, a missing id or name null, and a missing folder
                // DEFAULT_FOLDER.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(AudioItem.Type.fromWord(item.getString("type")),
                            item.getString("url"), item.optString("title"), item.optString("description")));
                }
                Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("folder", DEFAULT_FOLDER), timestamp, items);
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // Copies only as many places as both sides have; when fewer are saved, the rest
                // keep the identity order set by the constructor.
                for (int i = 0; (i < order.length()) && (i < playlist.order.length); i++) {
                    playlist.order[i] = order.getInt(i);
                }
                // setCurrentIndex discards a saved index that is out of range for the loaded
                // tracks and leaves -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return playlist;
            } catch (JSONException e) {
                // A missing required key fails the whole load, and null is returned.
                state = LoadState.FAILED;
                return null;
            }
        }

        /**
         * Requires json. MODE_PRIVATE replaces any file of the same name, and state becomes
         * FINISHED only after the bytes are written.
         */
        public void write(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
                state = LoadState.FINISHED;
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
