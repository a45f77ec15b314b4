/*
 * Handles one request per intent on the IntentService's worker thread: it reads the track, the
 * playlist folder and the sound kind from the extras, then picks the public folder and the
 * media-store flag for that kind. It copies the track into a new file, registers the file and sets
 * it as the default for that kind. From Android Q on, the media store creates the file and
 * copyTrack streams into it. Before Q, the service writes into the public directory itself and
 * then inserts a row pointing at the path. Each refused input, and each caught IOException,
 * SecurityException or IllegalArgumentException, ends in one ERROR broadcast; success ends in
 * RINGTONE_SET.
 */
package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies one track to the public folder for its kind of sound, adds it to the media store and makes
 * it the device's default ringtone, notification or alarm sound. It reports the outcome as a local
 * broadcast: RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name is given to the IntentService's worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER");
        // The -1 used when the extra is missing matches none of the RingtoneManager types, so the
        // switch below reports invalid parameters.
        int type = intent.getIntExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", -1);
        try {
            if (item == null) {
                notifyError(getString(R.string.error_could_not_get_selected_item));
                return;
            }
            String directory;
            String typeColumn;
            String typeName;
            // Each kind fixes three values together: the public directory the copy lands in, the
            // media-store column set to true, and the name used in the live-stream message.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                    typeName = getString(R.string.ringtone);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                    typeName = getString(R.string.notification_sound);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    typeColumn = MediaStore.Audio.Media.IS_ALARM;
                    typeName = getString(R.string.alarm_sound);
                    break;
                default:
                    notifyError(getString(R.string.error_invalid_parameters));
                    return;
            }
            // Only a whole file can become a device sound: not a live stream, nor a feed.
            if (!item.isAsset() && !item.isDownloadable()) {
                notifyError(getString(R.string.unable_to_set_live_stream, typeName));
                return;
            }

            // Name and extension come from the URL's last path segment: for a segment remote1.mp3,
            // dot is 7 and extension is mp3. A URL with no path, or a segment without a dot,
            // leaves the extension empty.
            String fileName = Uri.parse(item.url).getLastPathSegment();
            int dot = (fileName != null) ? fileName.lastIndexOf('.') : -1;
            String extension = (dot >= 0) ? fileName.substring(dot + 1) : "";
            // A non-blank title is preferred; otherwise the URL's file name is used. Only when the
            // title is blank or null and there is no segment is there nothing to name the file
            // with.
            String name = ((item.title != null) && (item.title.trim().length() > 0)) ?
                    item.title : fileName;
            if (name == null) {
                notifyError(getString(R.string.unable_to_determine_filename));
                return;
            }
            // Characters that file systems refuse are replaced, and the track's extension is kept.
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            // The extension is compared case-insensitively and added only when missing: a title
            // Remote Tone with extension mp3 becomes Remote Tone.mp3, while A.MP3 stays as it is.
            if ((extension.length() > 0) && !name.toLowerCase().endsWith("." + extension.toLowerCase())) {
                name = name + "." + extension;
            }

            // An unknown or empty extension gives a null MIME type, and the column is then left
            // unset.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            ContentValues values = new ContentValues();
            // The title column keeps any non-null title, even a blank one; only a null title falls
            // back to the cleaned file name.
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(typeColumn, true);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the public folders: it creates the file that the track is
                // written to.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Inserting first yields the URI to write to; a null URI becomes an IOException so
                // it reaches the same error broadcast.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                try {
                    copyTrack(item, folder, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // The row created above is deleted when the copy fails, so no half-written
                    // entry stays registered, and the error is rethrown for reporting.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                // Before Q the service writes the public directory itself, creating it if missing;
                // FileOutputStream truncates an existing file of the same name.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                File file = new File(dir, name);
                try {
                    copyTrack(item, folder, new FileOutputStream(file));
                } catch (IOException e) {
                    // The partial file is removed before the error is reported.
                    file.delete();
                    throw e;
                }
                // The row is inserted only once the file is complete, with DATA holding its
                // absolute path and the content URI chosen for that path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    // No media store took the file: the setting then points at the file itself.
                    uri = Uri.fromFile(file);
                }
            }
            // The default is set only after the copy and registration succeeded, with the same
            // type that chose the folder; a SecurityException here is reported by the catch below
            // like any other step's.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET", null);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the media store refuses a name whose type it cannot tell.
            notifyError(e.toString());
        }
    }

    /**
     * Writes the track to the stream, and closes it: an asset under the playlist folder, or a
     * download of its URL.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream output) throws IOException {
        // The connection is declared outside the try so the finally block can disconnect it after
        // a normal copy, a bad status or a read error alike.
        HttpURLConnection connection = null;
        // try-with-resources closes the caller's stream in every case, so callers only clean up
        // the file or row they made.
        try (OutputStream out = output) {
            InputStream in;
            if (item.isAsset()) {
                // With a folder tones and a url a.mp3 the asset opened is tones/a.mp3; a null or
                // empty folder opens the url as it stands.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;
                in = getAssets().open(path);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                int code = connection.getResponseCode();
                // A status other than 200 fails the copy before anything is written to the output.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            try (InputStream input = in) {
                // Copies at most 8192 bytes per read until read returns -1; for example, 20000
                // bytes could arrive as 8192, 8192 and 3616.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyError(String message) {
        broadcast("com.soltevo.jalil_palermo.SetRingtoneService.ERROR", message);
    }

    /**
     * The default category is added, so only receivers in this process whose filters include
     * CATEGORY_DEFAULT match; the message extra is put only for errors.
     */
    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (message != null) {
            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
