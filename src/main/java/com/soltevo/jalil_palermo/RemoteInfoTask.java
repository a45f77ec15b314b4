package com.soltevo.jalil_palermo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the ID3 tag of the remote file whose http URL is given to execute: the ID3v2 tag from the
 * start of the file or, when it has none, the ID3v1 tag from its last 128 bytes, fetched with a
 * Range request. The callback gets the tags on the UI thread, or null when the file could not be
 * read or has no tag. After cancel(true) nothing is delivered.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private static final int TIMEOUT_MS = 15000;

    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = open(urls[0]);
            TrackInfo info;
            try {
                info = TrackInfo.readId3v2(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            if ((info != null) || isCancelled()) {
                return info;
            }
            connection = open(urls[0]);
            try {
                // A server that ignores the range sends the whole file, which ends the same.
                connection.setRequestProperty("Range", "bytes=-" + TrackInfo.ID3V1_LENGTH);
                InputStream in = connection.getInputStream();
                try {
                    return TrackInfo.fromId3v1(lastBytes(in, TrackInfo.ID3V1_LENGTH));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The last count bytes of in, or all of them when it has fewer. */
    private static byte[] lastBytes(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[2 * count];
        int length = 0;
        int n;
        while ((n = in.read(buffer, length, buffer.length - length)) != -1) {
            length += n;
            if (length == buffer.length) {
                System.arraycopy(buffer, count, buffer, 0, count);
                length = count;
            }
        }
        return Arrays.copyOfRange(buffer, Math.max(0, length - count), length);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
