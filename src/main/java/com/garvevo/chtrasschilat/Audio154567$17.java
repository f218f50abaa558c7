package com.garvevo.chtrasschilat;

// Referenced classes of package com.garvevo.chtrasschilat:
//            Audio154567, AudioItem

final class Audio154567$17
    implements TrackMetadataListener {

    final Audio154567 owner;
    final AudioItem item;

	Audio154567$17(Audio154567 audio154567, AudioItem audioitem) {
        owner = audio154567;
        item = audioitem;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata mp3file) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, never null. Title and
        // description always come from the item.
        if(mp3file != null) {
            owner.trackInfoArtist = mp3file.artist;
            owner.trackInfoAlbum = mp3file.album;
            owner.trackInfoYear = mp3file.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
