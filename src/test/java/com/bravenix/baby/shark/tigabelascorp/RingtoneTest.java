/*
 * Drives setting a ringtone, notification or alarm sound the way a user would. Each test opens a
 * screen from the home list, builds a row's context menu, picks an entry and then runs the started
 * intent services on the test thread. The tests check the local broadcasts that SetRingtoneService
 * sends, the latest toast, the system default for each sound type and the MediaStore row behind
 * it. They also cover the write-settings dialog, a refused storage permission, live streams,
 * unmounted storage and a device without telephony.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String X = "com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.";
    private Application app;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty and holds only the
     * broadcast suffixes seen in that test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        MediaServer.start();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with storage permission granted and storage mounted, and tests that
        // need otherwise change this themselves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioBinding.bind(app);
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the part after the prefix, e.g. "RINGTONE_SET" or "ERROR".
                broadcasts.add(intent.getAction().substring(X.length()));
            }
        }, filter);
    }

    @Test
    public void ringtoneFromAssetTrack() {
        setsDefault(Audio185475.class, 0, "Tone 440 Hz", R.string.audio_context_menu_ringtone,
                RingtoneManager.TYPE_RINGTONE, "is_ringtone");
    }

    @Test
    public void notificationSoundFromRemoteFile() {
        setsDefault(Audio309079.class, 3, "Remote tone", R.string.audio_context_menu_notification_sound,
                RingtoneManager.TYPE_NOTIFICATION, "is_notification");
    }

    @Test
    public void alarmSoundFromAssetTrack() {
        setsDefault(Audio309079.class, 0, "Tone 330 Hz", R.string.audio_context_menu_alarm_sound,
                RingtoneManager.TYPE_ALARM, "is_alarm");
    }

    @Test
    public void missingTrackReportsError() {
        Intent request = new Intent(app, SetRingtoneService.class)
                .putExtra(X + "AUDIO_ITEM", new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.ASSET))
                .putExtra(X + "AUDIO_FOLDER", "Audio185475")
                .putExtra(X + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // The request is built directly rather than through a screen and is handled on the test
        // thread, and idling then delivers its broadcast and toast.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An empty external audio table shows that a failed request leaves no row behind.
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void withoutWriteSettingsGoesToSettingsThenOn() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = open(Audio185475.class);
        // With WRITE_SETTINGS errored, choosing alarm on row 1 shows a dialog instead of starting
        // the service.
        assertTrue(choose(screen, 1, R.string.audio_context_menu_alarm_sound));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button, and it sends the user to the settings screen
        // for this package.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(runStarted());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The screen acts on the permission itself, not on the result code: even a cancelled
        // result starts the service once the op is allowed, and the default alarm is then set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(runStarted());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedPermissionSetsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open(Audio309079.class);
        assertTrue(choose(screen, 0, R.string.audio_context_menu_ringtone));
        // Choosing ringtone without storage permission only requests the permission, and answering
        // with the request's own code and DENIED starts nothing.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(runStarted());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyGiveMessages() {
        Activity screen = open(Audio185475.class);
        // Row 3 of Audio185475 is refused with the live-stream message, which names the sound
        // type.
        assertTrue(choose(screen, 3, R.string.audio_context_menu_alarm_sound));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(choose(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Telephony gone: the ringtone entry is not offered, and a pending request is refused.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, choosing the entry stops at a permission request, which
        // stays pending across the phone type change.
        assertTrue(choose(screen, 0, R.string.audio_context_menu_ringtone));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(screen, 0, R.string.audio_context_menu_ringtone));
        // The grant arrives after telephony is gone, so the check made when the result comes in
        // refuses it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(runStarted());
    }

    /** Chooses the entry from the row's context menu, runs the service it starts, checks the default. */
    private void setsDefault(Class<? extends Activity> type, int row, String title, int entry, int ringtoneType,
            String column) {
        Activity screen = open(type);
        assertTrue(choose(screen, row, entry));
        // runStarted returns non-null only if SetRingtoneService was started.
        assertNotNull(runStarted());
        assertEquals("[RINGTONE_SET]", broadcasts.toString());

        // The default URI for the type points at the MediaStore row that the service added: its
        // flag column for this type is 1, its title is the track's, and its file holds more than
        // 1000 bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
        String[] columns = {column, "title", "_data"};
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(title, c.getString(1));
            assertTrue(new File(c.getString(2)).length() > 1000);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(title + " is now your "));
    }

    /** Opens the screen from the home screen's list, as the user does. */
    private Activity open(Class<? extends Activity> type) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // In the home list, position 2 opens Audio185475 and position 3 any other type, which
        // these tests use only for Audio309079.
        int position = type == Audio185475.class ? 2 : 3;
        list.performItemClick(null, position, position);
        Activity screen = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs the playlist requests that the new screen started, so the screen's playlist work is
        // done before a row's menu is built.
        runStarted();
        return screen;
    }

    /**
     * Runs the intent services the screen started, as the system would: the playlist manager and
     * SetRingtoneService. Returns SetRingtoneService's last request, or null.
     */
    private Intent runStarted() {
        Intent request = null;
        // Each call removes the intent from the queue, so intents for other services are dropped,
        // and a fresh service instance handles each intent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio309079_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio309079_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                request = i;
            }
            // Idling after each intent delivers its broadcasts and toasts, and lets anything the
            // main thread posts run before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    /** Builds the row's context menu and chooses the entry; false when the menu does not offer it. */
    private boolean choose(Activity screen, int row, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 4000 pixels creates view holders for the rows;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu asks the row's listener to fill the menu, so the entries are whatever
        // the screen offers for that row at this moment.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are matched against the entry string, and contentEquals is used because
            // getTitle returns a CharSequence.
            if (screen.getString(entry).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED makes the
        // screen show its request dialog first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }
}
