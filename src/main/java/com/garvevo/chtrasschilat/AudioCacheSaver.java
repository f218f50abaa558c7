package com.garvevo.chtrasschilat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap it is given, as Parcel bytes, to the app's private file named by
 * FILENAME, then broadcasts SAVED, or ERROR, with that file name. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.garvevo.chtrasschilat.extra.AUDIO_CACHE");
		String action = "com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.ERROR";
		if (map != null && fileName != null && fileName.length() > 0)
		{
			Parcel parcel = Parcel.obtain();
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE))
			{
				map.writeToParcel(parcel, 0);
				out.write(parcel.marshall());
				action = "com.garvevo.chtrasschilat.AudioCacheSaver.broadcast.SAVED";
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
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvevo.chtrasschilat.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
