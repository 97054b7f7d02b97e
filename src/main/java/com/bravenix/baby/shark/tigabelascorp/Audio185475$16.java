package com.bravenix.baby.shark.tigabelascorp;

final class Audio185475$16
    implements MetadataLoadTask.Callback
{

    final Audio185475 audio;
    final AudioItem item;

    @Override
    public final void onMetadataError(String s, int i)
    {
        // Codes -1 and -3 keep the error text in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (i)
        {
        case -1: 
        case -3: 
            audio.lastBadHtml = s;
            break;

        case -2: 
        default:
            break;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    Audio185475$16(Audio185475 audio185475, AudioItem audioItem)
    {
        audio = audio185475;
        item = audioItem;
    }
}
