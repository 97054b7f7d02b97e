/*
 * Tests the two playlist managers, Audio185475_PlaylistManager and Audio309079_PlaylistManager,
 * mostly by calling onHandleIntent on the test thread and then idling the main looper so that the
 * local broadcasts they send are delivered. Helpers record those broadcasts as short strings, or
 * collect the status that the Audio309079 manager reports after each request. The tests compare
 * the resulting sequences for load, expand, cancel and error cases. A fresh LocalBroadcastManager
 * before each test keeps one test's receivers from recording another test's broadcasts.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are a manager's prefix plus "action." or "broadcast." and a name,
     * while the extras share one prefix for both managers.
     */
    private static final String P185 = "com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.";
    private static final String P309 = "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.";
    private static final String EXTRA = "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Screens left by earlier tests stay registered in the static LocalBroadcastManager: drop it. */
    @Before
    public void freshBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the started PlaylistManager intents, as its worker would; the statuses they end in. */
    private List<PlaylistStatus> runManager() {
        List<PlaylistStatus> statuses = new ArrayList<>();
        Audio309079_PlaylistManager manager = Robolectric.buildService(Audio309079_PlaylistManager.class).create().get();
        Intent intent;
        // Each getNextStartedService call removes the intent from the queue, so intents for other
        // services are dropped here, and intents started during handling are picked up by the same
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio309079_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
                // The status is read after each intent, so the list holds one entry per handled
                // intent, e.g. two handled intents give two statuses such as [NOT_FOUND, SAVED].
                statuses.add(Audio309079_PlaylistManager.readStatus(app));
                // Local broadcasts are posted to the main looper, so idling delivers them before
                // the next intent runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return statuses;
    }

    private List<String> record(String prefix) {
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category that an intent carries, so adding the default category
        // lets intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the action's last segment and appends the STATUS extra when present, e.g.
                // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
        return got;
    }

    private void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected in IntentService, so it is reached through the concrete
        // subclass, which sits in this package.
        if (manager instanceof Audio185475_PlaylistManager) {
            ((Audio185475_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Audio309079_PlaylistManager) manager).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandableScreenExpandsAndSavesThenLoadsTheFreshCopy() {
        AudioBinding.bind(app);
        ActivityController<Audio309079> first = Robolectric.buildActivity(Audio309079.class).setup();
        // The first run of the screen's requests ends in NOT_FOUND and then SAVED, after which the
        // recycler shows five rows.
        assertEquals("[NOT_FOUND, SAVED]", runManager().toString());
        RecyclerView rows = first.get().findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        first.pause().stop().destroy();
        // Drains whatever the teardown started, so the second screen's statuses start clean.
        runManager();

        Audio309079 again = Robolectric.buildActivity(Audio309079.class).setup().get();
        // The copy saved for the first screen now reads as FRESH, and the list again has five
        // rows.
        assertEquals("[FRESH, SAVED]", runManager().toString());
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void loadIsFreshWithinTheMaxAgeElseStaleOrNotFound() throws Exception {
        IntentService manager = Robolectric.buildService(Audio185475_PlaylistManager.class).create().get();
        List<String> got = record(P185);
        // With a 60000 ms max age, the first load finds no file and reports NOT_FOUND, and the
        // second finds the copy just written and loads it.
        Intent load = new Intent(P185 + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        handle(manager, load);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "screen";
        new Playlist.Storage(builder.build()).write(app, "p.json");
        handle(manager, load);
        assertEquals("screen", Audio185475_PlaylistManager.getCurrentPlaylist().id);
        File file = new File(app.getFilesDir(), "p.json");
        // Ages of 120000 and -120000 ms put savedTime two minutes in the past and two minutes in
        // the future, and both are reported as STALE.
        for (long age : new long[] {120000L, -120000L}) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            json.put("savedTime", System.currentTimeMillis() - age);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
            handle(manager, load);
        }
        // buildLoadIntent, with no max age given here, loads the copy whose savedTime is still two
        // minutes ahead.
        handle(manager, Audio185475_PlaylistManager.buildLoadIntent(app, "p.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, "
                + "PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED]", got.toString());
    }

    @Test
    public void unreadableCopyIsALoadError() throws Exception {
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
        for (String prefix : new String[] {P185, P309}) {
            IntentService manager = (prefix == P185)
                    ? Robolectric.buildService(Audio185475_PlaylistManager.class).create().get()
                    : Robolectric.buildService(Audio309079_PlaylistManager.class).create().get();
            List<String> got = record(prefix);
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
            assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", got.toString());
        }
    }

    @Test
    public void cancelEndsLoadAndExpandWithOneCancelledError() {
        for (String prefix : new String[] {P185, P309}) {
            IntentService manager = (prefix == P185)
                    ? Robolectric.buildService(Audio185475_PlaylistManager.class).create().get()
                    : Robolectric.buildService(Audio309079_PlaylistManager.class).create().get();
            List<String> got = record(prefix);
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = "screen";
            Audio185475_PlaylistManager.setCurrentPlaylist(builder.build());
            Audio309079_PlaylistManager.setCurrentPlaylist(builder.build());
            // CANCEL goes through onStartCommand while LOAD and EXPAND are handled directly, and
            // each of them then ends in one ERROR broadcast with its own CANCELLED status.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
            handle(manager, new Intent(prefix + "action.EXPAND"));
            assertEquals("[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", got.toString());
        }
    }
}
