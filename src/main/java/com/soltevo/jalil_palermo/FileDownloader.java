/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onStartCommand sees every intent before it is queued, so a cancel
 * takes effect at once: it flags the running download through the shared volatile fields and
 * records the URL in cancelRequests for requests still waiting. onHandleIntent then reads the
 * extras, checks that map and calls downloadFile, which picks the target file, holds a Wi-Fi lock
 * and hands the transfer to Downloader with a ProgressListener. Each broadcast carries the source
 * intent's extras, so receivers can match it to their request.
 */
package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * URL and timestamp of the request the worker is handling; onStartCommand reads them on the
     * main thread to decide whether a cancel hits the current download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download. Its own cancelled flag is what onProgress hands back to
     * Downloader.
     */
    ProgressListener progressListener;
    /**
     * Set by onStartCommand or onDestroy on the main thread and read by the worker once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    // Cancel requests by URL, with their timestamps. A request still waiting in the queue finds
    // its cancel here when its turn comes.
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /**
     * Assigned in onCreate; every notify method sends through it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel downloading if service is destroyed
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            // The listener is flagged as well, so its next onProgress call returns true.
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand. Every request queued before it has now
        // had its turn, so an entry without a timestamp, which would match any later request, is
        // dropped. A stamped entry only matches requests stamped before it.
        if ("com.soltevo.jalil_palermo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String cancelUri = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
            if (cancelUri != null) {
                cancelRequests.remove(cancelUri, 0L);
            }
            return;
        }
        fromUri = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
        // A timestamp of 0 means unstamped; such a request is matched by any cancel for its URL.
        timestamp = intent.getLongExtra("com.soltevo.jalil_palermo.extra.TIMESTAMP", 0);
        // Reset for each request, because a cancel aimed at the previous download may have left it
        // set.
        cancelled = false;
        String toPath = intent.getStringExtra("com.soltevo.jalil_palermo.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.soltevo.jalil_palermo.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // The entry is removed whether or not it applies, so it cannot match a later request. It
        // applies when either side is 0 or the cancel is no older than the request: a cancel
        // stamped 500 stops requests stamped 400 or 500 but not one stamped 600.
        Long cancelTime = cancelRequests.remove(fromUri);
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            cancelled = true;
        }
        File file = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This is checked before the result, so a cancelled run is reported as cancelled, and a
        // file that came back all the same is deleted.
        if (cancelled) {
            if (file != null) {
                file.delete();
            }
            notifyCancelled(fromUri, intent);
            return;
        }
        // A null result comes after downloadFile has already sent an ERROR broadcast, so nothing
        // more is sent.
        if (file != null) {
            notifyDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.soltevo.jalil_palermo.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.soltevo.jalil_palermo.extra.TIMESTAMP", 0);
                // The running download is hit only if either stamp is 0 or the cancel is no older:
                // with this.timestamp 400, cancels stamped 0, 400 or 450 qualify and 300 does not.
                boolean isValidTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // Every named cancel is recorded, including those for queued requests. An empty
                // URL is neither recorded nor matched.
                if (fromUri != null && fromUri.length() > 0) {
                    cancelRequests.put(fromUri, timestamp);
                }
                // A cancel with no URL stops whatever is running, whatever its timestamp.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValidTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // The superclass queues the intent, so the cancel intent also reaches onHandleIntent after
        // the requests queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When toPath is an existing directory, the name is guessed from the URL alone, with no
        // content disposition or MIME type.
        if (toFile.isDirectory()) {
            // file name is derived from the source URL
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, name);
        }

        // With overwrite off, an existing file counts as downloaded: no transfer happens and no
        // DOWNLOADING broadcast is sent.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "App-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String toUri = toFile.getAbsolutePath();

            notifyDownloading(fromUri, toUri, sourceIntent);
            // A fresh listener for each download, holding its own copy of the source intent. It is
            // stored in the field so that cancels arriving during the transfer can flag it.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException | RuntimeException e) {
            // I/O and runtime failures both become an ERROR broadcast carrying the exception
            // message, and the method returns null.
            e.printStackTrace();
            notifyError(fromUri, e.getMessage(), sourceIntent);
            return null;
        }
        finally {
            // The isHeld check covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void notifyError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        // These keys are written after the copied extras, so they replace any copied values under
        // the same keys.
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns Downloader's callbacks into PROGRESS broadcasts and passes the cancel flag back. Once
     * cancelled is set, onProgress returns true and sends no more broadcasts.
     */
    private final class ProgressListener implements Downloader.DownloadProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getUpdateThreshold() {
            // Takes the larger of 5% of the total and 2 MB. A 100 MB file gives 5 MB; a 10 MB file
            // gives 0.5 MB, so 2 MB is used. Until setTotalBytes is called the total is 0, which
            // also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% or 2 MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                notifyProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    private void notifyDownloading(String fromUri, String toUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.jalil_palermo.extra.PROGRESS_BYTES", progressBytes);
        // This is the value stored by setTotalBytes, or 0 if Downloader never set it.
        intent.putExtra("com.soltevo.jalil_palermo.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloaded(String fromUri, String toUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fromUri);
        intent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(intent);
    }
}
