/*
 * Robolectric tests of AudioCacheService: a download through FileDownloader that is cached,
 * autoplayed and deleted, a cache hit, download errors, and the cache file saved by
 * AudioCacheSaver, reloaded by AudioCacheLoader and merged. Robolectric only queues the services
 * the code under test starts, so runNext pops the next queued intent and builds and starts that
 * service for real. Every AudioCache broadcast lands in the seen list, and await idles the main
 * looper until the wanted one arrives. setUp clears two static singletons first, so a test never
 * sees receivers or cache maps left by an earlier one.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name used here.
     */
    static final String P = "com.bravenix.baby.shark.tigabelascorp.";
    static final String TONE = "http://127.0.0.1:18089/media/tone.ogg";
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Collects broadcasts in arrival order; await removes what it takes, so a second await for the
     * same name waits for a new broadcast.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        // Services that other tests left created keep their receivers in the shared manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this, isCached could be answered by a map registered in an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast that carries the default category matches only a filter that lists it; one
        // with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys whichever service the controller holds now, since a test may rebuild it, and
        // only then drops the receiver.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the next service the app asked for, which must be of this class. */
    static <T extends Service> T runNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 go to onStartCommand, as for a first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Idles the main looper until a broadcast whose action ends with this name arrives, and takes it. */
    static Intent await(List<Intent> seen, String name) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep, about 10 s. LocalBroadcastManager delivers
        // through the main looper, so each round idles it before looking.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : seen) {
                // Matching the suffix with its dot keeps "DOWNLOADED" from matching a
                // ".DOWNLOADING" intent.
                if (intent.getAction().endsWith("." + name)) {
                    // Removing during the for-each is fine only because the method returns at
                    // once.
                    seen.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + name);
        // Never reached, since fail throws.
        return null;
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    @Test
    public void downloadIsCachedAutoplaysAndDeletes() throws Exception {
        // AUTOPLAY_INTENT: once the download ends, this intent for AudioService must be started
        // (its action is checked below).
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY").setClassName(app, P + "AudioService"), 0);
        service.onStartCommand(download(TONE).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runNext(FileDownloader.class);
        await(seen, "DOWNLOADING");
        File file = new File(await(seen, "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(TONE));
        assertEquals(file.getPath(), service.getPath(TONE));
        // The downloaded file must be exactly as long as the stub file.
        assertEquals(new File("stubs/media/tone.ogg").length(), file.length());
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: answered at once, with no download and no notification left behind.
        service.onStartCommand(download(TONE), 0, 2);
        await(seen, "ALREADY_IN_CACHE");
        // The cache hit starts no FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TONE), 0, 3);
        await(seen, "DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(TONE));
        // After the delete, a new download request must carry OVERWRITE=true in the intent it
        // starts.
        service.download(TONE, true, false, null);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));
    }

    @Test
    public void screensBindTheCacheAndMergeTheirOwnFiles() {
        // The screens bind to this test's service, so their setCurrentCache and merge calls reach
        // it.
        AudioBinding.bind(app, service);
        Set<String> loads = new TreeSet<>();
        // Each entry joins the file name and the merge flag, so the set compares the pairs. Both
        // screens load the shared file, and the TreeSet keeps it once; each screen merges its own
        // file.
        for (Class<? extends Activity> screen : List.of(Audio185475.class, Audio309079.class)) {
            Robolectric.buildActivity(screen).setup().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every intent the screen started and keeps only the loader intents.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
                    loads.add(intent.getStringExtra(P + "extra.FILENAME")
                            + intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
                }
            }
        }
        assertEquals(Set.of("audio_cache.datfalse", "Audio185475_cache.dattrue", "Audio309079_cache.dattrue"), loads);
    }

    @Test
    public void htmlPageAndDeadUrlAreErrors() throws Exception {
        // A page that is not audio and a missing file must each end in ERROR, with ERROR status,
        // no file left and the foreground notification gone.
        for (String url : new String[] {"http://127.0.0.1:18089/page.html", "http://127.0.0.1:18089/media/none.ogg"}) {
            service.download(url, false, false, null);
            runNext(FileDownloader.class);
            Intent error = await(seen, "ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.hasExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getPath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cacheFileSurvivesRestartAndMerges() throws Exception {
        String name = "round_trip.dat";
        // Starts a load of a file that does not exist yet, so the loader answers ERROR.
        service.setCurrentCache(name);
        runNext(AudioCacheLoader.class);
        await(seen, "ERROR"); // no cache file yet
        // Marks TONE as downloaded with progress 1234, to be checked after the reload.
        service.setStatus(TONE, CacheItem.Status.DOWNLOADED);
        service.setDownloaded(TONE, true);
        service.updateProgress(TONE, 1234);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // A change made once the save has started counts as unsaved, so a save-if-changed follows.
        Thread.sleep(5);
        service.setStatus(TONE + "?later", CacheItem.Status.QUEUED);
        runNext(AudioCacheSaver.class);
        assertEquals(name, await(seen, "SAVED").getStringExtra(P + "extra.FILENAME"));
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        runNext(AudioCacheSaver.class);
        await(seen, "SAVED");

        // A new process: no map is registered until the screen sets the current cache.
        controller.destroy();
        // Drops the map kept statically across service instances, so the new instance must read
        // the file.
        AudioCacheService.putCacheMap(name, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentCache(name);
        runNext(AudioCacheLoader.class);
        await(seen, "LOADED");
        assertTrue(service.isCached(TONE));
        assertEquals(1234, service.getItem(TONE).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TONE).status);

        // A screen's older cache file is merged in, then deleted.
        String other = "http://127.0.0.1:18089/media/other.ogg";
        // Written straight to disk, as a screen's older cache file would be.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded(other, true);
        old.write(app, "screen_cache.dat");
        service.mergeCache("screen_cache.dat");
        runNext(AudioCacheLoader.class);
        await(seen, "LOADED");
        assertTrue(service.isCached(other) && service.isCached(TONE));
        // The file is deleted after LOADED is sent, so this waits up to 500 rounds of 10 ms for it
        // to go.
        for (int i = 0; i < 500 && app.getFileStreamPath("screen_cache.dat").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("screen_cache.dat").exists());
    }
}
