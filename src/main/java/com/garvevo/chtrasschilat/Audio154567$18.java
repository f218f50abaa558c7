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
        // Same result as null metadata, but access$5200 runs here before the fields are filled.
        owner.removeDialog(3);
        Audio154567.access$5000(owner);
        Audio154567.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio154567.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
