package com.evdavel.zsight.database;

import android.net.Uri;

/**
 * Authorities and URIs of the ZsightProvider tables. ZsightApp sets both AUTHORITY values from
 * the resources (deviceinfo_provider_name, media_provider_name) and then calls RestURI(); the
 * defaults below are the same strings, as the manifest declares them.
 */
public final class ProviderConstants {

	public static final class DeviceInfoDB {
		public static final String TABLE = "deviceinfo";
		public static String AUTHORITY = "com.evdavel.zsight.deviceinfo";
		public static Uri CONTENT_URI = buildUri(AUTHORITY, TABLE);

		/** Columns read by DeviceInfoAdapter.bindView / getDeviceInfo (CursorAdapters need _id). */
		public static final String[] sProjection = new String[] { "_id", "deviceID", "DeviceName",
				"DeviceType", "VideoNum", "SupportAudioTalk", "SupportWifi", "ipaddr", "videoPort",
				"pic_path", "user", "password", "isOnline", "isAdd", "alias", "upnptimeout",
				"mrecver", "isowner", "owner_id", "from_email", "to_email", "Expand", "Expand1",
				"Expand2", "Expand3", "HardWareVersion" };

		/** Columns read by DeviceInfoAdapter.getDevice. */
		public static final String[] sProject = new String[] { "_id", "deviceID", "DeviceName",
				"DeviceType", "VideoNum", "SupportAudioTalk", "SupportWifi", "ipaddr", "videoPort",
				"pic_path", "user", "password", "isOnline", "isAdd", "alias", "upnptimeout",
				"mrecver", "isowner", "owner_id", "from_email", "to_email", "Expand", "Expand1",
				"Expand2", "Expand3", "HardWareVersion", "resver", "mac" };

		/** Every column of the deviceinfo table. */
		public static final String[] sALLProjection = null;
	}

	public static final class Media {
		public static final String TABLE = "media";
		public static String AUTHORITY = "com.evdavel.zsight.media";
		public static Uri CONTENT_URI = buildUri(AUTHORITY, TABLE);
	}

	/** Rebuilds both CONTENT_URIs from the current AUTHORITY values. */
	public static void RestURI() {
		DeviceInfoDB.CONTENT_URI = buildUri(DeviceInfoDB.AUTHORITY, DeviceInfoDB.TABLE);
		Media.CONTENT_URI = buildUri(Media.AUTHORITY, Media.TABLE);
	}

	private static Uri buildUri(String authority, String table) {
		return Uri.parse("content://" + authority + "/" + table);
	}
}
