package com.garvevo.chtrasschilat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, one download at a time. It broadcasts DOWNLOADING when
 * a download starts, then DOWNLOADED (with AUTOPLAY as given), CANCELLED, or ERROR with a
 * message, each with FROM_URI and TO_PATH. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, not in onHandleIntent, because IntentService runs intents one at
		// a time, so a queued cancel would only be seen after the running download ends. The
		// running download polls the flag.
		if (intent != null && "com.garvevo.chtrasschilat.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
			if (uri != null && uri.equals(currentUri))
				cancelled = true;
		}
		// The cancel intent is still queued, so onHandleIntent receives it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || "com.garvevo.chtrasschilat.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra("com.garvevo.chtrasschilat.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.garvevo.chtrasschilat.extra.TO_PATH");
		if (uri == null || toPath == null)
			return;
		File file = new File(toPath);
		currentUri = uri;
		cancelled = false;
		sendBroadcast(broadcastIntent("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADING", uri, toPath));

		String error = null;
		boolean writing = false;
		// Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
		if (intent.getBooleanExtra("com.garvevo.chtrasschilat.extra.OVERWRITE", false) || !file.exists())
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(uri).openConnection();
				String accept = intent.getStringExtra("com.garvevo.chtrasschilat.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				// "text/html; charset=utf-8" is compared as "text/html".
				String type = connection.getContentType();
				String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garvevo.chtrasschilat.extra.UNACCEPTABLE_MIME_TYPES");
				if (code != HttpURLConnection.HTTP_OK)
					error = "HTTP " + code + " for " + uri;
				else if (unacceptable != null && unacceptable.contains(mimeType))
					error = "Unacceptable content type " + type + " for " + uri;
				else
				{
					writing = true;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
					{
						byte[] buffer = new byte[8192];
						int count;
						while (!cancelled && (count = in.read(buffer)) != -1)
							out.write(buffer, 0, count);
					}
				}
			}
			catch (IOException e)
			{
				error = e.toString();
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
		}
		currentUri = null;

		if ((error != null || cancelled) && writing)
			file.delete();
		Intent broadcast;
		if (error != null)
		{
			broadcast = broadcastIntent("com.garvevo.chtrasschilat.FileDownloader.broadcast.ERROR", uri, toPath);
			broadcast.putExtra("com.garvevo.chtrasschilat.extra.ERROR_MESSAGE", error);
		}
		else if (cancelled)
			broadcast = broadcastIntent("com.garvevo.chtrasschilat.FileDownloader.broadcast.CANCELLED", uri, toPath);
		else
		{
			broadcast = broadcastIntent("com.garvevo.chtrasschilat.FileDownloader.broadcast.DOWNLOADED", uri, toPath);
			broadcast.putExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", intent.getBooleanExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", false));
		}
		sendBroadcast(broadcast);
	}

	private Intent broadcastIntent(String action, String uri, String toPath)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", uri);
		intent.putExtra("com.garvevo.chtrasschilat.extra.TO_PATH", toPath);
		return intent;
	}
}
