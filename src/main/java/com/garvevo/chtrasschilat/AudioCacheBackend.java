package com.garvevo.chtrasschilat;

/**
 * The audio cache as AudioCacheService and AudioCacheMap offer it: one entry per URL, with a
 * status, a downloaded flag, a local file path and a progress.
 */
public interface AudioCacheBackend
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	CacheItem getItem(String uri);

	String getCacheDirectory();

	void setListener(StatusListener listener);

	void setProgress(String uri, int progress);

	void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	void setFilePath(String uri, String filePath);

	void setDownloaded(String uri, boolean isDownloaded);

	boolean isDownloading(String uri);

	boolean isCached(String uri);

	CacheItem.Status getStatus(String uri);

	String getFilePath(String uri);

	String getLocalName(String uri);

	String generatePath(String uri);
}
