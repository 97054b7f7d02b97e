/*
 * Handles a failed lookup: it removes dialog 3 on the owner screen and shows a long toast with the
 * unable-to-get-track-info text.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.widget.Toast;

final class Audio309079_ShowTrackInfoError
    implements Runnable
{
    final Audio309079 owner;

    Audio309079_ShowTrackInfoError(Audio309079 screen)
    {
        owner = screen;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
