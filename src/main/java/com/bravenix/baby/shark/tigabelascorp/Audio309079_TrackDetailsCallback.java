/*
 * Fills the owning Audio309079 screen's track info fields for one item when track details arrive,
 * then shows dialog 2. It removes dialog 3 and clears the loading state first. Title and
 * description always come from the item, while artist, album and year come from the details, or
 * become empty when details is null; shoutcast is always blanked.
 */
package com.bravenix.baby.shark.tigabelascorp;

final class Audio309079_TrackDetailsCallback implements TrackDetailsCallback
{
    final Audio309079 owner;
    final AudioItem item;

    Audio309079_TrackDetailsCallback(Audio309079 screen, AudioItem item)
    {
        owner = screen;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        owner.removeDialog(3);
        Audio309079.dismissLoadingState(owner);
        owner.trackInfoTitle = item.title;
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio309079.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio309079.scrollTrackInfoToTop(owner);
        owner.showDialog(2);
    }
}
