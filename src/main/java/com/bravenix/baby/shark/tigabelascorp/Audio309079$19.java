package com.bravenix.baby.shark.tigabelascorp;

import android.widget.Toast;

final class Audio309079$19
    implements Runnable
{
    final Audio309079 owner;

    Audio309079$19(Audio309079 audio309079)
    {
        owner = audio309079;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; no track info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
