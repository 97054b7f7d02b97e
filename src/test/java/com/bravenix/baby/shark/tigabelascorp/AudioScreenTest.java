/*
 * Drives the two audio screens end to end against one real AudioService bound by AudioBinding and
 * one Audio309079_PlaylistManager. Robolectric only queues the services a screen starts, so pump
 * idles the main looper and hands each queued intent to the matching service by hand until the
 * queue is empty. ShadowMediaPlayer makes every track 61 s long, and idleFor moves the looper
 * clock to let progress, blinking and seeking happen. Most tests loop over both screens with the
 * same service, so each pass ends with the stop option and the next screen starts from a stopped
 * player.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The audio screens driven as a user would: rows, control buttons, seek bar, options and row
 * menus, with AudioService and the playlist managers receiving what the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Prefix of the screens' preferences file name.
     */
    private static final String X = "com.bravenix.baby.shark.tigabelascorp.";
    private Application app;
    private AudioService service;
    /**
     * Built but never started; pump calls onHandleIntent directly, so its work runs on the test
     * thread.
     */
    private Audio309079_PlaylistManager manager;

    @Before
    public void setUp() {
        MediaServer.start();
        // Every track lasts 61 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        app = RuntimeEnvironment.getApplication();
        service = AudioBinding.bind(app);
        manager = Robolectric.buildService(Audio309079_PlaylistManager.class).create().get();
    }

    /** Runs posted work and hands the intents the screens start to their services. */
    private void pump() {
        // Handles at most 50 intents, idling before each so that work posted while the last one
        // was handled can queue more. Intents for other services are taken and dropped.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // An implicit intent has no component; it maps to "" and is dropped.
            String name = (intent.getComponent() != null) ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, i);
            } else if (name.equals(Audio309079_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
        }
    }

    /** The twin screens: a plain list and an expandable one. */
    private static final Class<?>[] SCREENS = {Audio185475.class, Audio309079.class};

    private <T extends Activity> T open(Class<T> screen) {
        // setup runs the activity through create, start and resume; pump then delivers what the
        // screen started on the way.
        T activity = Robolectric.buildActivity(screen).setup().get();
        pump();
        return activity;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A view holder is found only for rows laid out, so the index must be on screen.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void option(Activity screen, int id) {
        // Options are reached through the toolbar's menu, as the screens put them there.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        pump();
    }

    private static String sharedText(Activity screen) {
        // Pops the next started activity; it must be a plain-text ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Playing means the service state, the title in the controls, and pause shown in place of
     * play.
     */
    private void assertPlaying(Activity screen, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * The filter a row icon is expected to carry: the colour tinting with SRC_IN.
     * PorterDuffColorFilter equality compares colour and mode.
     */
    private static PorterDuffColorFilter tint(Activity screen, int color) {
        return new PorterDuffColorFilter(screen.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void listShowsTracksAndTappingARowPlaysIt() {
        Audio185475 screen = open(Audio185475.class);
        // The plain screen lists 4 tracks; index 2 is the remote one.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote tone", text(row(screen, 2), R.id.track_row_title));
        row(screen, 1).performClick();
        pump();
        assertPlaying(screen, "Tone 660 Hz");
        View controls = screen.findViewById(R.id.music_controls);
        // 61000 ms is 61 s, so TimeFormat gives 1 min and 1 s, "1:01".
        assertEquals("1:01", text(controls, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(61000, seekBar.getMax());
        // After 3.5 s the bar must be within 500 ms of 3000; "0:03" shows that the position is
        // between 3000 and 3999 ms.
        idleFor(3500);
        assertEquals(3000, seekBar.getProgress(), 500);
        assertEquals("0:03", text(controls, R.id.time_current));
        // The rows' play-state icons: playing, and not current.
        ImageView playing = (ImageView) row(screen, 1).findViewById(R.id.track_row_state);
        // The playing row's icon is tinted with the accent colour; a row that is not current is
        // not.
        assertEquals(tint(screen, R.color.accent), playing.getColorFilter());
        assertFalse(tint(screen, R.color.accent).equals(
                ((ImageView) row(screen, 0).findViewById(R.id.track_row_state)).getColorFilter()));
    }

    @Test
    public void expandedListShowsItsTracksAndRefreshSpinsWhileExpanding() {
        Audio309079 screen = open(Audio309079.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The M3U entry became the two tracks it lists.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Live stream", text(row(screen, 4), R.id.track_row_title));
        row(screen, 0).performClick();
        pump();
        assertPlaying(screen, "Tone 330 Hz");

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Expanding the refresh item's action view shows the spinner; it stays expanded until pump
        // lets the manager finish, and the list still has 5 rows after that.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        pump();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type.asSubclass(Activity.class));
            row(screen, 0).performClick();
            pump();
            idleFor(2000);
            click(screen, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            int position = service.getPosition();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            View time = screen.findViewById(R.id.time_current);
            // While paused the time is hidden after 600 ms and shown again 500 ms later.
            idleFor(600);
            assertEquals(View.INVISIBLE, time.getVisibility());
            idleFor(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            idleFor(500);
            click(screen, R.id.play);
            assertPlaying(screen, text(row(screen, 0), R.id.track_row_title));
            // After resume it stays visible, including a second later, so the blinking has
            // stopped.
            assertEquals(View.VISIBLE, time.getVisibility());
            // Resumed where it paused.
            assertEquals(position, service.getPosition(), 100);
            idleFor(1000);
            assertEquals(View.VISIBLE, time.getVisibility());
            // Stops so the next screen in the loop starts stopped.
            option(screen, R.id.stop);
        }
    }

    @Test
    public void nextAndPreviousChangeTrackWithAndWithoutPlayback() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type.asSubclass(Activity.class));
            int last = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
            // Before any playback, the first track is current, so row 0 is activated.
            assertTrue(row(screen, 0).isActivated());
            // Without playback, next only moves the current track and starts nothing.
            click(screen, R.id.next);
            assertTrue(row(screen, 1).isActivated());
            assertFalse(row(screen, 0).isActivated());
            assertFalse(service.isPlaying());
            click(screen, R.id.prev);
            // From index 1, the first prev goes to 0 and the second wraps to the last index.
            click(screen, R.id.prev);
            assertTrue(row(screen, last).isActivated());

            // Once a row is playing, next and prev keep playing the new track.
            row(screen, 0).performClick();
            pump();
            click(screen, R.id.next);
            assertPlaying(screen, text(row(screen, 1), R.id.track_row_title));
            click(screen, R.id.prev);
            assertPlaying(screen, text(row(screen, 0), R.id.track_row_title));
            option(screen, R.id.stop);
        }
    }

    @Test
    public void stopFromTheOptionsMenuResetsTheControls() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type.asSubclass(Activity.class));
            row(screen, 0).performClick();
            pump();
            idleFor(2000);
            option(screen, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            View controls = screen.findViewById(R.id.music_controls);
            assertEquals("0:00", text(controls, R.id.time_current));
            assertEquals("No track", text(controls, R.id.track_title));
            assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() {
        for (Class<?> type : SCREENS) {
            // Clears the screen's preferences so shuffle and repeat start from their defaults in
            // each pass.
            app.getSharedPreferences(X + "AudioActivity", 0).edit().clear().commit();
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
            Activity screen = controller.get();
            pump();
            click(screen, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            click(screen, R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
            // Starting at values()[0], click i+1 lands on values()[(i + 1) % 3], so the third
            // click returns to the first mode.
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            for (int i = 0; i < 3; i++) {
                click(screen, R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[(i + 1) % 3], service.getRepeatMode());
            }
            // The options menu sets the modes directly, not by cycling.
            option(screen, R.id.repeat_mode_all);
            option(screen, R.id.shuffle_mode_on);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

            // The screen is destroyed and a new one opened; its menu must still show both modes
            // checked.
            controller.pause().stop().destroy();
            screen = open(type.asSubclass(Activity.class));
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type.asSubclass(Activity.class));
            row(screen, 0).performClick();
            pump();
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // Press and release at the middle of the track.
            float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft()
                    - seekBar.getPaddingRight()) / 2f;
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Down and up at the same point and time make a tap at the middle: half of 61000
                // is 30500, within 500 ms, shown as "0:30".
                seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, seekBar.getHeight() / 2f, 0));
            }
            pump();
            assertEquals(30500, service.getPosition(), 500);
            assertEquals("0:30", text(screen.findViewById(R.id.music_controls), R.id.time_current));
            option(screen, R.id.stop);
        }
    }

    @Test
    public void shareSendsTheTrackFromTheRowMenuAndTheNowPlayingOneFromTheOptionsMenu() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type.asSubclass(Activity.class));
            // With nothing playing, the options share sends the current track, row 0, by title
            // only.
            option(screen, R.id.share);
            assertEquals("Listening to " + text(row(screen, 0), R.id.track_row_title), sharedText(screen));

            // The remote track, second to last in both lists.
            int remote = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 2;
            // Long press opens the row's context menu, which Robolectric shows as a dialog; its
            // "Share" item is found by its text.
            assertTrue(row(screen, remote).performLongClick());
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            for (int i = 0; i < menu.getListView().getCount(); i++) {
                if ("Share".equals(menu.getListView().getItemAtPosition(i).toString())) {
                    shadowOf(menu).clickOnItem(i);
                }
            }
            // A remote track is shared with its URL after the title.
            String text = "Listening to Remote tone http://127.0.0.1:18089/media/tone.ogg";
            assertEquals(text, sharedText(screen));

            // Playing the remote track makes the options share send the same text.
            row(screen, remote).performClick();
            pump();
            option(screen, R.id.share);
            assertEquals(text, sharedText(screen));
            option(screen, R.id.stop);
        }
    }
}
