/*
 * Reports whether the device has a connected active network, using the application context that
 * PlayerApp holds.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.talrania.appbook.PlayerApp;

public final class NetworkUtils {

	public static boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager) PlayerApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no default network the manager returns null, which counts as offline.
		if(netInfo == null)
			return false;

		return netInfo.isConnected();
	}
}
