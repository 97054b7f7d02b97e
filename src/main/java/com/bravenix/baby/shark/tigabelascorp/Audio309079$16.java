package com.bravenix.baby.shark.tigabelascorp;

/**
 * Only codes -3 and -1 keep the error response; other codes are dropped.
 */
final class Audio309079$16 implements MetadataLoadTask.Callback
{
    final Audio309079 owner;
    final AudioItem item;

    Audio309079$16(Audio309079 audio309079, AudioItem audioitem)
    {
        owner = audio309079;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        // Uses the stored item, so the dialog matches the requested track.
        owner.showTrackInfoDialog(item, trackinfo);
    }

    @Override
    public final void onMetadataError(String response, int code)
    {
        switch (code)
        {
        default:
            break;

        case -3: 
        case -1: 
            owner.lastBadHtml = response;
            break;
        }
    }
}
