package com.evdavel.zsight.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the phone offers for the 720p stream: a Wi-Fi connection and enough CPU and memory.
 */
public final class PhoneInfo {
	private PhoneInfo(){}

	/** Cores and memory (MB) a phone needs to decode 720p smoothly. */
	private static final int MIN_CPU_COUNT = 2;
	private static final long MIN_MEMORY_MB = 512;

	/**
	 * True when the active network is a connected Wi-Fi network.
	 */
	public static boolean isWifi(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True when the phone has at least two cores and 512 MB of memory. Unreadable memory
	 * information counts as enough.
	 */
	public static boolean isOKPerformance(Context aContext) {
		if (Runtime.getRuntime().availableProcessors() < MIN_CPU_COUNT) {
			return false;
		}
		try {
			long nTotal = Utils.getTotalMemory();
			return nTotal == 0 || nTotal >= MIN_MEMORY_MB;
		} catch (Exception e) {
			return true;
		}
	}
}
