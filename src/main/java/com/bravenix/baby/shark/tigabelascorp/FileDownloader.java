/*
 * Runs file downloads one request at a time on the service's worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the source URI, target path, accept header, rejected
 * MIME types and overwrite flag from the intent extras. downloadFile then resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to FileFetcher with a ProgressReporter that
 * sends PROGRESS broadcasts. onStartCommand runs on the main thread and cancels the current
 * download by setting volatile flags that the worker and reporter read. Each broadcast carries the
 * request's extras, so receivers can match it to their request.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written on the main thread by onStartCommand or onDestroy and read by the worker after
     * downloadFile returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelRequested;
    /**
     * These hold the request being handled; the worker writes them and onStartCommand reads them
     * to decide whether a CANCEL applies to it.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /** Set when onStartCommand has broadcast CANCELLED, so the worker does not send it again. */
    private volatile boolean cancelBroadcastSent;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; its cancelled flag is how a cancel reaches FileFetcher while a
     * transfer is still running.
     */
    volatile ProgressReporter reporter;

    /**
     * Listener given to FileFetcher.fetch; it is told the total size, says how many bytes to wait
     * between callbacks, and answers each callback with whether the download was cancelled.
     */
    private final class ProgressReporter implements FileFetcher.FetchListener {
        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final int getProgressStep() {
            // report every 5% of the total, but at least every 2 MB
            int minStep = 2 * 1024 * 1024;
            // For 100 MB the step is 5 MB; for 10 MB, 5% is 0.5 MB, so the 2 MB floor applies; a
            // total left at 0 also gives 2 MB.
            return Math.max((int) (totalBytes * .05), minStep);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no more PROGRESS broadcasts go out, and the true return reports
            // the cancel to the fetcher.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the target File on success, or unchanged when it already exists and overwrite is
     * false; returns null when either argument is null or the fetch throws IOException. It throws
     * IllegalArgumentException when toPath is a directory and no name can be guessed from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            result = new File(toPath);
            if (result.isDirectory()) {
                // For a URI ending in /song.mp3 and a directory toPath, the file becomes
                // toPath/song.mp3.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                result = new File(result, filename);
            }
            // When the file exists and overwrite is false, nothing is fetched and no DOWNLOADING
            // is sent; the caller still reports the existing file as DOWNLOADED.
            if (overwrite || !result.exists()) {
                // acquire a WIFI lock so we can download while device is sleeping
                WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the one release in finally frees it; an
                        // UnsupportedOperationException from acquire is only logged and the
                        // download goes on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloadingMessage(fromUri, result.getAbsolutePath(), originalIntent);
                    // Assigned before the blocking fetch so that a cancel arriving mid-transfer
                    // can reach this reporter through the field.
                    reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                    FileFetcher.fetch(fromUri, result, acceptHeader, unacceptableMimeTypes, reporter);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    result = null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        // release the lock
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Extras from the request are copied first, so the FROM_URI put afterwards replaces any value
     * the request carried under that key.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * totalBytes is whatever setTotalBytes last set, or 0 if the fetcher never set it.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent just before the transfer starts, with the resolved absolute path rather than the
     * requested toPath.
     */
    private void broadcastDownloadingMessage(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloadedMessage(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * In the invalid-parameters case fromUri may itself be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any onStartCommand, so both the main thread and the worker can broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running fetch learn of the cancel through onProgress and keeps
        // the worker from sending DOWNLOADED.
        cancelRequested = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL reaches the queue only when onStartCommand matched no download, so there is
        // nothing left to do.
        if ("com.bravenix.baby.shark.tigabelascorp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        downloadUri = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.bravenix.baby.shark.tigabelascorp.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bravenix.baby.shark.tigabelascorp.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing overwrite defaults to true, so an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.OVERWRITE", true);
        if (downloadUri != null && toPath != null) {
            File downloaded = downloadFile(downloadUri, toPath, acceptHeader, unacceptable, overwrite, intent);       // this is a blocking call
            // Checked before the result, so a cancelled request reports CANCELLED even if the file
            // was written; once only, when onStartCommand has not reported it already.
            if (cancelRequested) {
                if (!cancelBroadcastSent) {
                    broadcastCancelled(downloadUri, intent);
                }
            } else if (downloaded != null) {
                broadcastDownloadedMessage(downloadUri, downloaded.getAbsolutePath(), intent);
            }
        } else {
            // A missing URI or target path gives an ERROR with the invalid-parameters message and
            // no download.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.bravenix.baby.shark.tigabelascorp.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI");
                long ts = intent.getLongExtra("com.bravenix.baby.shark.tigabelascorp.extra.TIMESTAMP", 0);
                boolean ok = true;
                // A cancel stamped 100 against a download stamped 200 is older and ignored; if
                // either stamp is 0 the check is skipped.
                if (ts != 0 && timestamp != 0 && ts < timestamp) {
                    ok = false;   // cancel request is older than the current download request
                }
                // A CANCEL without FROM_URI cancels whatever is running; an empty URI never
                // matches; otherwise the URI must equal the current one and the cancel must not be
                // older.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(downloadUri) && ok)) {
                    // Set before cancelRequested, so a worker that sees cancelRequested also sees
                    // this flag through volatile ordering and does not broadcast CANCELLED twice.
                    cancelBroadcastSent = true;
                    cancelRequested = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    // Returning here without calling super means the matched CANCEL is never
                    // queued for onHandleIntent.
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }

        // The super call queues every download intent, and a CANCEL that matched none so that the
        // service still stops after it; onHandleIntent skips the CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
