/*
 * Turns loaded metadata into Audio154567's track info dialog. It closes the progress dialog,
 * clears the pending task, and copies the title and description from the item and the artist,
 * album and year from the metadata into the owner's fields. It then marks the info as showing and
 * opens the dialog.
 */
package com.garvevo.chtrasschilat;

final class TrackInfoMetadataListener
    implements TrackMetadataListener {

    final Audio154567 owner;
    final AudioItem item;

	TrackInfoMetadataListener(Audio154567 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(Audio154567.TRACK_INFO_PROGRESS_DIALOG);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata gives empty strings instead of nulls.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before the info dialog is shown.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(Audio154567.TRACK_INFO_DIALOG);
    }
}
