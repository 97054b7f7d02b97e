package com.bravenix.baby.shark.tigabelascorp;

import android.widget.Toast;

final class Audio185475$19
    implements Runnable
{

    final Audio185475 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio185475$19(Audio185475 audio185475)
    {
        audio = audio185475;
    }
}
