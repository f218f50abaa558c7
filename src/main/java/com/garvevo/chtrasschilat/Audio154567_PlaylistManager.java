/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each result through broadcasts. Every step records a status both in a
 * volatile field and in private SharedPreferences, so the static readers can tell other components
 * what is happening. LOAD reads a file and rejects it when it is too old. EXPAND builds a new
 * playlist from the static current playlist plus four string-array resources, and can then save
 * it. SAVE writes the current playlist. A successful LOAD or EXPAND replaces the current playlist,
 * while CANCEL is caught in onStartCommand so it can reach whichever file or expander is in
 * flight.
 */
package com.garvevo.chtrasschilat;

import static com.garvevo.chtrasschilat.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garvevo.chtrasschilat.Playlist.PlaylistExpander;
import com.garvevo.chtrasschilat.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154567_PlaylistManager extends IntentService {

// static members

static private Playlist currentPlaylist = null;

/**
 * Shared by every instance and by callers. LOAD and EXPAND set it only on success, and EXPAND and
 * SAVE read it as their input.
 */
static Playlist getCurrentPlaylist() { return currentPlaylist; }

static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

// static methods

static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

	// Stays UNKNOWN when no status has ever been stored.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
					"com.garvevo.chtrasschilat.Audio154567.PlaylistManager", Context.MODE_PRIVATE);
	// Stored values come from setStatus as enum names, so valueOf maps them back to the same
	// constant.
	if (prefs != null && prefs.contains("STATUS"))
		status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

	return status;
}

static boolean isExpanding(ContextWrapper contextWrapper) {

	return readStatus(contextWrapper)==EXPANDING;
}

static boolean isLoading(ContextWrapper contextWrapper) {

	// EXPANDING counts as loading here and also in isSaving, because an expand can end with a
	// save.
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == LOADING
			|| status == EXPANDING );
}

static boolean isSaving(ContextWrapper contextWrapper) {

	PlaylistStatus status = readStatus(contextWrapper);
	return (status == SAVING
			|| status == EXPANDING );
}

// members

private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Never reset, so once a CANCEL arrives it stays true for the life of this service instance.
 */
private volatile boolean cancelled;

/**
 * Holds the worker now in use, so onStartCommand and onDestroy can flag it from another thread.
 */
private volatile PlaylistFile playlistFile;
private volatile PlaylistExpander playlistExpander;

// IntentService Implementation

public Audio154567_PlaylistManager() {

	super("Audio154567_PlaylistManager");
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {

	// onStartCommand runs before the intent is queued, so CANCEL takes effect at once instead of
	// waiting behind the running job.
	if (intent != null && "com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

		cancelled = true;

		if (playlistFile != null)
			playlistFile.state = PlaylistFile.FileState.CANCELLED;

		if (playlistExpander != null)
			playlistExpander.cancel();

		stopSelf();
	}

	// CANCEL is still passed on and queued, where onHandleIntent treats it as a no-op.
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {

	if (intent != null) {

		final String action = intent.getAction();

		if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(LOADING);

			final String filename =
					intent.getStringExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours.
			final long maxAgeMs =
					intent.getLongExtra(
							"com.garvevo.chtrasschilat.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);

			Playlist playlist = null;

			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMs);

				// Any of the three cancel signals wins, even when a playlist was returned, so
				// nothing is published.
				if (cancelled
						|| (playlistFile != null && playlistFile.hasFailed())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {

					if (playlist != null) {

						final Intent broadcast = new Intent();
						broadcast.setAction(
								"com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Status stays FRESH, as set by loadPlaylist.
						currentPlaylist = playlist;

						broadcast.putExtra(
								"com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME",
								filename);

						sendBroadcast(broadcast);
					}
				}
				else {
					// Status carries loadPlaylist's reason, such as STALE or NOT_FOUND.
					final Intent broadcast = new Intent();
					broadcast.setAction(
								"com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
								"com.garvevo.chtrasschilat.PlaylistManager.extra.STATUS",
								status.name());
					broadcast.putExtra(
								"com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME",
								filename);
					sendBroadcast(broadcast);
				}
			}

		}
		else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(EXPANDING);

			// Taken once, so the playlist that is expanded and its id stay fixed even if the
			// static field changes.
			final Playlist oldPlaylist = currentPlaylist;

			if (oldPlaylist != null) {

				Playlist expanded = null;
				final String playlistOldId = oldPlaylist.playlistId;

				// All four ids default to 0, so they must be supplied, because 0 is not a valid
				// resource id.
				final int filesResId =
						intent.getIntExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId =
						intent.getIntExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId =
						intent.getIntExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId =
						intent.getIntExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename =
						intent.getStringExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. With the flag set, savePlaylist then reports
				// ERROR_SAVING.
				final boolean withSave =
						!"".equals(filename)
						&& intent.getBooleanExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.playlistId );
				}
				else if (oldPlaylist != null) {

					final Resources res = getResources();

					if (res != null) {

						playlistExpander =
								new PlaylistExpander(
										oldPlaylist.playlistId, oldPlaylist.resourceName);

						if (playlistExpander != null) {

							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] ttypes = res.getStringArray(trackTypesResId);

							// The expander carries over the old playlist's sources before merging
							// in the new arrays.
							playlistExpander.fileSource = oldPlaylist.fileSource;
							playlistExpander.titleSource = oldPlaylist.titleSource;
							playlistExpander.descriptionSource = oldPlaylist.descriptionSource;
							playlistExpander.trackTypeSource = oldPlaylist.trackTypeSource;

							expanded =
									playlistExpander
											.expand(
											files, titles, descriptions, ttypes)
											.build();
						}
					}
				}

				// This check comes before the success check, so an expansion cancelled mid-way is
				// not published.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistOldId);
				}
				else if (expanded != null) {

					setStatus(EXPANDED);

					if (expanded != null) {

						final Intent broadcast = new Intent();
						broadcast.setAction(
								"com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expanded;

						broadcast.putExtra(
								"com.garvevo.chtrasschilat.PlaylistManager.extra.PLAYLIST_ID",
								expanded.playlistId);

						sendBroadcast(broadcast);
					}

					// Runs after the EXPANDED broadcast. Status then moves from SAVING to SAVED or
					// ERROR_SAVING.
					if (withSave)
						savePlaylist(expanded, filename);
				}
				else if (!cancelled) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistOldId);
				}
			}
			else {
				// With no current playlist there is nothing to expand, so no id is sent.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}

		}
		else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(SAVING);

			// Whatever playlist is current gets saved. If it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename =
					intent.getStringExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);

		}
		else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.CANCEL".equals(action)) {

			// cancellation is handled in onStartCommand

		}
	}
}

