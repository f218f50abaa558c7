package com.garvevo.chtrasschilat;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory: a CacheItem per URL. The methods are synchronized because the
 * screen's CacheStatusTask uses the cache off the main thread. The listener hears every status
 * change and is not parcelled.
 */
public class AudioCacheMap implements AudioCacheBackend, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();

	private StatusListener listener;

	public AudioCacheMap()
	{
	}

	private AudioCacheMap(Parcel in)
	{
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String uri = in.readString();
			CacheItem item = CacheItem.empty();
			item.status = CacheItem.Status.valueOf(in.readString());
			item.downloaded = in.readInt() != 0;
			item.filePath = in.readString();
			item.progress = in.readInt();
			items.put(uri, item);
		}
	}

	/**
	 * The entry for uri, added when there is none yet.
	 */
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		return new File(AndromoApplication.getContext().getCacheDir(), "audio").getPath();
	}

	@Override
	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress)
	{
		entry(uri).progress = progress;
	}

	@Override
	public void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status)
	{
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheItem.Status status)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = entry(uri);
			changed = item.status != status;
			item.status = status;
		}
		StatusListener statusListener = listener;
		if (changed && statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	@Override
	public synchronized void setFilePath(String uri, String filePath)
	{
		entry(uri).filePath = filePath;
	}

	@Override
	public synchronized void setDownloaded(String uri, boolean isDownloaded)
	{
		entry(uri).downloaded = isDownloaded;
	}

	@Override
	public boolean isDownloading(String uri)
	{
		CacheItem.Status status = getStatus(uri);
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
	}

	@Override
	public boolean isCached(String uri)
	{
		return getItem(uri).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}

	/**
	 * The last path segment of uri, with characters other than letters, digits, '.', '_' and '-'
	 * replaced by '_'; for example http://host/a/track%201.mp3 gives "track_1.mp3".
	 */
	@Override
	public String getLocalName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		return name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
	}

	/**
	 * A file in the cache directory named by the hash of uri and its local name, so that files
	 * of the same name from different places stay apart and the extension is kept.
	 */
	@Override
	public String generatePath(String uri)
	{
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + getLocalName(uri)).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
