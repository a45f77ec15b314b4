package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The first audio screen's "Track info", chosen from a row's context menu, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Audio573464TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");

    private AppHost host;
    private Intent intent;
    private ActivityController<Audio573464> controller;
    private Audio573464 screen;
    /** The fetches started while the tasks are held (see holdTasks). */
    private final List<Runnable> held = new ArrayList<Runnable>();

    @Before
    public void setUp() {
        host = new AppHost();
        // From the notification, so nothing plays and no stream listener changes the figures.
        intent = new Intent(host.app(), Audio573464.class).putExtra("fromNotification", true);
        controller = Robolectric.buildActivity(Audio573464.class, intent).setup();
        host.run();
        screen = controller.get();
    }

    /** Long-presses the row and picks "Track info" in the context menu that opens. */
    private void trackInfo(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        AppHost.idle();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AppHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == 6) {
                menu.getListView().performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no Track info in the menu of row " + row);
    }

    /**
     * Presses OK on the track info dialog, the one on top. Robolectric's showDialog prepares a
     * managed dialog only when it creates it, where Android prepares it on every show, so the
     * dialog is also removed: the next one is prepared.
     */
    private void close() {
        Screens.clickPositive();
        screen.removeDialog(2);
    }

    private static void assertDialog(Dialog dialog, String title, String artist, String album, String year,
                                      String shoutcast, String description) {
        assertEquals(title, Screens.shown(dialog, R.id.title_text));
        assertEquals(artist, Screens.shown(dialog, R.id.artist_text));
        assertEquals(album, Screens.shown(dialog, R.id.album_text));
        assertEquals(year, Screens.shown(dialog, R.id.year_text));
        assertEquals(shoutcast, Screens.shown(dialog, R.id.shoutcast_text));
        assertEquals(description, Screens.shown(dialog, R.id.description_text));
    }

    /** From now on a fetch runs only when the test runs it from held. */
    private void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    @Test
    public void liveStreamShowsItsSongListenersAndBitrate() throws Exception {
        trackInfo(3);
        Dialog dialog = Screens.awaitTrackInfo();
        String title = Screens.shown(dialog, R.id.title_text);
        assertTrue(title, title.startsWith("Stub Radio" + NL + NL + "Stub Radio - "));
        String shoutcast = Screens.shown(dialog, R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.matches("Stream is online" + NL + "Listeners: \\d+ \\(\\d+ unique\\)" + NL
                + "Peak listeners: \\d+" + NL + "Max listeners: 32" + NL + "Bitrate: 32 kbps"));
        assertDialog(dialog, title, null, null, null, shoutcast, "A live stream from the local test server.");
    }

    @Test
    public void filesShowTheirTagsFromAnAssetOrOverHttp() throws Exception {
        trackInfo(0);
        Dialog dialog = Screens.awaitTrackInfo();
        assertDialog(dialog, "Morning Tone", "Jalil Palermo", "Test Tones", "2024", null,
                "A short tone bundled with the app.");
        close();

        trackInfo(1);
        dialog = Screens.awaitTrackInfo();
        assertDialog(dialog, "Evening Tone", "Jalil Palermo", "Test Tones", "2023", null,
                "Another short tone bundled with the app.");
        close();

        trackInfo(2);
        dialog = Screens.awaitTrackInfo();
        assertDialog(dialog, "Remote Tone", "Stub Server", "Remote Album", "2022", null,
                "A tone downloaded from the local test server.");
    }

    @Test
    public void aStreamWithoutStatusPageGetsTheItemOnlyAndIsNotAskedAgain() throws Exception {
        String itemOnly = "A live stream whose server has no status page.";
        trackInfo(4);
        Dialog dialog = Screens.awaitTrackInfo();
        assertDialog(dialog, "Silent Radio", null, null, null, null, itemOnly);
        close();

        holdTasks();
        trackInfo(4);
        dialog = Screens.awaitTrackInfo();
        assertDialog(dialog, "Silent Radio", null, null, null, null, itemOnly);
        close();
        controller.recreate();
        host.run();
        screen = controller.get();
        held.clear();
        trackInfo(4);
        assertDialog(Screens.awaitTrackInfo(), "Silent Radio", null, null, null, null, itemOnly);
        assertTrue(held.isEmpty());
    }

    @Test
    public void anAssetThatCannotBeOpenedGetsTheItemOnly() throws Exception {
        Playlist lost = new Playlist.PlaylistBuilder(Audio573464.class.getName(), "lost")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Tone"},
                        new String[] {"Not in the assets."}, new String[] {"asset"})
                .build();
        ReflectionHelpers.setField(screen, "playlist", lost);
        trackInfo(0);
        assertDialog(Screens.awaitTrackInfo(), "Lost Tone", null, null, null, null, "Not in the assets.");
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() {
        holdTasks();
        trackInfo(2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        AppHost.idle();
        assertEquals(1, held.size());
        // The fetch would come now; cancelled, it delivers nothing.
        held.get(0).run();
        AppHost.idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    /**
     * Robolectric neither saves nor restores managed dialogs, so showDialog(3) stands in for
     * Android restoring the progress dialog after the screen is recreated.
     */
    @Test
    public void aRestoredProgressAsksAgainOrWithNoItemLeftShowsTheToast() throws Exception {
        holdTasks();
        trackInfo(0);
        controller.recreate();
        host.run();
        screen = controller.get();
        int tasks = held.size();
        screen.showDialog(3);
        // The first screen's fetch was cancelled with it; the restored progress started another.
        assertEquals(tasks + 1, held.size());
        for (Runnable task : held) {
            task.run();
        }
        Dialog dialog = Screens.awaitTrackInfo();
        assertDialog(dialog, "Morning Tone", "Jalil Palermo", "Test Tones", "2024", null,
                "A short tone bundled with the app.");
        close();

        // Saved just as a fetch ends: the progress still shows but no item is pending any more.
        trackInfo(1);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        state.remove("GettingTrackInfo");
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio573464.class, intent).setup(state).get();
        host.run();
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
