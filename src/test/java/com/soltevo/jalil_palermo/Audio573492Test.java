package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The soundboard's jobs, opened as the launcher opens it, with the real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio573492Test {
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";
    private static final int EPISODE_ROW = 4;

    private AppHost host;
    private SoundboardService player;
    private ActivityController<Audio573492> controller;

    @Before
    public void setUp() {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        player = host.bindable(SoundboardService.class);
    }

    @After
    public void tearDown() {
        AppHost.startServer();
        freshProcess();
    }

    // The cache registry and the broadcast manager are static and outlive a test.
    private static void freshProcess() {
        AudioCacheService.registerMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** From the notification, so nothing plays on its own. */
    private Audio573492 open() {
        return open(new Intent(host.app(), Audio573492.class).putExtra("fromNotification", true));
    }

    private Audio573492 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573492.class, intent).setup();
        host.run();
        return controller.get();
    }

    private static TextView rowTitle(Audio573492 screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        AppHost.idle();
        return (TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
    }

    private static boolean bold(TextView text) {
        return (text.getTypeface() != null) && (text.getTypeface().getStyle() == Typeface.BOLD);
    }

    private void tapRow(Audio573492 screen, int row) {
        ((View) rowTitle(screen, row).getParent()).performClick();
        host.run();
    }

    /** The group ids of the row's long-press menu. */
    private static List<Integer> menu(Audio573492 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onPlaylistContextMenu(menu, row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the entry of the group from the row's long-press menu, and lets the services work. */
    private void choose(Audio573492 screen, int row, int group) {
        pick(screen, row, group);
        host.run();
    }

    private static void pick(Audio573492 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onPlaylistContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("row " + row + " offers no entry of group " + group + ": " + menu(screen, row));
    }

    /** Lets the services, the screen and their background tasks work until done, at most 20 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
            host.run();
            Thread.sleep(50);
        }
        host.run();
        assertTrue(done.getAsBoolean());
    }

    private void rotate(int rotation) {
        Display display = ((WindowManager) host.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(rotation);
    }

    @Test
    public void launcherOpensTheBoardWithItsAdAndUpReturns() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int row = 0;
        while (!"Audio 492".equals(list.getItemAtPosition(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio573492.class.getName(), opened.getComponent().getClassName());

        Audio573492 screen = open(opened.putExtra("fromNotification", true));
        assertEquals("Audio 492", screen.getSupportActionBar().getTitle());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedSoundPlaysInTheSoundboardServiceAndStopsWhenTheUserLeaves() {
        Audio573492 screen = open();
        assertTrue(player.isStopped());
        assertFalse(bold(rowTitle(screen, 0)));
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        tapRow(screen, 1);
        assertTrue(player.isPlaying());
        assertEquals(1, player.playerType);
        assertEquals("Chime Sound", player.getCurrentTitle());
        assertEquals("Chime Sound", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(bold(rowTitle(screen, 1)));
        assertTrue(host.service(AudioService.class).isStopped());
        tapRow(screen, 0);
        assertEquals("Bell Sound", player.getCurrentTitle());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // A rotation keeps the sound playing through the recreation.
        rotate(Surface.ROTATION_90);
        controller.recreate();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);

        controller.pause();
        host.run();
        assertTrue(player.isStopped());

        controller.resume();
        tapRow(controller.get(), 0);
        controller.userLeaving();
        host.run();
        assertTrue(player.isStopped());

        // Left while the rotation differs from the one it opened with: destroying it stops the sound.
        controller.resume();
        tapRow(controller.get(), 0);
        rotate(Surface.ROTATION_0);
        controller.pause().stop();
        host.run();
        assertTrue(player.isPlaying());
        controller.destroy();
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTags() throws InterruptedException {
        Audio573492 screen = open();
        choose(screen, 0, 6);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Bell Sound", shown(dialog, R.id.title_text));
        assertEquals("Jalil Palermo", shown(dialog, R.id.artist_text));
        assertEquals("Test Tones", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);

        choose(screen, 2, 6);
        dialog = awaitTrackInfo();
        assertEquals("Stub Server", shown(dialog, R.id.artist_text));
        assertEquals("2022", shown(dialog, R.id.year_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);

        choose(screen, 3, 6);
        dialog = awaitTrackInfo();
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertNull(shown(dialog, R.id.artist_text));
    }

    private static Dialog awaitTrackInfo() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            AppHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
        }
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }

    @Test
    public void setAsRingtoneOpensTheAppsWriteSettingsPageAndRefusesAStream() {
        AppOpsManager appOps = (AppOpsManager) host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573492 screen = open();
        choose(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesThePlayingSoundAndARow() {
        Audio573492 screen = open();
        tapRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell Sound", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(screen, 2, 4);
        assertEquals("Listening to Remote Sound http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEpisodeDownloadsPlaysFromItsCopyStartsOverAndIsDeleted() throws Exception {
        Audio573492 screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(menu(screen, EPISODE_ROW).contains(11));
        assertFalse(menu(screen, 3).contains(12));

        // Download and play: the soundboard's service plays the downloaded copy.
        choose(screen, EPISODE_ROW, 11);
        await(() -> player.isPlaying());
        assertEquals("Episode One", player.getCurrentTitle());
        assertFalse(player.isStreaming());
        assertTrue(host.service(AudioService.class).isStopped());
        List<Integer> groups = menu(screen, EPISODE_ROW);
        assertTrue(groups.contains(15) && groups.contains(19) && groups.contains(18));

        player.seekTo(12000);
        choose(screen, EPISODE_ROW, 18);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getItem(EPISODE).progress);

        final File file = new File(cache.getFilePath(EPISODE));
        choose(screen, EPISODE_ROW, 17);
        choose(screen, EPISODE_ROW, 19);
        await(() -> !file.exists() && !cache.isCached(EPISODE));

        // Queued again, it can be cancelled: the downloader is told to drop it.
        pick(screen, EPISODE_ROW, 12);
        assertTrue(menu(screen, EPISODE_ROW).contains(13));
        pick(screen, EPISODE_ROW, 13);
        Intent cancel;
        do {
            cancel = shadowOf(host.app()).getNextStartedService();
        } while (!"com.soltevo.jalil_palermo.FileDownloader.action.CANCEL".equals(cancel.getAction()));
        assertEquals(EPISODE, cancel.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI"));
    }

    @Test
    public void refreshReplacesTheListAndAReopenWithinADayLoadsTheSavedOne() {
        Audio573492 screen = open();
        Playlist before = ReflectionHelpers.getField(screen, "_playlist");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = ReflectionHelpers.getField(screen, "_playlist");
        assertFalse(after == before);
        assertTrue(after.isSamePlaylist(before));
        assertEquals(PlaylistStatus.SAVED, Audio573492_PlaylistManager.readStatus(host.app()));

        AppHost.stopServer();
        controller.pause().stop().destroy();
        screen = open();
        Playlist saved = ReflectionHelpers.getField(screen, "_playlist");
        assertEquals("Episode Two", saved.getItem(5).title);
        assertEquals(after.timestamp, saved.timestamp);
    }
}
