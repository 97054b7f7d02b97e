/*
 * Tests the "Track info" entry of a row's context menu against the local media server: for an
 * asset track, a remote track, a live stream, a lookup cut short by recreation, and a failed
 * metadata read. It also tests the parser for the stream's comma-separated status line. setUp
 * starts the server and binds audio. Each UI test opens a screen, long-clicks a row and picks the
 * entry. trackInfo then idles the main looper until an info dialog or a toast appears.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows' "Track info" for an asset track, a remote track and a live stream, the stream status
 * line's parser, and a failed fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Application app;

    @Before
    public void setUp() {
        // Starting the server here means every test's fetch can reach it, whichever test runs
        // first.
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        AudioBinding.bind(app);
    }

    /** Audio309079 once its playlist manager has loaded and expanded its list. */
    private ActivityController<Audio309079> open309079() {
        ActivityController<Audio309079> screen = Robolectric.buildActivity(Audio309079.class).setup();
        // Robolectric only records started services, so each queued intent is taken in turn. Only
        // the playlist manager is run by hand, and the looper is idled after each intent so that
        // its results reach the screen and can queue further intents.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(Audio309079_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio309079_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /** Chooses "Track info" in the row's context menu. */
    private static void chooseTrackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition returns null. The tall bounds keep rows up to position
        // 4, the highest the tests pick, bound.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // This clicks each entry titled "Track info". If none matches, nothing happens, and
        // trackInfo just runs out its loop.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if ("Track info".equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog or a toast. */
    private static Dialog trackInfo(Activity screen, int row) throws InterruptedException {
        chooseTrackInfo(screen, row);
        // The lookup finishes off the main thread, so this polls up to 500 times at 20 ms each,
        // about 10 seconds. It stops at the first toast or the first support-library AlertDialog.
        // That dialog is the info dialog, because the context menu is a framework AlertDialog.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0
                && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout this is still the context menu, so the callers' assertions fail there.
        return ShadowDialog.getLatestDialog();
    }

    /** A row's text, or null when the row is hidden. */
    private static String shown(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // INVISIBLE and GONE both give null, and an id missing from the dialog throws a
        // NullPointerException.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTitleAndDescriptionAlsoAfterRecreation() throws Exception {
        ActivityController<Audio185475> controller = Robolectric.buildActivity(Audio185475.class).setup();
        Dialog info = trackInfo(controller.get(), 0);
        assertTrue(info.isShowing());
        assertEquals("Tone 440 Hz", shown(info, R.id.title_text));
        assertEquals("A one-second 440 Hz tone.", shown(info, R.id.description_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));

        // Recreating the activity checks that the info dialog, already showing, is restored on the
        // new instance with the same content.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 440 Hz", shown(info, R.id.title_text));
    }

    @Test
    public void assetLookupRecreatedBeforeThePlaylistLoadsStillShowsInfo() {
        ActivityController<Audio309079> controller = open309079();
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask bodies are collected here instead of run, so the recreate below happens while
        // the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        chooseTrackInfo(controller.get(), 0);
        // Recreated while the lookup runs, the new screen's playlist is still being loaded when the
        // system restores and prepares the lookup's dialog (which Robolectric leaves to the test).
        controller.recreate();
        controller.get().showDialog(3);
        // The lookups run only after the recreated screen has prepared the dialog, and idling then
        // delivers their results to it.
        lookups.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 330 Hz", shown(info, R.id.title_text));
    }

    @Test
    public void remoteTrackShowsTheFetchedResult() throws Exception {
        Dialog info = trackInfo(Robolectric.buildActivity(Audio185475.class).setup().get(), 2);
        assertTrue(info.isShowing());
        assertEquals("Remote tone", shown(info, R.id.title_text));
        assertEquals("A tone fetched from the media server.", shown(info, R.id.description_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // Holding this stream open makes the server count a listener, so the status shows at least
        // one current and one peak listener.
        InputStream listener = new URL("http://127.0.0.1:18089/stream").openStream();
        try {
            Dialog info = trackInfo(open309079().get(), 4);
            assertTrue(info.isShowing());
            assertEquals("Live stream\n\ntone", shown(info, R.id.title_text));
            // This test's connection is one of the listeners; other tests may have left some.
            assertTrue(shown(info, R.id.shoutcast_text).matches("Online\nListeners: [1-9]\\d* \\(1 unique\\)\n"
                    + "Peak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 22 kbps"));
        } finally {
            // Closing the connection lets the server's next write fail, and its finally block then
            // lowers the listener count.
            listener.close();
        }
    }

    @Test
    public void statusLineParser() {
        // The first six fields are current listeners, online, peak, max, unique and bitrate.
        // Everything after the sixth comma is the title, including its own commas, as "Baby, Shark
        // - Doo Doo" shows.
        TrackInfo info = HtmlParser.extractShoutcastInfo("http://host/stream",
                "<html><body>3,1,9,32,2,128,Baby, Shark - Doo Doo</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Baby, Shark - Doo Doo", info.getDetails());
        // A body without a status line, and a line with a non-numeric field, both give the shared
        // TrackInfo.empty() instance, compared by identity.
        assertSame(TrackInfo.empty(), HtmlParser.extractShoutcastInfo("u", "<html>Not found</html>"));
        assertSame(TrackInfo.empty(), HtmlParser.extractTrackInfo("u", "1,1,x,32,1,128,Song"));
    }

    @Test
    public void failedFetchShowsTheErrorToast() throws Exception {
        // Every file-descriptor source maps to the key "asset", so the exception registered below
        // is thrown by any asset metadata read. Row 1 should then toast its message and show no
        // info dialog.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"),
                new IllegalArgumentException("Unreadable tags"));
        Dialog dialog = trackInfo(Robolectric.buildActivity(Audio185475.class).setup().get(), 1);
        assertEquals("Unreadable tags", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog instanceof android.support.v7.app.AlertDialog);
    }
}
