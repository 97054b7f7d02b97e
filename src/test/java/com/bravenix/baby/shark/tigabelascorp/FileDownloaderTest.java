/*
 * Runs FileDownloader through its start commands and checks the local broadcasts it sends, first
 * directly and then through AudioCacheService's queue and cancel. MediaServer is started before
 * each test so the loopback urls answer. A receiver collects each downloader broadcast both as the
 * full intent in seen and as its last name segment in actions. Tests wait for broadcasts through
 * AudioCacheTest.await rather than assuming a command finishes inside onStartCommand.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = AudioCacheTest.P;
    private Application app;
    /**
     * Intents as received, so a test can read a broadcast's extras by its position.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Last segment of each action, in the same order as seen; for example, ...broadcast.PROGRESS
     * gives "PROGRESS".
     */
    private final List<String> actions = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        // Services that other tests left created keep their receivers in the shared manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The category and actions here must match what the downloader sends, or nothing reaches
        // the lists.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistered so the receiver, which holds this test's lists, does not outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent request(String action, String url) {
        // An explicit intent to FileDownloader. TO_PATH is the files folder, not a file, so the
        // downloader picks the file name itself. A null action starts a download.
        return new Intent(action, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath());
    }

    @Test
    public void downloadIntoFolderIsNamedFromUrl() throws Exception {
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(null, AudioCacheTest.TONE)).create().startCommand(0, 1);
        Intent done = AudioCacheTest.await(seen, "DOWNLOADED");
        File file = new File(app.getFilesDir(), "tone.ogg");
        // DOWNLOADED reports the full path it chose: the folder plus the url's last segment.
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
        // For this file the downloader sends a single PROGRESS, at index 1 of seen, whose byte
        // count equals the finished file's length.
        assertEquals(file.length(), seen.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));

        // A CANCEL for a url not downloading is no download: the next download is not preceded by an ERROR.
        controller.get().onStartCommand(request(P + "FileDownloader.action.CANCEL", "http://127.0.0.1:18089/x.ogg"), 0, 2);
        // Start id 3 follows the cancel's 2.
        controller.get().onStartCommand(request(null, AudioCacheTest.TONE), 0, 3);
        AudioCacheTest.await(seen, "DOWNLOADED");
        assertFalse(actions.contains("ERROR"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String stream = "http://127.0.0.1:18089/stream?FileDownloaderTest";
        File part = new File(app.getFilesDir(), "part");
        // Fetched directly first: with a step of one byte, the listener's onProgress answers true,
        // and afterwards no part file remains.
        FileFetcher.fetch(stream, part, null, null, new FileFetcher.FetchListener() {
            public void setTotalBytes(long bytes) {
            }

            public int getProgressStep() {
                return 1;
            }

            public boolean onProgress(long progressBytes) {
                return true;
            }
        });
        assertFalse(part.exists());

        // Through the cache service: its cancel reaches the running downloader, which answers at once.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.setCurrentCache("cancel_test.dat");
        // Consumes the earliest queued service start, so it is not taken for the one queueDownload
        // makes.
        shadowOf(app).getNextStartedService();
        service.queueDownload(stream);
        FileDownloader downloader = AudioCacheTest.runNext(FileDownloader.class);
        // Polls up to 500 times, 10 ms apart (about five seconds), until the cache file for the
        // stream exists. Each round idles the main looper so broadcasts reach the service.
        for (int i = 0; i < 500 && !new File(service.getPath(stream)).exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle before the status is read, so any broadcast posted in the last round has
        // reached the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(stream).status);
        service.cancelDownload(stream);
        // cancelDownload starts a service intent; it is handed to the downloader instance that is
        // running, with start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        AudioCacheTest.await(seen, "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(stream).status);
        // After the cancel, the cache service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(actions.contains("ERROR"));
        // Destroys the cache service so it does not stay created into later tests.
        controller.destroy();
    }
}
