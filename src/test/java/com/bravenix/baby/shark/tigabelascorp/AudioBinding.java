package com.bravenix.baby.shark.tigabelascorp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Robolectric creates no service when a screen binds one: this hands the audio screens' bindService
 * calls the binders of real services, as the system would.
 */
final class AudioBinding {
    private AudioBinding() {
    }

    /** Binds a new AudioService (the screens' START intent) and the given cache service; returns the AudioService. */
    static AudioService bind(Application app, AudioCacheService cache) {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.bravenix.baby.shark.tigabelascorp.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return audio;
    }

    static AudioService bind(Application app) {
        return bind(app, Robolectric.buildService(AudioCacheService.class).create().get());
    }
}
