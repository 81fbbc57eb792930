package com.evdavel.zsight.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.evdavel.zsight.net.data.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the app's storage folder (Utils.DIR): folders, the names of snapshots and phone
 * recordings, copies of assets and listings.
 */
public final class FileUtils {
	private FileUtils(){}

	public static boolean HaveSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's storage folder, ending in "/".
	 */
	public static String GetProjectDirPath() {
		return Utils.DIR;
	}

	public static String GetProjectDirPath(String aFileName) {
		return Utils.DIR + aFileName;
	}

	public static boolean MakeDirs(String aDir) {
		File nDir = new File(aDir);
		return nDir.isDirectory() || nDir.mkdirs();
	}

	/**
	 * Base name of a phone recording, without folder or suffix:
	 * yyyyMMdd-####-XXXX-deviceID-channel-videoType. The recorder puts the start and end times in
	 * place of "####" and "XXXX" when it stops, giving the name the players parse back, e.g.
	 * 20130826-63453-63467-1308000312-0-7.
	 */
	public static String getFileName(DeviceInfo aDevice, int aVideoType) {
		String nDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		return nDate + "-####-XXXX-" + aDevice.deviceID + "-" + aDevice.which + "-" + aVideoType;
	}

	/**
	 * Name of a snapshot in Utils.DIR_PHOTO: yyyyMMdd-HHmmss-SSS-channel.jpeg.
	 */
	public static String GetSnapShotFileName(int aChannel) {
		return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date())
				+ "-" + aChannel + ".jpeg";
	}

	/**
	 * Full paths (folder + name) of the files in the folder whose names end with the suffix; empty
	 * when the folder does not exist.
	 */
	public static ArrayList<String> getFiles(String aDir, String aSuffix) {
		ArrayList<String> nList = new ArrayList<String>();
		String[] nNames = new File(aDir).list();
		if (nNames != null) {
			String nDir = aDir.endsWith("/") ? aDir : aDir + "/";
			for (String nName : nNames) {
				if (nName.endsWith(aSuffix) && new File(nDir + nName).isFile()) {
					nList.add(nDir + nName);
				}
			}
		}
		return nList;
	}

	/**
	 * Copies the asset aAssetDir/aFileName ("/" is the assets root) to aDestDir + aFileName. The
	 * handler, when given, gets message 1 on success and 0 on failure.
	 */
	public static boolean copyAssetFile(Context aContext, String aAssetDir, String aFileName,
			String aDestDir, Handler aHandler) {
		String nDir = aAssetDir.replaceAll("^/+|/+$", "");
		String nAsset = nDir.length() == 0 ? aFileName : nDir + "/" + aFileName;
		boolean nResult = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			MakeDirs(aDestDir);
			in = aContext.getAssets().open(nAsset);
			out = new FileOutputStream(new File(aDestDir, aFileName));
			byte[] nBuf = new byte[Utils.IO_BUFFER_SIZE];
			int nLen;
			while ((nLen = in.read(nBuf)) > 0) {
				out.write(nBuf, 0, nLen);
			}
			nResult = true;
		} catch (Exception e) {
			LogUtils.e(true, "copyAssetFile " + nAsset + ": " + e.getMessage());
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				nResult = false;
			}
		}
		if (!nResult && out != null) {
			new File(aDestDir, aFileName).delete();
		}
		if (aHandler != null) {
			aHandler.sendEmptyMessage(nResult ? 1 : 0);
		}
		return nResult;
	}
}
