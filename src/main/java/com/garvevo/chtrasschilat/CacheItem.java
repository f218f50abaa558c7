package com.garvevo.chtrasschilat;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	boolean downloaded;
	Status status = Status.NONE;
	String filePath = "";
	int progress;

	/**
	 * A new entry that is not downloaded, with status NONE and no file.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
