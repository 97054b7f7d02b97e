/*
 * Fills the track-info fields of an Audio185475 screen when track details arrive, then shows the
 * track-info dialog. The progress dialog and loading state are cleared first. Title and
 * description always come from the AudioItem, while artist, album and year fall back to empty
 * strings when details is null.
 */
package com.bravenix.baby.shark.tigabelascorp;

final class Audio185475_TrackDetailsCallback
    implements TrackDetailsCallback
{

    final Audio185475 audio;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        audio.removeDialog(Audio185475.DIALOG_GETTING_TRACK_INFO);
        Audio185475.dismissLoadingState(audio);
        audio.trackInfoTitle = item.title;
        if (details != null)
        {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio185475.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio185475.scrollTrackInfoToTop(audio);
        audio.showDialog(Audio185475.DIALOG_TRACK_INFO);
    }

    Audio185475_TrackDetailsCallback(Audio185475 screen, AudioItem item)
    {
        audio = screen;
        this.item = item;
    }
}
