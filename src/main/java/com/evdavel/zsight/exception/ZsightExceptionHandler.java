/*
 * Crash handler for the whole app: it builds a text report with device details, app details, user
 * details and the stack trace. It writes the report to a timestamped log file when external
 * storage is mounted, and passes that file to the email sender. It then shuts down the
 * peer-to-peer manager and opens the login screen with an error toast. The class is a lazily
 * created singleton, and init must run with a context before any crash, because every later step
 * uses that context.
 */
package com.evdavel.zsight.exception;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.ui.activity.LoginActivity;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.SendEmailUtils;
import com.evdavel.zsight.utils.TimeUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ZsightExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Holds whatever default handler existed when the singleton was built, which is before init
	 * replaces it with this instance.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private static ZsightExceptionHandler sInstance;

	/**
	 * Set only by init; both uncaughtException and handleException use it to read strings, app
	 * info and to start the login activity.
	 */
	private Context mContext;

	private ZsightExceptionHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	}

	public static ZsightExceptionHandler getInstance() {
		if (sInstance == null)
			sInstance = new ZsightExceptionHandler();
		return sInstance;
	}

	public void init(Context context) {
		mContext = context;
		// Makes this instance the handler for every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ZsightApp.clear();
		// handleException returns false on every path, so this branch runs after the report is
		// written. NEW_TASK is required to start an activity from a context that is not an
		// activity.
		if (!handleException(ex)) {
			P2PManager.getInstance(mContext).shutdown();
			ZsightApp.mIsKeepAlive = true;
			Intent nLoginIntent = new Intent(mContext, LoginActivity.class);
			nLoginIntent.putExtra("toast",
					mContext.getString(R.string.app_error));
			nLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(nLoginIntent);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				LogUtils.e(true, e.getMessage());
			}
		}
		// Only a crash on the main thread ends the process: its looper is dead, so the app would hang.
		if (thread == Looper.getMainLooper().getThread()) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	/**
	 * Returns false for a null throwable and also after a report is written.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		StringBuffer sb = new StringBuffer();
		final Writer result = new StringWriter();
		PrintWriter mPrintWriter = null;
		FileOutputStream fos = null;
		String fileName = "";

		try {
			mPrintWriter = new PrintWriter(result);
			// The trace goes into the StringWriter first, and is appended after the header lines.
			ex.printStackTrace(mPrintWriter);
			long timestamp = System.currentTimeMillis();
			sb.append("ERROR: \r\n");
			sb.append("\r\n");
			sb.append("TIME:"
					+ TimeUtils.formatTime("[ yyyy-MM-dd kk:mm:ss:SSS ]",
							timestamp) + "\r\n");
			sb.append("Android MODEL:" + Build.MODEL + "\r\n");
			sb.append("Android BRAND:" + Build.BRAND + "\r\n");
			sb.append("Android PRODUCT:" + Build.PRODUCT + "\r\n");
			sb.append("Android CPU ABI:" + Build.CPU_ABI + "\r\n");
			sb.append("Android SDK:" + Build.VERSION.SDK_INT + "\r\n");

			sb.append("Android VERSION:" + Build.VERSION.RELEASE + "\r\n");

			// app info
			try {
				sb.append("ZSIGHT VERSION INFO [ "
						+ Utils.getAppVersionInfo(mContext) + "]\r\n");

				sb.append("ZSIGHT DECODE TYPE:" + ZsightApp.readDecoderType()
						+ "\r\n");

				// The user line is added only when both email and user name are set.
				if (ZsightApp.mEmail != null && ZsightApp.mUserName != null) {
					String userInfo = "USER  INFO [ User Email:"
							+ ZsightApp.mEmail + ",UserName:"
							+ ZsightApp.mUserName + "]\r\n";
					sb.append(userInfo);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// crash info
			sb.append("\r\n");
			sb.append("CRASH INFO:");
			sb.append("\r\n");
			sb.append("\r\n");

			sb.append(result.toString());

			String timeStr = TimeUtils.formatTime("yyyy-MM-dd-kk-mm-ss",
					timestamp);

			// The raw millisecond timestamp makes names unique even when two crashes fall in the
			// same second of the formatted time.
			fileName = "crash" + "-" + timeStr + "-" + timestamp + ".log";

			// Without mounted external storage no file is written, and the existence check below
			// then skips the email.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(Utils.DIR_LOG);

				if (!dir.exists())
					dir.mkdirs();
				fos = new FileOutputStream(Utils.DIR_LOG + fileName);
				fos.write(sb.toString().getBytes());
				fos.flush();
			}
		} catch (Exception e) {
			// Write errors are logged and not rethrown, so crash handling goes on to the restart.
			LogUtils.i(false, "an error occured while writing file..."
					+ e.getMessage());
		} finally {
			if (mPrintWriter != null)
				mPrintWriter.close();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The email is sent only if the log file was actually created on disk.
		File mFile = new File(Utils.DIR_LOG + fileName);
		if (mFile.exists()) {
			SendEmailUtils.getInstance().sendEmail(
					Utils.DIR_LOG + fileName);
		}
		return false;
	}
}