@Override
public void onCreate() {

	super.onCreate();

}

@Override
public void onDestroy() {

	// A file that is loading or saving is flagged cancelled, unless status is SAVING.
	if (status != SAVING
			&& playlistFile != null
			&& (playlistFile.state == PlaylistFile.FileState.LOADING
					|| playlistFile.state == PlaylistFile.FileState.SAVING)) {

		playlistFile.state = PlaylistFile.FileState.CANCELLED;
	}

	// Only a running or paused expander is cancelled.
	if (playlistExpander != null
			&& (playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING
					|| playlistExpander.state == PlaylistExpander.ExpanderState.PAUSED))

		playlistExpander.cancel();

	super.onDestroy();
}

//
// private methods
//

private Playlist loadPlaylist(final String filename, final long maxage) {

	Playlist playlist = null;

	// A new PlaylistFile replaces the field for each load, so a cancel reaches the current one.
	playlistFile = new PlaylistFile();

	if (playlistFile != null) {
		try {
			// The time is read before loading, so the time spent loading does not add to the
			// file's age.
			final long now = System.currentTimeMillis();

			playlistFile.load(this, filename);

			if (playlistFile.hasFailed()
					|| playlistFile.state == PlaylistFile.FileState.FAILED) {

				playlist = null;
			}
			else {
				// With maxage 86400000 and a file modified 25 h ago, age is 90000000, so the file
				// is STALE and null is returned. A negative age, meaning a future timestamp, is
				// also stale. A maxage of 0 or less turns the check off.
				final long age = now - playlistFile.lastModified;

				if (maxage > 0
						&& (age < 0 || age > maxage)) {

					setStatus(STALE);
				}
				else {
					playlist = new Playlist(playlistFile, this);

					setStatus(FRESH);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it has to be caught first to get its
			// own status.
			setStatus(NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

	}

	return playlist;
}

private void savePlaylist(final Playlist playlist, final String filename) {

	if (playlist == null
		|| filename == null
		|| "".equals(filename)) {

		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	else {
		setStatus(SAVING);

		playlistFile = new PlaylistFile(playlist);

		if (playlistFile != null) {

			try {
				playlistFile.state = PlaylistFile.FileState.SAVING;

				DataOutputStream os = null;

				try {
					os = new DataOutputStream(
							new BufferedOutputStream(
									openFileOutput(filename, Context.MODE_PRIVATE)) );

					playlistFile.write(os);
					playlistFile.state = PlaylistFile.FileState.SAVED;
				}
				catch (IOException e) {
					playlistFile.state = PlaylistFile.FileState.FAILED;
					throw e;
				}
				finally {
					// The nested finally makes close run even if flush throws. Errors from either
					// also reach the outer catch.
					if (os != null) {
						try {
							os.flush();
						}
						finally {
							os.close();
						}
					}
				}

				// SAVED is set only after the stream is flushed and closed.
				setStatus(SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}

/**
 * The field is set before the preference is written. commit writes synchronously, so readStatus
 * sees the new value as soon as this returns.
 */
private void setStatus(final PlaylistStatus value) {

	status = value;

	final SharedPreferences prefs =
			getSharedPreferences("com.garvevo.chtrasschilat.Audio154567.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null) {
		final SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) {

			editor.putString("STATUS", value.name());

			editor.commit();
		}
	}

}

/**
 * Carries the current status so receivers can tell failure reasons apart. The filename and id are
 * added only when they are not null.
 */
private void broadcastError(final String filename, final String playlistId) {

	final Intent broadcast = new Intent();
	broadcast.setAction("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.ERROR");
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.STATUS", status.name());

	if (filename != null)
		broadcast.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME", filename);

	if (playlistId != null)
		broadcast.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.PLAYLIST_ID", playlistId);

	sendBroadcast(broadcast);
}

}
