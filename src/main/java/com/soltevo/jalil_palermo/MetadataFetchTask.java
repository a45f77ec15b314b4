package com.soltevo.jalil_palermo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page http://host:port/7.html of the stream URL given to
 * execute. On success the callback's onResult gets the status, on the UI thread. On failure
 * onError(url, code) is called first, on the worker thread, with the URL exactly as given to
 * execute, and then onResult(null) on the UI thread. After cancel(true) nothing is delivered.
 */
class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** An answer came, but it is no status page (HTTP error, or no seven-field body). */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No answer: I/O error or timeout. Worth trying again later. */
    static final int ERROR_IO = -2;
    /** A status page whose counts are not numbers. */
    static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MS = 15000;

    interface AudioDataCallback {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final AudioDataCallback callback;

    MetadataFetchTask(AudioDataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        int code;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // A v1 server sends the page only to browsers; other clients get the audio stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = ERROR_NOT_STATUS_PAGE;
                } else {
                    TrackMetadata metadata = TrackMetadata.parse(read(connection.getInputStream()));
                    if (metadata != null) {
                        return metadata;
                    }
                    code = ERROR_NOT_STATUS_PAGE;
                }
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            code = ERROR_MALFORMED;
        } catch (IOException e) {
            code = ERROR_IO;
        }
        if (!isCancelled()) {
            callback.onError(url, code);
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
