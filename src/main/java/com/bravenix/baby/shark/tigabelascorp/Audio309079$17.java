package com.bravenix.baby.shark.tigabelascorp;

final class Audio309079$17 implements TrackDetailsCallback
{
    final Audio309079 owner;
    final AudioItem item;

    Audio309079$17(Audio309079 audio309079, AudioItem audioitem)
    {
        owner = audio309079;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails metadataresult)
    {
        owner.removeDialog(3);
        Audio309079.dismissLoadingState(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (metadataresult != null)
        {
            owner.trackInfoArtist = metadataresult.artist;
            owner.trackInfoAlbum = metadataresult.album;
            owner.trackInfoYear = metadataresult.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio309079.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio309079.updateTrackInfoViews(owner);
        // Shown last, after every field and view has been updated for this item.
        owner.showDialog(2);
    }
}
