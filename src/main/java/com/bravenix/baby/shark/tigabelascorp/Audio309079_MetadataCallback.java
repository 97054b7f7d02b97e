/*
 * Routes a metadata load result to the owning Audio309079 screen: loaded track info opens that
 * screen's track info dialog for this item.
 */
package com.bravenix.baby.shark.tigabelascorp;

final class Audio309079_MetadataCallback implements MetadataLoadTask.Callback
{
    final Audio309079 owner;
    final AudioItem item;

    Audio309079_MetadataCallback(Audio309079 screen, AudioItem item)
    {
        owner = screen;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo)
    {
        owner.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onMetadataError(String response, int code)
    {
        switch (code)
        {
        default:
            break;

        // Only codes -3 and -1 keep the response text, stored in the screen's lastBadHtml; every
        // other code is ignored.
        case -3: 
        case -1: 
            owner.lastBadHtml = response;
            break;
        }
    }
}
