/*
 * Forwards Shoutcast fetch results to Audio154567: received info goes to showTrackInfoAsync with
 * the item, and errors with code -1 or -3 store their text in lastBadHtml; other codes are
 * ignored.
 */
package com.garvevo.chtrasschilat;

final class TrackInfoShoutcastListener
    implements ShoutcastInfoFetcher.Listener {

    final Audio154567 owner;
    final AudioItem item;

	TrackInfoShoutcastListener(Audio154567 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onInfoReceived(ShoutcastInfo info) {
        owner.showTrackInfoAsync(item, info);
    }

    @Override
	public final void onError(String text, int code) {
        switch (code) {
        default:
            break;

        case -3:
        case -1:
            owner.lastBadHtml = text;
            break;
        }
    }
}
