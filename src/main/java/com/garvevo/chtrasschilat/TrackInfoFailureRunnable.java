package com.garvevo.chtrasschilat;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable {

    final Audio154567 owner;

	TrackInfoFailureRunnable(Audio154567 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        // Only dismisses the progress dialog and shows a long toast; no track info fields change.
        owner.removeDialog(Audio154567.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
