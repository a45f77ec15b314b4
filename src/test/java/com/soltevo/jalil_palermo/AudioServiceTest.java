/*
 * Drives AudioService by passing action intents straight to onStartCommand and follows it through
 * the state and error broadcasts it sends on LocalBroadcastManager. The send helper idles the
 * looper after each command, so every state change has been broadcast before the next step. The
 * second test starts a play request before any playlist exists; the request names the playlist and
 * carries a PendingIntent to load it, and the list arrives later through the static
 * AudioService.onPlaylistLoaded.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's state changes and the broadcasts that the screens follow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.soltevo.jalil_palermo.";

    @Test
    public void playPauseResumeStopAndFailBroadcastTheirStates() {
        AppHost host = new AppHost();
        final List<String> events = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // A state broadcast carries the state extra; an error broadcast carries only the
                // message, which is recorded instead.
                events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        AudioService service = host.service(AudioService.class);
        // The second track is named so that it fails, which produces the error checked after next.
        service.setPlaylist(new Playlist.PlaylistBuilder("owner.Screen", "key").addTracks(
                new String[] {"track1.mp3", "missing.mp3"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build());

        // Worked sequence: the first play of track 0 reports Preparing and then Playing; pause
        // reports Paused; playing again only reports Playing, because the paused track resumes
        // without being prepared again.
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertEquals("One", service.getCurrentTitle());
        assertEquals(AppHost.TRACK_MILLIS, service.getDuration());

        events.clear();
        // Stop, then next: both commands report Stopped, and the failed start of track "Two" adds
        // an error whose message begins with its title.
        send(service, service.getStopAction(), -1);
        send(service, service.getNextAction(), -1);
        assertEquals("Stopped", events.get(0));
        assertEquals("Stopped", events.get(1));
        assertTrue(events.get(2).startsWith("Two: "));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
        // After the failure the playlist is still Stopped and the position is -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aLoadedPlaylistReachesThePlayerThatWaitsForItWhileASoundboardRunsToo() {
        AppHost host = new AppHost();
        AudioService player = host.service(AudioService.class);
        SoundboardService soundboard = host.service(SoundboardService.class);
        Playlist loaded = new Playlist.PlaylistBuilder("owner.Screen", "key").addTracks(
                new String[] {"track1.mp3"}, new String[] {"One"}, new String[] {""}, new String[] {"asset"}).build();
        // The load intent targets another screen's playlist manager; the play request names the
        // playlist owner.Screen, which is the id of the list delivered below.
        PendingIntent load = PendingIntent.getService(host.app(), 0,
                new Intent(host.app(), Audio573464_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE);
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "owner.Screen").putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);

        // Hands the loaded list to the waiting request; after idling, the player plays its first
        // track, while the SoundboardService created alongside stays stopped.
        AudioService.onPlaylistLoaded(loaded);
        AppHost.idle();
        assertTrue(player.isPlaying());
        assertEquals("One", player.getCurrentTitle());
        assertTrue(soundboard.isStopped());
    }

    private static void send(AudioService service, String action, int index) {
        // The track index is an extra on every command; callers pass -1 where the action picks no
        // track.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        AppHost.idle();
    }
}
