package com.garvevo.chtrasschilat;

import android.widget.Toast;

// Referenced classes of package com.garvevo.chtrasschilat:
//            Audio154567

final class Audio154567$19
    implements Runnable {

    final Audio154567 owner;

	Audio154567$19(Audio154567 audio154567) {
        owner = audio154567;
    }

    @Override
	public final void run() {
        // Only dismisses dialog 3 and shows a long toast; no track info fields change.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
