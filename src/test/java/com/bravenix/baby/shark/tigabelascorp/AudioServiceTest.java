/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand directly
 * and checking their state, their foreground notification and the local broadcasts they send. The
 * MediaPlayer shadows report one-second tracks, so moving the paused main looper on by 1100 ms
 * carries playback past a track's end. A receiver registered in setUp turns each broadcast into a
 * short string in events. Tests compare that list, clearing it between steps, to pin the order of
 * broadcasts. send() pairs each command with a looper idle, so work the service posts to the main
 * thread has run before the asserts.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the services' action, extra and broadcast names; for example, a
     * broadcast action is X + "broadcast.STATE_CHANGED".
     */
    private static final String X = "com.bravenix.baby.shark.tigabelascorp.";
    private Application app;
    /**
     * One entry per broadcast received, in arrival order; the receiver from setUp fills it, and
     * tests clear it before the steps whose broadcasts they check.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // An intent carrying the default category matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and the ten characters of "broadcast.", so X +
                // "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
                String a = intent.getAction().substring(X.length() + 10);
                String state = intent.getStringExtra(X + "extra.STATE");
                String text = intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT");
                // State broadcasts are recorded by the state's name alone, such as "Playing". Text
                // broadcasts are recorded as action:text, such as "NOW_PLAYING_TEXT_CHANGED:Tone
                // 660 Hz". Any other broadcast is recorded by its action.
                events.add(state != null ? state : text != null ? a + ":" + text : a);
            }
        }, filter);
    }

    /**
     * Builds the playlist from the Audio185475 resource arrays; its id is the class name that the
     * deferred-play test expects the service to end up holding.
     */
    private static Playlist list(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Audio185475/playlist_660395_495624_185475";
        builder.id = Audio185475.class.getName();
        return builder.withResources(context, R.array.Audio185475_track_files, R.array.Audio185475_track_titles,
                R.array.Audio185475_track_descriptions, R.array.Audio185475_track_types).build();
    }

    /**
     * Delivers action with a track index, where the tests pass -1 for actions on the current
     * track, then runs the main looper so the command's posted work is done before the caller
     * asserts.
     */
    private void send(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(X + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due; the clock does not move, so a track's one-second end is
        // never reached here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseSkipRewindStopWithBroadcasts() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list(service));
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // One play from a fresh service goes Preparing, then the track change and its title, then
        // Playing with a first position update.
        assertEquals("[Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:Tone 660 Hz, Playing, POSITION_CHANGED]",
                events.toString());
        assertEquals(1000, service.getDuration());
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString()
                .startsWith("Tone 660 Hz (playing"));

        events.clear();
        // Resuming the same index after a pause brings no TRACK_CHANGED or text broadcast, only
        // the state and position ones.
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 1);
        assertEquals("[Paused, Playing, POSITION_CHANGED]", events.toString());

        // Skipping from index 1 lands on the next track, which is a remote url, so the service
        // reports streaming.
        send(service, service.getSkipAction(), -1);
        assertEquals("http://127.0.0.1:18089/media/tone.ogg", service.getCurrentItem().url);
        assertTrue(service.isStreaming());
        // Two rewinds from there return to the track titled Tone 440 Hz.
        send(service, service.getRewindAction(), -1);
        send(service, service.getRewindAction(), -1);
        assertEquals("Tone 440 Hz", service.getTrackTitle());

        events.clear();
        send(service, service.getStopAction(), -1);
        // Stopping clears the now-playing text, resets the position to -1 and removes the
        // foreground notification.
        assertEquals("[Stopped, NOW_PLAYING_TEXT_CHANGED:]", events.toString());
        assertEquals(-1, service.getPosition());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = list(service);
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Each idleFor of 1100 ms passes the 1000 ms track end once.
        send(service, service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ONE_TRACK replays the finished track instead of moving on.
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ALL_TRACKS the end of index 3 wraps to 0, so index 3 is the list's last track.
        assertEquals(0, playlist.getCurrentIndex());

        send(service, service.getPlayAction(), 3);
        // The mode changes after play has started, so it is read when the track ends; OFF stops
        // there and keeps the index.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void focusLossPausesAndOnlyAPassingLossResumes() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list(service));
        send(service, service.getPlayAction(), 0);
        // Play has taken focus before any change is simulated.
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // The listener is called directly, in place of the AudioManager.
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // A permanent loss pauses too, but the gain that follows leaves the service paused.
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardActions() {
        SoundboardService sound = Robolectric.buildService(SoundboardService.class).create().get();
        sound.setPlaylist(list(sound));
        // Soundboard commands use this action prefix rather than the get...Action() names.
        String a = X + "soundboard.action.";
        send(sound, a + "PLAY", 0);
        sound.seekTo(600);
        idle();
        assertEquals(600, sound.getPosition());
        // A second PLAY of the index already playing starts it over, so the position drops back
        // below 600.
        send(sound, a + "PLAY", 0);
        assertTrue(sound.isPlaying());
        assertTrue(sound.getPosition() < 600);
        // Each conditional action is sent in the state its name asks for, so both take effect.
        send(sound, a + "PAUSE_IF_PLAYING", -1);
        assertTrue(sound.isPaused());
        send(sound, a + "PLAY_IF_PAUSED", -1);
        assertTrue(sound.isPlaying());
        // From index 0: skip to 1, skip to 2, rewind back to 1.
        send(sound, a + "SKIP", -1);
        send(sound, a + "SKIP", -1);
        send(sound, a + "REWIND", -1);
        assertEquals(1, sound.getPlaylist().getCurrentIndex());
        send(sound, a + "PAUSE", -1);
        assertTrue(sound.isPaused());
        // URL carries the address as the intent's data, not a track index, and the service then
        // uses the address as the title.
        sound.onStartCommand(new Intent(a + "URL", Uri.parse("http://127.0.0.1:18089/media/tone.ogg")), 0, 1);
        idle();
        assertEquals("http://127.0.0.1:18089/media/tone.ogg", sound.getTrackTitle());
        assertTrue(sound.isPlaying());
        send(sound, a + "STOP", -1);
        assertTrue(sound.isStopped());
        // After STOP the service holds no audio focus.
        assertEquals(AudioService.FocusState.NoFocus, sound.focusState);
        // events was never cleared in this test: the soundboard broadcast Playing at some point
        // but never a position update.
        assertTrue(events.contains("Playing") && !events.contains("POSITION_CHANGED"));
    }

    @Test
    public void deferredPlayLoadsTheSavedPlaylistThenPlaysItsTrack() throws Exception {
        // Saves the playlist to a file first; the service learns of it only through the load
        // intent below.
        new Playlist.Storage(list(app)).write(app, "Audio185475_playlist.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The play intent names a playlist the service does not hold. It carries a title to show
        // meanwhile and a PendingIntent that starts the manager service to load the saved file.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(X + "extra.TRACK_INDEX", 2)
                .putExtra(X + "extra.PLAYLIST_ID", Audio185475.class.getName())
                .putExtra(X + "extra.TITLE", "Remote tone")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio185475_PlaylistManager.buildLoadIntent(app, "Audio185475_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        idle();
        // Until the playlist arrives, only the supplied title is broadcast, with no state or track
        // change yet.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED:Remote tone]", events.toString());

        // Robolectric records the PendingIntent's service start instead of running it, so it is
        // handed to a manager built here.
        Intent load = shadowOf(app).getNextStartedService();
        Audio185475_PlaylistManager manager = Robolectric.buildService(Audio185475_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
        idle();
        // Loading gives the service the saved playlist, and the deferred play then goes ahead
        // under the given title.
        assertEquals(Audio185475.class.getName(), service.getPlaylist().id);
        assertEquals("Remote tone", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }
}
