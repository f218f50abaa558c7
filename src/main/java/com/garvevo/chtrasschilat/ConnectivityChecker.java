package com.garvevo.chtrasschilat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker
{
	/**
	 * True when the device has a connected active network, asked with the application context.
	 */
	static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
