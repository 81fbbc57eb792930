package com.evdavel.zsight.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;

import java.io.File;

/**
 * Hands a crash log on by e-mail: an ACTION_SEND intent with the log attached (and as the body),
 * started as a new task from the application context, so the user picks the mail app and sends it.
 */
public class SendEmailUtils {

	private static SendEmailUtils sInstance;

	private SendEmailUtils() {
	}

	public static synchronized SendEmailUtils getInstance() {
		if (sInstance == null) {
			sInstance = new SendEmailUtils();
		}
		return sInstance;
	}

	/**
	 * False when there is no application context, the file is missing or nothing can send mail.
	 */
	public boolean sendEmail(String aFilePath) {
		Context nContext = ZsightApp.context;
		File nFile = new File(aFilePath);
		if (nContext == null || !nFile.isFile()) {
			return false;
		}
		Intent nIntent = new Intent(Intent.ACTION_SEND);
		nIntent.setType("message/rfc822");
		nIntent.putExtra(Intent.EXTRA_SUBJECT, nContext.getString(R.string.app_name) + " " + nFile.getName());
		nIntent.putExtra(Intent.EXTRA_TEXT, Utils.read(aFilePath, false));
		nIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(nFile));
		nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			nContext.startActivity(nIntent);
			return true;
		} catch (Exception e) {
			LogUtils.e(true, "sendEmail failed: " + e.getMessage());
		}
		return false;
	}
}
