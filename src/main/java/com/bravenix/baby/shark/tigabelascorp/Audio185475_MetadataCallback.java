/*
 * Handles one track's metadata load: a loaded TrackInfo goes to the screen's showTrackInfo, and
 * errors for some codes only store the response text.
 */
package com.bravenix.baby.shark.tigabelascorp;

final class Audio185475_MetadataCallback
    implements MetadataLoadTask.Callback
{

    final Audio185475 audio;
    final AudioItem item;

    @Override
    public final void onMetadataError(String response, int code)
    {
        // Codes -1 and -3 keep the error text in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (code)
        {
        case -1: 
        case -3: 
            audio.lastBadHtml = response;
            break;

        case -2: 
        default:
            break;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo)
    {
        // The item captured at construction is used, not whatever the screen shows now.
        audio.showTrackInfo(item, trackInfo);
    }

    Audio185475_MetadataCallback(Audio185475 screen, AudioItem item)
    {
        audio = screen;
        this.item = item;
    }
}
