package com.soltevo.jalil_palermo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET.
 */
public class Downloader {

    public interface DownloadProgressListener {
        void setTotalBytes(long totalBytes);

        // Bytes between two onProgress calls.
        int getUpdateThreshold();

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * A non-2xx answer or a content type in unacceptableMimeTypes fails with an IOException. The
     * partial file is deleted when the download fails or the listener stops it.
     */
    public static void download(String fromUri, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadProgressListener l) throws IOException {
        URL url = new URL(fromUri);
        HttpURLConnection connection;
        int code;
        // HttpURLConnection does not follow a redirect from http to https or back, so redirects
        // are followed here, at most five.
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", acceptHeader);
            code = connection.getResponseCode();
            if (code < 300 || code >= 400 || redirects == 5) {
                break;
            }
            url = new URL(url, connection.getHeaderField("Location"));
            connection.disconnect();
        }
        try {
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            l.setTotalBytes(connection.getContentLength());
            int threshold = l.getUpdateThreshold();
            File parent = to.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= threshold) {
                        reported = bytes;
                        if (l.onProgress(bytes)) {
                            break;
                        }
                    }
                }
                complete = (n == -1);
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
