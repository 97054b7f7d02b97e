package com.bravenix.baby.shark.tigabelascorp;

final class Audio185475$18
    implements Runnable
{

    final Audio185475 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio185475.dismissLoadingState(audio);
        Audio185475.updateTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio185475.refreshTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio185475$18(Audio185475 audio185475, AudioItem audioItem)
    {
        audio = audio185475;
        item = audioItem;
    }
}
