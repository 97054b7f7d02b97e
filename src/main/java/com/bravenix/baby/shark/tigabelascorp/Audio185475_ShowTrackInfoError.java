/*
 * Removes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.widget.Toast;

final class Audio185475_ShowTrackInfoError
    implements Runnable
{

    final Audio185475 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio185475.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio185475_ShowTrackInfoError(Audio185475 screen)
    {
        audio = screen;
    }
}
