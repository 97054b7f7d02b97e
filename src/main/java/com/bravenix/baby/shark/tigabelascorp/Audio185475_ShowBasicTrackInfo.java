/*
 * Shows the track info dialog from the item alone: it removes the loading dialog, fills title and
 * description from the item and blanks artist, album, year and shoutcast.
 */
package com.bravenix.baby.shark.tigabelascorp;

final class Audio185475_ShowBasicTrackInfo
    implements Runnable
{

    final Audio185475 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio185475.DIALOG_GETTING_TRACK_INFO);
        Audio185475.dismissLoadingState(audio);
        Audio185475.scrollTrackInfoToTop(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio185475.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // Shown last, so the dialog reads fields that are already set.
        audio.showDialog(Audio185475.DIALOG_TRACK_INFO);
    }

    Audio185475_ShowBasicTrackInfo(Audio185475 screen, AudioItem item)
    {
        audio = screen;
        this.item = item;
    }
}
