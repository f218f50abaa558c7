package com.garvevo.chtrasschilat;

// Referenced classes of package com.garvevo.chtrasschilat:
//            Audio154567, AudioItem

final class Audio154567$18
    implements Runnable {

    final Audio154567 owner;
    final AudioItem item;

	Audio154567$18(Audio154567 audio154567, AudioItem audioitem) {
        owner = audio154567;
        item = audioitem;
    }

    @Override
	public final void run() {
        // Same result as null metadata, but the pending item is cleared here before the fields are filled.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
