/*
 * Gathers the app's static helpers: storage paths, date formatting, bitmap decoding and saving,
 * network and Wi-Fi address lookup, device-info database queries, identifier building and server
 * result-code mapping. The directory fields are shared mutable state that setDirPath rewrites and
 * writeInFile reads, so the work directory should be set before files are written. Snapshot saving
 * runs through savePicByThread, then the multi-channel savePic, which decodes with decodeFile or
 * decodeResource, sizes through calculateInSize and zoom, and writes with the File-based savePic.
 * getUserID and getTokenId build their strings from getMac, getTotalMemory, getNetworkInfo and
 * getIpAddress, which rely on the lower-level readers read, get and getAddress.
 */
package com.evdavel.zsight.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class Utils {
	private Utils() {
	}
	public static Object INITIALLOCK = new Object();
	public static Object RELEASElOCK = new Object();

	/**
	 * Defaults to a "zsight" folder on external storage, and each subfolder below hangs off the
	 * same root until setDirPath replaces them.
	 */
	public static String DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/zsight/";
	public static String DIR_ICON = Environment.getExternalStorageDirectory()
			.getPath() + "/zsight/icon/";
	public static String DIR_LOG = Environment.getExternalStorageDirectory()
			.getPath() + "/zsight/log/";
	public static String DIR_PHOTO = Environment.getExternalStorageDirectory()
			.getPath() + "/zsight/photo/";
	public static String DIR_VIDEO = Environment.getExternalStorageDirectory()
			.getPath() + "/zsight/video/";
	public static String DIR_VIDEO_CACHE = Environment
			.getExternalStorageDirectory().getPath() + "/zsight/video/cache/";
	public static String DIR_IMAGE_CACHE = Environment
			.getExternalStorageDirectory().getPath() + "/zsight/image/cache/";
	/**
	 * Rebuilds all seven directory fields from one folder name under external storage, e.g. "demo"
	 * gives DIR ".../demo/" and DIR_LOG ".../demo/log/". Paths already handed out keep their old
	 * value, so call it before anything writes.
	 */
	public static void setDirPath(String workDir)
	{
		DIR = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/";
		DIR_ICON = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/icon/";
		DIR_LOG = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/log/";
		DIR_PHOTO = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/photo/";
		DIR_VIDEO = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/video/";
		DIR_VIDEO_CACHE = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/video/cache/";
		DIR_IMAGE_CACHE = Environment.getExternalStorageDirectory().getPath() + "/" + workDir + "/image/cache/";
	}
	/**
	 * "hh" is the 12-hour clock and "a" the AM/PM marker, so this format needs no 24-hour
	 * conversion.
	 */
	public static final String TIME_FORMAT = "hh:mm:ss a";
	public static final String TIME_FORMAT_1 = "yyyy-MM-dd";
	public static final String TIME_FORMAT_2 = "EEE, MMMdd";
	public static final String EN = "en";
	public static final String ZH = "zh";
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
	 */
	public static String[] WEEK = { "Sunday", "Monday", "Tuesday", "Wednesday",
			"Thursday", "Friday", "Saturday" };
	/**
	 * Shows the message resource in the custom toast layout, centred vertically and at long
	 * duration. The view is inflated without a parent because the Toast, not a view tree, owns it.
	 */
	public static void ShowCustomeToast(Activity aACtivity,int aResudId)
	{
		LayoutInflater inflater = aACtivity.getLayoutInflater();  
		View layout = inflater.inflate(R.layout.custome_toast_layout, null);  
		TextView text = (TextView) layout.findViewById(R.id.message);  
		text.setText(aResudId);  
		Toast toast = new Toast(aACtivity.getApplicationContext());  
		toast.setDuration(Toast.LENGTH_LONG);  
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);  
		toast.setView(layout);  
		toast.show();
	}
	/**
	 * Formats in GMT+0 rather than the device zone, so a millisecond value that already carries
	 * the wanted offset prints unchanged.
	 */
	public static String formatTime(long aMilTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(aMilTime);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return DateFormat.format(TIME_FORMAT, calendar).toString();
	}
	/**
	 * Same pattern as formatTime, but in the device's default time zone.
	 */
	public static String formatTimeDefault(long aMilTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(aMilTime);
		return DateFormat.format(TIME_FORMAT, calendar).toString();
	}
	/**
	 * Returns a string resource id, not a day number: DAY_OF_WEEK 1 maps to WEEK[0] "Sunday" and
	 * then to R.string.sunday. The time zone is GMT+0, as in formatTime.
	 */
	public static int getWeek(long aMilTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(aMilTime);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		int nW = calendar.get(Calendar.DAY_OF_WEEK);
		String week = WEEK[nW-1];
		// Stays 0 only if no name matches, which cannot happen while WEEK holds exactly these
		// seven names.
		int nStr = 0;
		if(week.equals("Sunday"))
			nStr = R.string.sunday;
		else if(week.equals("Monday"))
			nStr = R.string.monday;
		else if(week.equals("Tuesday"))
			nStr = R.string.tuesday;
		else if(week.equals("Wednesday"))
			nStr = R.string.wednesday;
		else if(week.equals("Thursday"))
			nStr = R.string.thursday;
		else if(week.equals("Friday"))
			nStr = R.string.friday;
		else if(week.equals("Saturday"))
			nStr = R.string.saturday;
		return nStr;
	}
	/**
	 * "EEE, MMMdd" gives the abbreviated weekday, a comma, then the month abbreviation directly
	 * followed by the two-digit day, evaluated in GMT+0.
	 */
	public static String formatTime1(long aMilTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(aMilTime);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return DateFormat.format(TIME_FORMAT_2, calendar).toString();
	}
	/**
	 * Eight KiB buffer size.
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Checks reachability by opening a TCP connection to aIP:aPort with a timeout of aTime
	 * milliseconds. The result is true only if connect returns; any exception, including a timeout
	 * or an unresolved host, leaves it false.
	 */
	public static boolean IsValidateIP(String aIP, int aPort, int aTime) {
		LogUtils.d(true, "Zsight.Print", "开始验证ip");
		boolean nIsValidate = false;
		// Port 0 returns false at once, without creating a socket.
		if (aPort == 0) {
			LogUtils.d(true, "Zsight.Print", "验证ip完成");
			return false;
		}
		Socket nSock = null;
		try {
			SocketAddress nSockAddr = new InetSocketAddress(aIP, aPort);
			nSock = new Socket();
			// Reuse-address lets repeated probes bind again at once, without waiting on sockets
			// still in TIME_WAIT.
			nSock.setReuseAddress(true);
			nSock.connect(nSockAddr, aTime);
			nIsValidate = true;
		} catch (Exception ex) {
			LogUtils.e(true, ex.getMessage());
		} finally {
			// The socket is closed on both success and failure, so a probe never leaves a
			// connection open.
			if (nSock != null) {
				try {
					nSock.close();
				} catch (IOException ex) {
					LogUtils.e(true, ex.getMessage());
				}
			}
		}
		LogUtils.d(true, "Zsight.Print", "验证ip完成");
		return nIsValidate;
	}

	/**
	 * Returns the text after the last "/", or after the last "\" if there is no "/". For example
	 * "a/b/c.png" gives "c.png", while "c.png" with no separator gives "0".
	 */
	public static String GetShortFileName(String aFileName) {
		String nFileName = "0";
		int nPos = aFileName.lastIndexOf("/");
		if (nPos >= 0) {
			nFileName = aFileName.substring(nPos + 1);
		} else {
			nPos = aFileName.lastIndexOf("\\");
			if (nPos >= 0)
				nFileName = aFileName.substring(nPos + 1);
		}
		return nFileName;
	}

	/**
	 * Saves at fixed quality 90. An empty or null name returns false without touching the disk.
	 */
	public static boolean savePic(String fileName, Bitmap aBitmap,
			CompressFormat aCompressFormat) {
		boolean result = false;
		if (!TextUtils.isEmpty(fileName)) {
			File aFile = new File(fileName);
			result = savePic(aFile, aBitmap, aCompressFormat, 90);
		}
		return result;
	}

	/**
	 * A null format falls back to JPEG. The result is whatever Bitmap.compress reports, and it is
	 * false if the file cannot be opened. An IOException on flush leaves the compress result as it
	 * was.
	 */
	public static boolean savePic(File aFile, Bitmap aBitmap,
			CompressFormat aCompressFormat, int aQuality) {
		boolean result = false;
		if (aFile == null || aBitmap == null)
			return result;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(aFile);
			if (aCompressFormat == null)
				aCompressFormat = CompressFormat.JPEG;
			result = aBitmap.compress(aCompressFormat, aQuality, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Works off the caller's thread. It first copies the bitmap to a mutable RGB_565 copy so the
	 * caller may recycle or reuse the original. Saves are serialized on Utils.class because the
	 * multi-channel savePic reads, redraws and rewrites the same composite file, and two channels
	 * writing at once would lose tiles.
	 */
	public static void savePicByThread(final Context aContext,final String aFileName,
			final int aChannel, final int aChannelTotal,Bitmap abBitmap,final CompressFormat aCompressFormat) {
		final Bitmap bitmap = abBitmap;
		new Thread(){
			public void run() {
				try {
				    // A bitmap that is already recycled is skipped silently, since copying it
				    // would throw.
				    if(!bitmap.isRecycled()){
			        	Bitmap nCopy = bitmap.copy(Config.RGB_565, true);
						synchronized (Utils.class) {
							Utils.savePic(aContext,aFileName,aChannel,aChannelTotal,nCopy,aCompressFormat);
						}
						nCopy.recycle();
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	/**
	 * With more than one channel, draws this channel's frame as one tile of a square grid inside a
	 * 640x360 composite stored at aFileName. It also writes a 120x90 thumbnail to
	 * "<name>-<channel>.png" and returns that thumbnail's save result. With one channel or fewer
	 * it saves aBitmap as a plain PNG.
	 */
	public static boolean savePic(Context aContext, String aFileName,
			int aChannel, int aChannelTotal, Bitmap aBitmap,
			CompressFormat aCompressFormat) {
		boolean result = false;
		if (TextUtils.isEmpty(aFileName) || aBitmap == null)
			return result;

		if (aChannelTotal > 1) {
			int nWidth = 640;
			int nHeight = 360;
			Bitmap nSrc = null;
			Bitmap nDst = null, nTempSmall;	
			boolean nNeedCreate = true;			

			File nTargetFile = new File(aFileName);
			// An existing composite is decoded and zoomed to exactly 640x360, so earlier tiles are
			// kept. If decoding fails, for example because a null bitmap throws, the file is
			// deleted and the grid starts from the default background.
			if (nTargetFile.exists()) {
				try {					
					nSrc = Utils.decodeFile(aFileName, nWidth, nHeight, true);
					nWidth = nSrc.getWidth();
					nHeight = nSrc.getHeight();
					// nDst is a blank canvas of matching size and config, and nSrc, the old
					// composite, is painted onto it before the new tile.
					nDst = Bitmap.createBitmap(nWidth, nHeight, nSrc.getConfig());
					nNeedCreate = false;
				} catch (Exception ex) {
					ex.printStackTrace();
					nTargetFile.delete();
					nNeedCreate = true;
				}
			}
			if (nNeedCreate) {
				// Totals of 2 to 4 use the nvr background and larger totals the dvr background.
				// The zero check only matters if this branch is reached with a total that is not
				// above 1.
				if (aChannelTotal <= 4 && aChannelTotal != 0)// 1-4
					nDst = Utils.decodeResource(aContext,
							R.drawable.nvr_default, nWidth, nHeight, true);
				else
					nDst = Utils.decodeResource(aContext,
							R.drawable.dvr_default, nWidth, nHeight, true);
				// nSrc is a separate RGB_565 copy of the background, so drawing it onto nDst never
				// reads and writes the same bitmap.
				nSrc = nDst.copy(Config.RGB_565, true);
			}
			if (aChannel < 0)
				aChannel = 0;
			aChannelTotal = aChannelTotal < 1 ? 1 : aChannelTotal;
			// Grid side is floor(sqrt(total-1))+1. For 4 channels sqrt(3)=1.73 gives 2 (2x2), for
			// 5 it gives 3 (3x3), and for 16 sqrt(15)=3.87 gives 4.
			int nWCount = (int) (Math.sqrt(aChannelTotal - 1) + 1);
			// Column is channel % side and row is channel / side. With 4 channels, channel 3 lands
			// at left 640/2*1=320 and top 360/2*1=180, in a tile of 320x180.
			float nLeft = (float) nWidth / nWCount * (aChannel % nWCount);
			float nTop = (float) nHeight / nWCount * (aChannel / nWCount);
			Bitmap nSubSrc = zoom(aBitmap, nWidth / nWCount, nHeight / nWCount);
			
			Canvas nCanvas = new Canvas(nDst);
			Matrix matrix = new Matrix();
			nCanvas.drawBitmap(nSrc, matrix, null);
			nCanvas.drawBitmap(nSubSrc, nLeft, nTop, null);
			// save and restore here enclose no drawing, so the canvas state is the same
			// afterwards.
			nCanvas.save(Canvas.ALL_SAVE_FLAG);
			nCanvas.restore();
			savePic(nTargetFile, nDst, CompressFormat.PNG, 90);
			// Only a ".png" suffix is rewritten, e.g. "cam.png" for channel 2 becomes "cam-2.png".
			// A name without ".png" maps to itself, so the thumbnail would overwrite the
			// composite.
			String tmpFileName=aFileName.replace(".png", "-"+aChannel+".png");
			nTempSmall = zoom(nSubSrc, 120, 90);
			result = savePic(tmpFileName, nTempSmall, CompressFormat.PNG);
			// The composite, thumbnail and background bitmaps are recycled here. nSubSrc and the
			// caller's aBitmap are not.
			nSrc.recycle();
			nTempSmall.recycle();
			nDst.recycle();
		} else
			result = savePic(aFileName, aBitmap, CompressFormat.PNG);
		return result;
	}

	/**
	 * Scales x and y independently to exactly aSrcW by aSrcH with filtering, so the aspect ratio
	 * is not kept. For example 1280x720 zoomed to 120x90 uses factors 0.09375 and 0.125. A null
	 * input returns null.
	 */
	public static Bitmap zoom(Bitmap aBitmap, int aSrcW, int aSrcH) {
		Bitmap resizedBitmap = null;
		if (aBitmap == null)
			return resizedBitmap;
		int width = aBitmap.getWidth();
		int height = aBitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = (float) aSrcW / width;
		float scaleHeight = (float) aSrcH / height;
		matrix.postScale(scaleWidht, scaleHeight);
		resizedBitmap = Bitmap.createBitmap(aBitmap, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;

	}

	/**
	 * Decodes the whole resource at full size in RGB_565. The purgeable and input-shareable flags
	 * let older platforms free and re-decode pixel memory. The raw stream is closed whether or not
	 * decoding succeeds.
	 */
	public static Bitmap decodeResource(Context aContext, int aResId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = null;
		try {
			is = aContext.getResources().openRawResource(aResId);

			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			if (is != null) {
				{
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				;
			}
		}
	}

	/**
	 * Does two passes: a bounds-only decode reads the source size, calculateInSize picks a
	 * power-free subsample factor, then the real decode runs in RGB_565. With isZoom it is then
	 * resized to exactly aSrcW by aSrcH. Any Exception yields null after a System.gc() request.
	 */
	public static Bitmap decodeResource(Context aContext, int aResId,
			int aSrcW, int aSrcH, boolean isZoom) {
		Bitmap nBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Resources res = aContext.getResources();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, aResId, options);
			options.inSampleSize = calculateInSize(options, aSrcW, aSrcH);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig=Bitmap.Config.RGB_565;
			nBitmap = BitmapFactory.decodeResource(res, aResId, options);
			if (isZoom)
				nBitmap = zoom(nBitmap, aSrcW, aSrcH);
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
			nBitmap = null;
		}
		return nBitmap;
	}

	/**
	 * Passing -1 for either size skips both the bounds pass and the zoom, so the file decodes at
	 * full resolution. Otherwise it follows the same two-pass scheme as decodeResource. An
	 * unreadable file gives null from BitmapFactory, and zoom passes that null through.
	 */
	public static Bitmap decodeFile(String fileName, int aSrcW, int aSrcH,
			boolean isZoom) {
		Options opts = new Options();
		Bitmap bitmap = null;
		if (aSrcW == -1 || aSrcH == -1)
			isZoom = false;
		else {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, opts);
			opts.inSampleSize = calculateInSize(opts, aSrcW, aSrcH);
		}
		opts.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(fileName, opts);
		if (isZoom)
			bitmap = zoom(bitmap, aSrcW, aSrcH);
		return bitmap;
	}

	/**
	 * Returns 1 when the source fits inside the request. Otherwise it starts from the ratio on the
	 * shorter side, then raises the factor until the pixel count is at most twice the requested
	 * area. For example, 1920x1080 to 640x360 starts at round(1080/360)=3, and 2073600/9=230400 is
	 * within the cap of 460800, so the result is 3.
	 */
	private static int calculateInSize(BitmapFactory.Options options,
			int aReqWidth, int aReqHeight) {
		final int nheight = options.outHeight;
		final int nwidth = options.outWidth;
		int inSampleSize = 1;
		if (nheight > aReqHeight || nwidth > aReqWidth) {
			if (nwidth > nheight) {
				inSampleSize = Math.round((float) nheight / (float) aReqHeight);
			} else {
				inSampleSize = Math.round((float) nwidth / (float) aReqWidth);
			}

			// Both products are computed in int before widening to float, so very large dimensions
			// would wrap before the comparison.
			final float totalPixels = nwidth * nheight;
			final float aTotalReqPixelsCap = aReqWidth * aReqHeight * 2;
			while (totalPixels / (inSampleSize * inSampleSize) > aTotalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Stacks the caller's bitmap over the default picture frame. The inner layer is inset 7 px
	 * horizontally and 6 px vertically for one channel, or 14 and 12 otherwise, so the frame shows
	 * around it. The null Resources means the drawables use the bitmaps' own density.
	 */
	public static LayerDrawable getLayerDrawable(Context aContext,
			Bitmap aSrcBitmap,boolean isOneChannel) {
		Bitmap nResBitmap = null;
		if(isOneChannel)
			nResBitmap = Utils.decodeResource(aContext, R.drawable.pic_default);
		else
			nResBitmap = Utils.decodeResource(aContext, R.drawable.pic_default);
		
		Drawable[] array = new Drawable[2];
		array[0] = new BitmapDrawable(null, nResBitmap);
		array[1] = new BitmapDrawable(null, aSrcBitmap);
		LayerDrawable la = new LayerDrawable(array);
		la.setLayerInset(0, 0, 0, 0, 0);
		if(isOneChannel)
			la.setLayerInset(1, 7, 6, 7, 6);
		else
			la.setLayerInset(1, 14, 12, 14, 12);
		return la;
	}

	/**
	 * True only when a network is found and is both isConnected and in state CONNECTED. Any
	 * exception from the lookup gives false.
	 */
	public static boolean isNetWorkOk(Context ctx) {
		boolean result = false;
		try {
			NetworkInfo info = getNetworkInfo(ctx);
			if (info != null && info.isConnected()
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e(e.getMessage());
		}
		return result;
	}

	/**
	 * Looks only at the type of the network chosen by getNetworkInfo, so a mobile network that is
	 * not connected still counts.
	 */
	public static boolean is3G(Context ctx) {
		NetworkInfo info = getNetworkInfo(ctx);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Prefers the first entry of getAllNetworkInfo that is connected, and falls back to the active
	 * network, which may be disconnected or null.
	 */
	private static NetworkInfo getNetworkInfo(Context ctx) {
		NetworkInfo info = null;
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] infoArray = cm.getAllNetworkInfo();
		for (NetworkInfo item : infoArray) {
			if (item != null && item.isConnected()
					&& item.getState() == NetworkInfo.State.CONNECTED) {
				info = item;
				break;
			}
		}
		if (info == null) {
			info = cm.getActiveNetworkInfo();
		}
		return info;
	}

	/**
	 * Divides by 1000 and keeps two decimals rounded down at each step. For example 1,500,000
	 * becomes 1500.00, which is over 1000, so it becomes 1.50 and prints "1.5MB". A value of
	 * exactly 1000 after a division is not "greater", so 1,000,000 prints "1000.0KB".
	 */
	public static String convertTraffic(double aTraffic) {
		BigDecimal nTemp;
		BigDecimal nK = new BigDecimal(1000);
		String nSize;
		nTemp = new BigDecimal(aTraffic);
		nTemp = nTemp.divide(nK, 2, BigDecimal.ROUND_DOWN);
		if (nTemp.compareTo(nK) > 0) {
			nTemp = nTemp.divide(nK, 2, BigDecimal.ROUND_DOWN);
			if (nTemp.compareTo(nK) > 0) {
				nTemp = nTemp.divide(nK, 2, BigDecimal.ROUND_DOWN);
				nSize = nTemp.doubleValue() + "GB";
			} else {
				nSize = nTemp.doubleValue() + "MB";
			}
		} else {
			nSize = nTemp.doubleValue() + "KB";
		}
		return nSize;
	}

	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	@SuppressLint("NewApi")
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}

	@SuppressLint("NewApi")
	public static long getUsableSpace(File path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * Returns the per-app heap limit in megabytes as reported by ActivityManager.
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * True only if exactly one row matches the device id. With aIsAdd set, the row must also have
	 * isAdd equal to the current user id, which is appended to the selection as literal text. Zero
	 * or several matches give false.
	 */
	public static boolean isExistOrAdd(Context aContext, String aDeviceId,
			boolean aIsAdd) {
		Cursor cursor = null;
		boolean nExsit = false;
		if (TextUtils.isEmpty(aDeviceId))
			return nExsit;
		String nArgs = "deviceID =?";
		if (aIsAdd)
			nArgs += " AND " + "isAdd" + "="
					+ ZsightApp.getUserid();
		try {
			cursor = aContext.getContentResolver().query(
					ProviderConstants.DeviceInfoDB.CONTENT_URI,
					new String[] { "deviceID" }, nArgs,
					new String[] { aDeviceId }, null);
			if (cursor != null && cursor.getCount() == 1) {
				nExsit = true;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return nExsit;
	}
	
	/**
	 * Returns the alias from the first matching row, or "" when the id is empty or no row matches.
	 */
	public static String getDeviceName(Context aContext,String aDeviceId) {
		Cursor cursor = null;
		String nAlias = "";
		if (TextUtils.isEmpty(aDeviceId))
			return nAlias;
		String nArgs = "deviceID =?";
		try {
			cursor = aContext.getContentResolver().query(
					ProviderConstants.DeviceInfoDB.CONTENT_URI,
					new String[] { "alias" }, nArgs,
					new String[] { aDeviceId }, null);
			if (cursor != null && cursor.moveToFirst()) {
				nAlias = cursor.getString(cursor.getColumnIndex("alias"));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return nAlias;
	}

	/**
	 * Matches on deviceID only, and is true when exactly one row exists.
	 */
	public static boolean isExist(Context aContext, String aDeviceId,
			boolean aIsAdd) {
		Cursor cursor = null;
		boolean nExsit = false;
		if (TextUtils.isEmpty(aDeviceId))
			return nExsit;
		String nArgs = "deviceID =?";
		try {
			cursor = aContext.getContentResolver().query(
					ProviderConstants.DeviceInfoDB.CONTENT_URI,
					new String[] { "deviceID" }, nArgs,
					new String[] { aDeviceId }, null);
			if (cursor != null && cursor.getCount() == 1) {
				nExsit = true;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return nExsit;
	}

	/**
	 * Returns the first matching row converted by DeviceInfoAdapter.getDeviceInfo, using the full
	 * DeviceInfoDB projection, or null when nothing matches.
	 */
	public static DeviceInfo isExistDevice(Context aContext, String aDeviceId) {
		Cursor cursor = null;
		DeviceInfo nDeviceInfo = null;
		if (TextUtils.isEmpty(aDeviceId))
			return nDeviceInfo;
		String nArgs = "deviceID =?";
		try {
			cursor = aContext.getContentResolver().query(
					ProviderConstants.DeviceInfoDB.CONTENT_URI,
					ProviderConstants.DeviceInfoDB.sProject, nArgs,
					new String[] { aDeviceId }, null);
			if (cursor != null && cursor.moveToFirst()) {
				nDeviceInfo = DeviceInfoAdapter.getDeviceInfo(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return nDeviceInfo;
	}

	/**
	 * Tries the Wi-Fi MAC first, then the first line of the wlan0 address file, and finally the
	 * current time in milliseconds, so the result is never empty. Colons and CRLF are stripped and
	 * letters upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
	 */
	public static String getMac(Context aContext) {
		String result = getAddress(aContext, DHCP_MAC);
		if (TextUtils.isEmpty(result)) {
			result = read("/sys/class/net/wlan0/address", true);
		}
		if (TextUtils.isEmpty(result)) {
			result = String.valueOf(System.currentTimeMillis());
		}
		return result.replaceAll("\r\n", "").replaceAll(":", "").toUpperCase();
	}

	public static String getIpAddress(Context aContext) {
		return getAddress(aContext, DHCP_IP);
	}

	public static String getGateWay(Context aContext) {
		return getAddress(aContext, DHCP_GATEWAY);
	}

	public static String getNetMask(Context aContext) {
		return getAddress(aContext, DHCP_NETMASK);
	}

	/**
	 * whichDNS is expected to be DHCP_DNS1 or DHCP_DNS2; any other value goes to getAddress's
	 * switch as it is.
	 */
	public static String getDNS(Context aContext, int whichDNS) {
		return getAddress(aContext, whichDNS);
	}

	public static String getServerAddress(Context aContext) {
		return getAddress(aContext, DHCP_SERVER);
	}

	/**
	 * Selector codes for getAddress. Only the two DNS ones are public, because getDNS takes the
	 * selector from callers.
	 */
	private static final int DHCP_IP = 0;
	private static final int DHCP_GATEWAY = 1;
	private static final int DHCP_NETMASK = 2;
	public static final int DHCP_DNS1 = 3;
	public static final int DHCP_DNS2 = 4;
	private static final int DHCP_SERVER = 5;
	private static final int DHCP_MAC = 6;

	private static String getAddress(Context aContext, int addressType) {
		String result = "";
		WifiManager wifi = (WifiManager) aContext
				.getSystemService(Context.WIFI_SERVICE);
		if (addressType == DHCP_MAC) {
			result = wifi.getConnectionInfo().getMacAddress();
		} else {
			DhcpInfo info = wifi.getDhcpInfo();
			if (info != null) {
				int address = 0;
				switch (addressType) {
				case DHCP_IP:
					address = info.ipAddress;
					break;
				case DHCP_GATEWAY:
					address = info.gateway;
					break;
				case DHCP_NETMASK:
					address = info.netmask;
					break;
				case DHCP_DNS1:
					address = info.dns1;
					break;
				case DHCP_DNS2:
					address = info.dns2;
					break;
				case DHCP_SERVER:
					address = info.serverAddress;
					break;
				}
				byte[] quads = new byte[4];
				for (int k = 0; k < 4; k++) {
					quads[k] = (byte) ((address >> k * 8) & 0xFF);
				}
				try {
					InetAddress inetAddress = InetAddress.getByAddress(quads);
					result = inetAddress.getHostAddress();
				} catch (UnknownHostException e) {
					LogUtils.e(true, e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Runs a shell command and joins its stdout lines with "=". For example two lines "a" and "b"
	 * give "a=b". An IOException returns whatever was read so far. The process is destroyed in
	 * every case.
	 */
	public static String do_exec(String cmd) {
		String s = "";
		Process p = null;
		BufferedReader in = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			in = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				if (s.length() == 0)
					s = line;
				else
					s += "=" + line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (p != null)
				p.destroy();
		}
		return s;
	}

	/**
	 * ALLDNS, or any index other than DNS1 and DNS2, reads both properties. Results join as
	 * "dns1=dns2", and only one of them is returned when the other is empty. Null is returned when
	 * both are empty.
	 */
	public static String getDns(int aIndex) {
		String nResults;
		String nDNS = null;
		if (aIndex != DNS2) {
			nResults = do_exec("getprop net.dns1");
			if (nResults != null && nResults != null && nResults.length() > 0)
				nDNS = nResults;
		}

		if (aIndex != DNS1) {
			nResults = do_exec("getprop net.dns2");
			if (nResults != null && nResults != null && nResults.length() > 0) {
				if (nDNS != null)
					nDNS += "=" + nResults;
				else
					nDNS = nResults;
			}
		}
		return nDNS;
	}

	/**
	 * Index selectors for getDns.
	 */
	public static int ALLDNS = 0;
	public static int DNS1 = 1;
	public static int DNS2 = 2;

	/**
	 * Takes the first line of /proc/meminfo, the total, after its colon, drops "kb" and converts
	 * kB to MB. For example "MemTotal: 2048000 kB" gives 2000. A value that does not parse throws
	 * NumberFormatException out of this method.
	 */
	public static final long getTotalMemory() {
		long nTotal = 0;
		String nResult = get("/proc/meminfo");
		if (!TextUtils.isEmpty(nResult)) {
			nTotal = Long.valueOf(nResult.toLowerCase().replace("kb", "").trim()) / 1024;
		}
		return nTotal;
	}

	/**
	 * Returns the first line of the file with everything up to and including the first colon
	 * removed, then trimmed. An unreadable file gives "".
	 */
	private static String get(String file) {
		String result = read(file, true);
		if (!TextUtils.isEmpty(result)) {
			int index = result.indexOf(":");
			if (index >= 0) {
				result = result.substring(index + 1);
			}
			result = result.trim();
		}
		return result;
	}

	/**
	 * With isSingeRead, only the first line is returned, without a line ending. Otherwise every
	 * line is followed by "\r\n". A missing or failing file returns what was gathered so far,
	 * possibly "".
	 */
	public static String read(String file, boolean isSingeRead) {
		StringBuilder sb = new StringBuilder();
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				if (isSingeRead) {
					break;
				} else {
					sb.append("\r\n");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}


	/**
	 * Builds the id once and caches it in the "settings" preferences, so later calls return the
	 * same value even if MAC or memory readings change. The shape is model-sdk-mac-memoryMB-cpu;
	 * dots, spaces and parentheses are removed, and the result is cut to 64 characters.
	 */
	public static String getUserID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		String result = sp.getString("device_uuid_key", null);
		if (TextUtils.isEmpty(result)) {
			StringBuilder sb = new StringBuilder();
			sb.append(android.os.Build.MODEL);
			sb.append("-");
			sb.append(android.os.Build.VERSION.SDK_INT);
			sb.append("-");
			sb.append(Utils.getMac(context));
			sb.append("-");
			long memorySize = Utils.getTotalMemory();
			if (memorySize > 0) {
				sb.append(memorySize);
				sb.append("MB");
			} else {
				sb.append("unknown");
			}
			sb.append("-");
			String cpuInfo = Utils.get("/proc/cpuinfo");
			if (!TextUtils.isEmpty(cpuInfo)) {
				sb.append(cpuInfo);
			} else {
				sb.append("unknown");
			}
			result = sb.toString().replace(".", "").replace(" ", "")
					.replace("(", "").replace(")", "");
			if (result.length() > 64) {
				result = result.substring(0, 64);
			}
			sp.edit().putString("device_uuid_key", result).commit();
		}
		return result;
	}

	/**
	 * Not cached: builds versionName-networkType-ip-userid on every call, so the result changes
	 * with the network. It uses the same character stripping and 64-character limit as getUserID.
	 */
	public static String getTokenId(Context context,String userid) {
		StringBuilder sb = new StringBuilder();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			sb.append(pinfo.versionName);
		} catch (NameNotFoundException e) {
			LogUtils.e(true, e.getMessage());
			sb.append("unknown");
		}
		sb.append("-");
		NetworkInfo info = Utils.getNetworkInfo(context);
		if (info != null) {
			sb.append(info.getType());
		}
		sb.append("-");
		String ip = Utils.getIpAddress(context);
		if (!TextUtils.isEmpty(ip)) {
			sb.append(ip);
		} else {
			sb.append("unknown");
		}
		sb.append("-");
		sb.append(userid);
		
		String result = sb.toString().replace(".", "").replace(" ", "")
				.replace("(", "").replace(")", "");
		if (result.length() > 64) {
			result = result.substring(0, 64);
		}
		return result;
	}
	/**
	 * Empty or null data writes nothing. A path containing DIR is used as given, any other path is
	 * taken relative to DIR, and no path means DIR/"file". Only DIR itself is created, not deeper
	 * subfolders. isAppend chooses append or overwrite.
	 */
	public static final void writeInFile(byte[] b, String filePath,
			boolean isAppend) {
		if (b == null || b.length <= 0)
			return;
		FileOutputStream out = null;
		try {
			File parent = new File(DIR);
			if (!parent.exists())
				parent.mkdirs();
			File file = null;
			if (TextUtils.isEmpty(filePath)) {
				file = new File(DIR, "file");
			} else {
				if (filePath.contains(DIR))
					file = new File(filePath);
				else
					file = new File(DIR, filePath);
			}
			if (!file.exists())
				file.createNewFile();
			out = new FileOutputStream(file, isAppend);
			out.write(b);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An empty path falls back to DIR_LOG + "log.txt". That path contains DIR, so the byte
	 * overload uses it unchanged. The string is encoded with the platform default charset.
	 */
	public static void writeInFile(String str, String filePath, boolean isAppend) {
		if (TextUtils.isEmpty(str))
			return;
		if (TextUtils.isEmpty(filePath)) {
			filePath = DIR_LOG + "log.txt";
		}
		writeInFile(str.getBytes(), filePath, isAppend);
	}

	public static CharSequence StringToHtml(String aHtmlStr) {
		return Html.fromHtml(aHtmlStr);
	}

	/**
	 * Compares with "ok" ignoring case, so "OK" and "Ok" both count. Null or empty gives false.
	 */
	public static boolean IsSuccess(String aResult) {
		if (TextUtils.isEmpty(aResult))
			return false;
		return aResult.equalsIgnoreCase("ok");
	}

	/**
	 * Only code "1002" means login is required; IsTokenIdFaild also accepts "1001".
	 */
	public static boolean IsNeedLogin(String aResult) {
		if (TextUtils.isEmpty(aResult))
			return false;
		return aResult.equalsIgnoreCase("1002");
	}

	public static boolean IsTokenIdFaild(String aResult) {
		if (TextUtils.isEmpty(aResult))
			return false;
		return aResult.equalsIgnoreCase("1002")
				|| aResult.equalsIgnoreCase("1001");

	}

	/**
	 * The first character may not be an underscore. After that, the regex requires word characters
	 * with single "-", "+" or "." separators before "@", and a dotted domain. Null or empty input
	 * throws inside the try and returns false.
	 */
	public static boolean isEmal(String aEmal) {
		boolean flag = false;
		try {
			if (aEmal.charAt(0) != '_') {
				String check = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
				Pattern regex = Pattern.compile(check);
				Matcher matcher = regex.matcher(aEmal);
				flag = matcher.matches();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * Accepts 4 to 20 of any characters except line terminators. Null input is caught and gives
	 * false.
	 */
	public static boolean userNameIsAvailable(String str){
		boolean matchs = false;
		try {
			String check = "^.{4,20}$";

			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(str);
			matchs = matcher.matches();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return matchs ;
	}

	/**
	 * Returns "unknown" if the package lookup throws. Otherwise it returns the name and code
	 * joined in one string.
	 */
	public static String getAppVersionInfo(Context context) {
		String versionInfo = "unknown";
		try {

			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionInfo = "version Name:" + pi.versionName + "\tab";
			versionInfo += "version code：";
			versionInfo += pi.versionCode;
		} catch (Exception e) {

		}
		if (versionInfo != null && versionInfo.length() > 0) {
			return versionInfo;
		}
		return "";
	}

	/**
	 * Maps server result codes to localized messages through ZsightApp.context. Several codes can
	 * share one message, "OK" is returned literally, and every other code maps to unknown_error. A
	 * null code throws, because the first comparison is called on it.
	 */
	public static String getErrorStr(String aCode) {
		if (aCode.equalsIgnoreCase("1002") || aCode.equalsIgnoreCase("1001"))
			return ZsightApp.context.getString(R.string.tokenid_fail);
		else if (aCode.equalsIgnoreCase("100000000")
				|| aCode.equalsIgnoreCase("100000020"))
			return ZsightApp.context.getString(R.string.username_empty);
		else if (aCode.equalsIgnoreCase("100000001")
				|| aCode.equalsIgnoreCase("100000007")
				|| aCode.equalsIgnoreCase("100000029"))
			return ZsightApp.context.getString(R.string.password_empty);
		else if (aCode.equalsIgnoreCase("100000003"))
			return ZsightApp.context.getString(R.string.nameorpwd_invalid);
		else if (aCode.equalsIgnoreCase("100000008")
				|| aCode.equalsIgnoreCase("100000023"))
			return ZsightApp.context.getString(R.string.emmail_empty);
		else if (aCode.equalsIgnoreCase("100000009"))
			return ZsightApp.context.getString(R.string.emmail_invalid);
		else if (aCode.equalsIgnoreCase("100000010")
				|| aCode.equalsIgnoreCase("100000016"))
			return ZsightApp.context.getString(R.string.pwd_invalid);
		else if (aCode.equalsIgnoreCase("100000011"))
			return ZsightApp.context.getString(R.string.mail_taken);
		else if (aCode.equalsIgnoreCase("100000012"))
			return ZsightApp.context.getString(R.string.user_add);
		else if (aCode.equalsIgnoreCase("100000015"))
			return ZsightApp.context.getString(R.string.old_pwd_empty);
		else if (aCode.equalsIgnoreCase("100000017"))
			return ZsightApp.context.getString(R.string.old_pwd_error);
		else if (aCode.equalsIgnoreCase("100000021"))
			return ZsightApp.context.getString(R.string.name_exist);
		else if (aCode.equalsIgnoreCase("100000022")) {
			return ZsightApp.context.getString(R.string.name_error);
		} else if (aCode.equalsIgnoreCase("100000024")) {
			return ZsightApp.context.getString(R.string.email_not_exist);
		} else if (aCode.equalsIgnoreCase("100000030"))
			return ZsightApp.context.getString(R.string.oldpwd_newpwd_same);
		else if (aCode.equalsIgnoreCase("100100039")
				|| aCode.equalsIgnoreCase("100100057"))
			return ZsightApp.context.getString(R.string.device_owner_exist);
		else if (aCode.equalsIgnoreCase("100100058"))
			return ZsightApp.context.getString(R.string.invalid_device_id);
		else if (aCode.equalsIgnoreCase("100100063"))
			return ZsightApp.context.getString(R.string.error_100100063);
		else if (aCode.equalsIgnoreCase("100100064"))
			return ZsightApp.context.getString(R.string.error_100100064);
		else if (aCode.equalsIgnoreCase("100100065"))
			return ZsightApp.context.getString(R.string.error_100100065);
		else if (aCode.equalsIgnoreCase("100100066"))
			return ZsightApp.context.getString(R.string.error_100100066);
		else if (aCode.equalsIgnoreCase("100100067"))
			return ZsightApp.context.getString(R.string.error_100100067);
		else if (aCode.equalsIgnoreCase("100100085"))
			return ZsightApp.context.getString(R.string.error_100100085);
		else if (aCode.equalsIgnoreCase("100100086"))
			return ZsightApp.context.getString(R.string.error_100100086);
		else if (aCode.equalsIgnoreCase("100100068") ||
				aCode.equalsIgnoreCase("100100071") || aCode.equalsIgnoreCase("100100072"))
			return ZsightApp.context.getString(R.string.error_100100068);
		else if(aCode.equalsIgnoreCase("OK"))
			return "OK";
		else 
			return ZsightApp.context.getString(R.string.unknown_error);
	}

	/**
	 * Wraps the text in a black font tag before HTML parsing. The text is not escaped, so markup
	 * inside aError is interpreted.
	 */
	public static CharSequence StrToError(String aError) {
		return Html.fromHtml("<font color=#000000>" + aError + "</font>");
	}

	/**
	 * True only when getLanguageEnv reports Chinese.
	 */
	public static boolean isLunarSetting() {
		boolean istrue = false;
		String language = getLanguageEnv();
		if (language != null && language.trim().equals(ZH)) {
			istrue = true;
		}
		return istrue;
	}

	/**
	 * Collapses every non-Chinese default locale to "en", so callers only ever see ZH or EN.
	 */
	public static String getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		if ("zh".equals(language)) {
			return "zh";
		} else
			return "en";
	}

	/**
	 * Returns 0 for Sunday through 6 for Saturday, in the device's default time zone, unlike
	 * getWeek, which uses GMT+0.
	 */
	public static final int getCurrentDayOfWeek() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
