package com.garvevo.chtrasschilat;

// Referenced classes of package com.garvevo.chtrasschilat:
//            Audio154567, AudioItem

final class Audio154567$16
    implements ShoutcastInfoFetcher.Listener {

    final Audio154567 owner;
    final AudioItem item;

	Audio154567$16(Audio154567 audio154567, AudioItem audioitem) {
        owner = audio154567;
        item = audioitem;
    }

    @Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
        // Forwards the info to the owner with the item this listener was built for.
        owner.showTrackInfoAsync(item, shoutcastinfo);
    }

    @Override
	public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml; all other codes are ignored.
        switch (i) {
        default:
            break;

        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }
}
