package com.bravenix.baby.shark.tigabelascorp;

final class Audio309079$18
    implements Runnable
{
    final Audio309079 owner;
    final AudioItem item;

    Audio309079$18(Audio309079 audio309079, AudioItem audioitem)
    {
        owner = audio309079;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Without metadata, only title and description come from the item; the other fields are
        // cleared.
        owner.removeDialog(3);
        Audio309079.dismissLoadingState(owner);
        Audio309079.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio309079.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // Shown only after the fields are set.
        owner.showDialog(2);
    }
}
