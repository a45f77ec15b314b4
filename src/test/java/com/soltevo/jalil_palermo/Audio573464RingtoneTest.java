/*
 * Checks that choosing a row's context-menu entry makes that row the default ringtone,
 * notification or alarm sound. The grouping is by menu group id (1, 2 or 3) with the item id as
 * the row. The screen first needs the write-settings permission, granted on the system page, and
 * the storage permission, requested with an optional explanation dialog. Success is checked by
 * following the default sound URI to a media store row in the matching folder that holds the same
 * bytes as the asset. setUp mounts external storage, turns write settings off and opens the screen
 * as from the notification, and each test then grants what its path needs.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Setting a row as ringtone, notification or alarm sound from its context menu, permissions included. */
@RunWith(RobolectricTestRunner.class)
public class Audio573464RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private AppHost host;
    private Audio573464 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        // Storage starts mounted; one test unmounts it to see the refusal message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings start refused, so a test that must skip the settings page turns them on
        // first.
        Screens.allowWriteSettings(false);
        screen = Robolectric.buildActivity(Audio573464.class,
                new Intent(host.app(), Audio573464.class).putExtra("fromNotification", true)).setup().get();
        host.run();
    }

    /**
     * Calls onContextItemSelected directly with a fake item, without a long press. The group picks
     * the sound type (1 ringtone, 2 notification, 3 alarm in these tests) and the item id the row;
     * host.run() lets the result arrive before the test asserts.
     */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /**
     * Answers the explanation dialog positively, then runs the host so the page or permission
     * request it leads to is started.
     */
    private void clickPositive() {
        Screens.clickPositive();
        host.run();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    /** The default sound of the type is a media store row in the folder, holding the bytes. */
    private void assertSoundIs(int type, String folder, byte[] bytes) throws IOException {
        // RELATIVE_PATH may end with a slash, for example "Ringtones/", so the trailing slash is
        // removed before the value is compared with the folder name.
        Uri uri = defaultSound(type);
        try (Cursor row = screen.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder, row.getString(0).replaceAll("/$", ""));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, read(in));
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1, then returns every byte read.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Assets sit under audio/ in the app's assets; in these tests row 0 plays track1.mp3 and row 1
     * plays track2.mp3.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream in = screen.getAssets().open("audio/" + name)) {
            return read(in);
        }
    }

    @Test
    public void ringtoneAfterTheWriteSettingsPage() throws IOException {
        // Storage is already granted, so only the write-settings step remains.
        shadowOf(host.app()).grantPermissions(STORAGE);
        select(1, 0);
        clickPositive();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), page.intent.getData());
        // The settings page opens for this package with request code 50, the code the screen's
        // result handler is expected to match.
        assertEquals(50, page.requestCode);

        // Write settings are allowed before the result comes back, while the result itself is
        // RESULT_CANCELED. Because the sound is still set, the screen goes by the setting and not
        // by the result code.
        Screens.allowWriteSettings(true);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("track1.mp3"));
    }

    @Test
    public void notificationSoundAfterTheStoragePermissionRationale() throws IOException {
        Screens.allowWriteSettings(true);
        // With the rationale flag set, an explanation dialog appears before the permission
        // request, so clickPositive is needed to reach the request.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 1);
        clickPositive();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        shadowOf(host.app()).grantPermissions(STORAGE);
        // The result is passed back with the request's own code, as the system would deliver it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset("track2.mp3"));
    }

    @Test
    public void alarmSoundWithEverythingGranted() throws IOException {
        Screens.allowWriteSettings(true);
        shadowOf(host.app()).grantPermissions(STORAGE);
        // With both permissions held, no dialog or page opens and the sound is set as soon as the
        // item is chosen.
        select(3, 0);
        assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("track1.mp3"));
    }

    @Test
    public void refusalsShowTheirMessageAndADeniedPermissionChangesNothing() {
        Screens.allowWriteSettings(true);
        shadowOf(host.app()).grantPermissions(STORAGE);
        // Each refusal in this test shows a toast and then returns; the checks run one after
        // another on the same screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is a live stream, which cannot become a sound file.
        select(2, 3);
        assertEquals("Unable to set a live stream as the notification sound.", ShadowToast.getTextOfLatestToast());

        // A device whose phone type is PHONE_TYPE_NONE refuses the ringtone, and no default
        // ringtone is set.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone can only be set on a phone.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        // Row 9 lies past the 7 rows, so the item cannot be found.
        select(3, 9);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());

        // A refused permission changes nothing: the settings page left off, then storage denied.
        Uri before = Uri.parse("content://media/external/audio/media/7");
        // A known URI is set first so the two refused paths below can be checked to leave it in
        // place.
        RingtoneManager.setActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION, before);
        Screens.allowWriteSettings(false);
        select(2, 0);
        clickPositive();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        host.run();
        assertEquals(before, defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        Screens.allowWriteSettings(true);
        // Write settings are now allowed, but storage is denied without a rationale, so the
        // request starts directly with no dialog to confirm.
        shadowOf(host.app()).denyPermissions(STORAGE);
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertEquals(before, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
