/*
 * Shows the owning Audio309079 screen's track info dialog using only the item's own title and
 * description, blanking artist, album, year and shoutcast. It removes dialog 3, clears the loading
 * state and resets scrolling before setting showingTrackInfo and showing dialog 2.
 */
package com.bravenix.baby.shark.tigabelascorp;

final class Audio309079_ShowBasicTrackInfo
    implements Runnable
{
    final Audio309079 owner;
    final AudioItem item;

    Audio309079_ShowBasicTrackInfo(Audio309079 screen, AudioItem item)
    {
        owner = screen;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio309079.dismissLoadingState(owner);
        Audio309079.scrollTrackInfoToTop(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio309079.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
