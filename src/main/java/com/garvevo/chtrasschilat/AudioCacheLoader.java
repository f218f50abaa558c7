package com.garvevo.chtrasschilat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file named by FILENAME
 * and broadcasts LOADED with the file name and the map, or ERROR with the file name. A file that
 * does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0)
		{
			File file = getFileStreamPath(fileName);
			if (!file.exists())
				map = new AudioCacheMap();
			else
			{
				Parcel parcel = Parcel.obtain();
				try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
				{
					byte[] bytes = new byte[(int) file.length()];
					in.readFully(bytes);
					parcel.unmarshall(bytes, 0, bytes.length);
					parcel.setDataPosition(0);
					map = AudioCacheMap.CREATOR.createFromParcel(parcel);
				}
				catch (Exception e)
				{
					// reported as ERROR below
				}
				finally
				{
					parcel.recycle();
				}
			}
		}
		Intent broadcast = new Intent(map != null ? "com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.LOADED" : "com.garvevo.chtrasschilat.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", fileName);
		if (map != null)
			broadcast.putExtra("com.garvevo.chtrasschilat.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
