/*
 * Shows the track info dialog from the item alone after dismissing the progress dialog. The title
 * and description come from the item, the tag fields are left empty, and the dialog opens at
 * scroll position zero.
 */
package com.garvevo.chtrasschilat;

final class TrackInfoFallbackRunnable
    implements Runnable {

    final Audio154567 owner;
    final AudioItem item;

	TrackInfoFallbackRunnable(Audio154567 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
        // Same result as null metadata, but the pending item is cleared here before the fields are filled.
        owner.removeDialog(Audio154567.TRACK_INFO_PROGRESS_DIALOG);
        owner.trackInfoTask = null;
        // The pending item is cleared before the fields are filled and the dialog is shown.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio154567.TRACK_INFO_DIALOG);
    }
}
