/*
 * Keeps a per-URI audio cache map and serves it both as a bound object and through start intents,
 * handing each backend call to that map and returning neutral defaults once the map is gone.
 * Downloads, saves and loads run in separate services started by intent. Their result broadcasts
 * come back to three inner receivers registered in onCreate, which update the map and re-broadcast
 * the outcome under AudioCache action names. The file name of the save or load in progress is kept
 * so repeats are ignored and results for other files are dropped. onDestroy unregisters the
 * receivers, saves the map to the last loaded file name and drops the map.
 */
package com.garvevo.chtrasschilat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheBackend
{
	/**
	 * Set when a load finishes; onDestroy saves the map back under this name, and while it stays
	 * empty startSave ignores that save.
	 */
	String currentFileName = "";
	/**
	 * A load waiting for a save to end: the saver receiver passes a non-empty value to startLoad
	 * on SAVED, CANCELLED or ERROR and then clears it.
	 */
	String pendingLoadFileName = "";
	/**
	 * Replaced by the parcelled map on every successful load and set to null in onDestroy, which
	 * is why the delegates below check it for null.
	 */
	AudioCacheBackend cacheMap = new AudioCacheMap();

	/**
	 * The file-name fields, not these flags, decide whether a save or load is a repeat and whether
	 * a result broadcast belongs to the current request.
	 */
	private boolean saving;
	private String savingFileName;
	private boolean loading;
	private String loadingFileName;

	/**
	 * Gets each status change after it has been broadcast; may be null, in which case only the
	 * broadcast happens.
	 */
	private AudioCacheBackend.StatusListener listener;

	/**
	 * The delegates that return values give an empty item, an empty string, false or NONE while
	 * the map is null, so callers see a cache with no entries.
	 */
	@Override
	public final CacheItem getItem(String fileName)
	{
		return cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(AudioCacheBackend.StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}

	@Override
	public final void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setItemStatusWithProgress(uri, progress, status);
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String filePath)
	{
		if (cacheMap != null)
			cacheMap.setFilePath(uri, filePath);
	}

	@Override
	public final void setDownloaded(String uri, boolean isDownloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(uri, isDownloaded);
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Returns true when the file is already present or a download was started, and false for a
	 * null map, a null or empty uri, or no connectivity. For example, a cached uri whose file
	 * exists with overwrite false is set to READY and announced with ALREADY_IN_CACHE, and no
	 * network is needed.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			// A cached entry whose file no longer exists on disk falls through and is downloaded
			// again.
			if (!overwrite && cacheMap.isCached(uri))
			{
				String filePath = cacheMap.getFilePath(uri);
				if (new File(filePath).exists())
				{
					cacheMap.setStatus(uri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri);
					intent.putExtra("com.garvevo.chtrasschilat.extra.TO_PATH", filePath);
					intent.putExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			// Connectivity is checked only after the cache hit, so files already present are still
			// served offline.
			if (!ConnectivityChecker.isConnected())
				return false;

			// The downloader receiver ignores events for uris the map does not report as
			// downloading, so the entry's status is set before the download service starts.
			cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

			// Creates the cache directory so the generated path has a parent folder; the result is
			// not checked, and a directory that already exists is fine.
			new File(cacheMap.getCacheDirectory()).mkdirs();
			String filePath = cacheMap.generatePath(uri);
			cacheMap.setFilePath(uri, filePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri);
			// The path is read back from the map, so the downloader writes to whatever the map
			// stored for this uri.
			intent.putExtra("com.garvevo.chtrasschilat.extra.TO_PATH", cacheMap.getFilePath(uri));
			intent.putExtra("com.garvevo.chtrasschilat.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", autoplay);
			// The overwrite argument only decides whether the cache hit above is skipped; the
			// downloader is always sent false.
			intent.putExtra("com.garvevo.chtrasschilat.extra.OVERWRITE", false);
			// Alongside the audio accept header, HTML responses are listed as unacceptable for the
			// downloader.
			ArrayList<String> types = new ArrayList<>();
			types.add("text/html");
			intent.putStringArrayListExtra("com.garvevo.chtrasschilat.extra.UNACCEPTABLE_MIME_TYPES", types);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Sends ERROR with an empty FILE and no message; used for saver and loader failures and for
	 * downloader failures that carry no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvevo.chtrasschilat.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, and the uri goes in the FILE extra.
	 */
	final void broadcastStatus(String uri, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvevo.chtrasschilat.extra.STATUS", status.name());
		intent.putExtra("com.garvevo.chtrasschilat.extra.FILE", uri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean isDownloading(String uri)
	{
		return cacheMap != null ? cacheMap.isDownloading(uri) : false;
	}

	@Override
	public final boolean isCached(String uri)
	{
		return cacheMap != null ? cacheMap.isCached(uri) : false;
	}

	@Override
	public final CacheItem.Status getStatus(String uri)
	{
		return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String uri)
	{
		return cacheMap != null ? cacheMap.getFilePath(uri) : "";
	}

	@Override
	public final String getLocalName(String uri)
	{
		return cacheMap != null ? cacheMap.getLocalName(uri) : "";
	}

	@Override
	public final String generatePath(String fileName)
	{
		return cacheMap != null ? cacheMap.generatePath(fileName) : "";
	}

	/**
	 * Does nothing for a null or empty name, a null map, or the file already being saved. Asking
	 * for a different file while one is saving replaces savingFileName: after save A then save B,
	 * A's SAVED no longer matches and is ignored.
	 */
	final void startSave(String file)
	{
		if (file != null && file.length() > 0 && cacheMap != null && !file.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is sent as a parcelable extra, so cacheMap must be an AudioCacheMap here.
			intent.putExtra("com.garvevo.chtrasschilat.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
			intent.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", file);
			saving = true;
			savingFileName = file;

			startService(intent);
		}
	}

	/**
	 * Follows the same repeat rule as startSave, and also clears pendingLoadFileName when this
	 * load is the one that was waiting.
	 */
	final void startLoad(String file)
	{
		if (file != null && file.length() > 0 && cacheMap != null && !file.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", file);
			loading = true;
			loadingFileName = file;

			startService(intent);

			if (file.equals(pendingLoadFileName))
				pendingLoadFileName = "";
		}
	}

	/**
	 * Returns false for a null map, an empty uri, no connectivity or an uncached uri, and true
	 * otherwise. When the file exists, true only means the delete was started; its result arrives
	 * later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if (cacheMap == null || uri == null || uri.length() == 0)
			return false;

		if (!ConnectivityChecker.isConnected())
			return false;

		if (!cacheMap.isCached(uri))
			return false;

		final String path = cacheMap.getFilePath(uri);

		// no local path recorded: nothing to delete, still reported as handled
		if (path == null || path.length() == 0)
			return true;

		// An existing file is deleted by FileDeleteTask off the calling thread; a missing file is
		// only marked not downloaded and READY right away, with no broadcast.
		if (new File(path).exists())
		{
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public final void onDeleteResult(boolean result)
				{
					if (result)
					{
						// The null-checking delegates: onDestroy may have cleared cacheMap before the delete ended.
						setDownloaded(uri, false);
						setStatus(uri, CacheItem.Status.READY);
						Intent intent = new Intent();
						intent.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri);
						intent.putExtra("com.garvevo.chtrasschilat.extra.TO_PATH", path);
						sendBroadcast(intent);
					}
					else
					{
						// The message names the path that could not be removed and is sent with
						// the uri in FILE.
						String errorMessage = getString(R.string.unable_to_delete_file, path);
						Intent intent = new Intent();
						intent.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.garvevo.chtrasschilat.extra.ERROR_MESSAGE", errorMessage);
						intent.putExtra("com.garvevo.chtrasschilat.extra.FILE", uri);
						sendBroadcast(intent);
					}
				}
			}).execute(path);
		}
		else
		{
			// This branch runs within the call, after the null check at the top, so the map is
			// used directly.
			cacheMap.setDownloaded(uri, false);
			cacheMap.setStatus(uri, CacheItem.Status.READY);
		}
		return true;
	}

	/**
	 * Shared by the saver and loader receivers to report a cancelled save or load of the given
	 * file.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private final Handler handler = new Handler();

	/**
	 * From API 33 the flag form is used, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts
	 * from this app; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Turns downloader broadcasts into map status changes and AudioCache broadcasts. Each branch
	 * drops events with an empty uri or for a uri the map does not report as downloading, so
	 * results for entries no longer being downloaded are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;

				if (!cacheMap.isDownloading(uri))
					return;

				String toPath = intent.getStringExtra("com.garvevo.chtrasschilat.extra.TO_PATH");

				// Moves the entry from its queued state to DOWNLOADING and passes the target path
				// on.
				cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
				Intent broadcast = new Intent();
				broadcast.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.TO_PATH", toPath);
				sendBroadcast(broadcast);
			}
			if ("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;

				if (!cacheMap.isDownloading(uri))
					return;

				String toPath = intent.getStringExtra("com.garvevo.chtrasschilat.extra.TO_PATH");

				// Marks the entry downloaded before setting DOWNLOADED, and forwards the autoplay
				// flag from the downloader, which defaults to false.
				cacheMap.setDownloaded(uri, true);
				cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

				boolean autoplay = intent.getBooleanExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", false);

				Intent broadcast = new Intent();
				broadcast.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.TO_PATH", toPath);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcast);
			}
			else if ("com.garvevo.chtrasschilat.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!cacheMap.isDownloading(uri))
					return;

				// Only the status changes here; this branch sends no AudioCache broadcast of its
				// own.
				cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
			}
			else if ("com.garvevo.chtrasschilat.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!cacheMap.isDownloading(uri))
					return;

				cacheMap.setStatus(uri, CacheItem.Status.ERROR);
				String errorMessage = intent.getStringExtra("com.garvevo.chtrasschilat.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The downloader's message is forwarded with the failed uri. Without a message,
					// broadcastError sends an empty FILE instead.
					broadcast.putExtra("com.garvevo.chtrasschilat.extra.ERROR_MESSAGE", errorMessage);
					broadcast.putExtra("com.garvevo.chtrasschilat.extra.FILE", uri);
					sendBroadcast(broadcast);
				}
				else
				{
					broadcastError();
				}
			}
		}
	}

	/**
	 * Registers a receiver for the four downloader actions in the default category; onCreate calls
	 * it only while downloaderReceiver is null, so it is registered once.
	 */
	private FileDownloaderReceiver createFileDownloaderReceiver()
	{
		FileDownloaderReceiver res = null;
		IntentFilter downloaderIntentFilter = new IntentFilter("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADED");
		downloaderIntentFilter.addAction("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADING");
		downloaderIntentFilter.addAction("com.garvevo.chtrasschilat.FileDownloader.broadcast.CANCELLED");
		downloaderIntentFilter.addAction("com.garvevo.chtrasschilat.FileDownloader.broadcast.ERROR");
		downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		res = new FileDownloaderReceiver();

		if (res != null)
		{
			registerAppReceiver(res, downloaderIntentFilter);
			return res;
		}
		return null;
	}

	/**
	 * Each of the three outcomes is accepted only for the file in savingFileName. Each resets the
	 * save state and then starts any load that was waiting, so a load never begins while a save is
	 * under way.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName))
					return;
				Intent broadcast = new Intent();
				broadcast.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				saving = false;
				savingFileName = "";

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					// startLoad may already have cleared the pending name if it matched; the next
					// line clears it in every case.
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
			else if ("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName))
					return;
				broadcastCancelled(filename);
				saving = false;
				savingFileName = "";

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
			else if ("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName))
					return;
				broadcastError();
				saving = false;
				savingFileName = "";

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Registers for the three saver actions and resets the save state, so a new registration
	 * starts with no save in progress.
	 */
	private AudioCacheSaverReceiver createAudioCacheSaverReceiver()
	{
		AudioCacheSaverReceiver res = null;
		IntentFilter audioCacheSaverIntentFilter = new IntentFilter("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.SAVED");
		audioCacheSaverIntentFilter.addAction("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.CANCELLED");
		audioCacheSaverIntentFilter.addAction("com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.ERROR");
		audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		res = new AudioCacheSaverReceiver();

		if (res != null)
		{
			registerAppReceiver(res, audioCacheSaverIntentFilter);
			saving = false;
			savingFileName = "";
			return res;
		}
		return null;
	}

	/**
	 * On LOADED the whole map is replaced by the parcelled one from the loader, and its file name
	 * becomes currentFileName for the save in onDestroy.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName))
					return;
				currentFileName = filename;
				// The new map has none of the old map's listener, so the same broadcasting
				// listener that onCreate attaches is attached again below.
				cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.garvevo.chtrasschilat.extra.AUDIO_CACHE");

				if (filename.equals(pendingLoadFileName))
					pendingLoadFileName = "";
				
				cacheMap.setListener(new StatusListener()
				{
					@Override
					public final void onStatusChanged(String uri, CacheItem.Status status)
					{
						broadcastStatus(uri, status);
						if (listener != null)
							listener.onStatusChanged(uri, status);
					}
				});
				Intent broadcast = new Intent();
				broadcast.setAction("com.garvevo.chtrasschilat.AudioCache.broadcast.LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				loading = false;
				loadingFileName = "";
			}
			else if ("com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName))
					return;
				broadcastCancelled(filename);
				loading = false;
				loadingFileName = "";
			}
			else if ("com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName))
					return;
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Registers for the three loader actions and resets the load state, the same way as the saver
	 * registration.
	 */
	private AudioCacheLoaderReceiver createAudioCacheLoaderReceiver()
	{
		AudioCacheLoaderReceiver res = null;
		IntentFilter audioCacheLoaderIntentFilter = new IntentFilter("com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.LOADED");
		audioCacheLoaderIntentFilter.addAction("com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.CANCELLED");
		audioCacheLoaderIntentFilter.addAction("com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.ERROR");
		audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		res = new AudioCacheLoaderReceiver();

		if (res != null)
		{
			registerAppReceiver(res, audioCacheLoaderIntentFilter);
			loading = false;
			loadingFileName = "";
			return res;
		}
		return null;
	}

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients receive a binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Uses a fresh map when the field is null or the EMPTY instance, attaches the listener that
	 * broadcasts status changes, and registers each receiver only if it is not already registered.
	 */
	@Override
	public void onCreate()
	{
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap();

		cacheMap.setListener(new StatusListener()
		{
			@Override
			public final void onStatusChanged(String uri, CacheItem.Status status)
			{
				broadcastStatus(uri, status);
				if (listener != null)
					listener.onStatusChanged(uri, status);
			}
		});

		if (downloaderReceiver == null)
			downloaderReceiver = createFileDownloaderReceiver();
		if (saverReceiver == null)
			saverReceiver = createAudioCacheSaverReceiver();
		if (loaderReceiver == null)
			loaderReceiver = createAudioCacheLoaderReceiver();
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The save state was reset above, so the repeat check cannot block this save. The map is
		// still present, since startSave does nothing without one. The saver receiver is already
		// unregistered, so this instance never sees the result.
		startSave(currentFileName);
		if (cacheMap != null)
			cacheMap.setListener(null);
		cacheMap = null;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action: START and SET_ITEM do nothing, save and load fall back to a
		// default file name, and download and delete take the uri from FROM_URI.
		String action = intent.getAction();
		if (action.equals("com.garvevo.chtrasschilat.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.garvevo.chtrasschilat.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.garvevo.chtrasschilat_cache.dat";
			startSave(fileName);
		}
		else if (action.equals("com.garvevo.chtrasschilat.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.garvevo.chtrasschilat_cache.dat";
			startLoad(fileName);
		}
		else if (action.equals("com.garvevo.chtrasschilat.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.garvevo.chtrasschilat.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvevo.chtrasschilat.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", false);
			// The result is not used; failures show up only as the absence of later broadcasts.
			download(uri, overwrite, autoplay);
		}
		else if (action.equals("com.garvevo.chtrasschilat.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY means the system does not recreate the service to redeliver a command
		// after killing it.
		return START_NOT_STICKY;
	}

}
