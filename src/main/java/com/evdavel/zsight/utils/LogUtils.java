/*
 * Wraps android.util.Log: each level method forwards to print with a log level and an allow flag,
 * and the one-argument d and e use DEBUD as that flag. print does nothing when the flag is false.
 * Otherwise it derives a tag from the caller's package unless one is given, and prefixes the
 * message with the caller's file, method and line. For the PRINT tag it also writes a reformatted
 * line through Utils.writeInFile.
 */
package com.evdavel.zsight.utils;

import android.text.TextUtils;
import android.util.Log;

public final class LogUtils {
	private LogUtils(){}
	
	public static final boolean DEBUD = true;
	public static final boolean DEBUD_RELEASE = true;
	public static final boolean DEBUD_WRITE = false;
	
	public static final boolean DEBUD_EXIT = false;
	
	public static final String PRINT = "Zsight.Print";
	
	private static final String UNKNOWN = "unknown info";
	private static final String TAG = "Zsight";
	private static final String UITAG = "Zsight.UI";
	private static final String AUDIOTAG = "Zsight.Audio";
	private static final String NETTAG = "Zsight.Net";
	private static final String SERVICETAG = "Zsight.Service";
	private static final String TRANSACTIONTAG = "Zsight.Transaction";
	private static final String DECODETAG = "Zsight.Decode";
	private static final String DBTAG = "Zsight.DataBase";
	
	public static void v(boolean allow, String message) {
		print(Log.VERBOSE, allow, null, message);
	}
	
	public static void v(boolean allow, String tag, String message){
		print(Log.VERBOSE, allow, tag, message);
	}
	
	public static void d(boolean allow, String message) {
		print(Log.DEBUG, allow, null, message);
	}
	
	public static void d(String message){
		print(Log.DEBUG, DEBUD, null, message);
	}
	
	public static void d(boolean allow, String tag, String message){
		print(Log.DEBUG, allow, tag, message);
	}
	
	public static void e(boolean allow,String message) {
		print(Log.ERROR, allow, null, message);
	}
	
	public static void e(String message){
		print(Log.ERROR, DEBUD, null, message);
	}
	
	public static void e(boolean allow, String tag, String message){
		print(Log.ERROR, allow, tag, message);
	}
	
	public static void w(boolean allow,String message) {
		print(Log.WARN, allow, null, message);
	}
	
	public static void w(boolean allow, String tag, String message){
		print(Log.WARN, allow, tag, message);
	}
	
	public static void i(boolean allow,String message) {
		print(Log.INFO, allow, null, message);
	}
	
	public static void i(boolean allow, String tag, String message){
		print(Log.INFO, allow, tag, message);
	}

	public static void wtf(boolean allow,String message) {
		print(Log.ASSERT, allow, null, message);
	}

	public static void wtf(boolean allow, String tag, String message){
		print(Log.ASSERT, allow, tag, message);
	}
	
	private static void print(int type, boolean allow, String tag, String message) {
		if (allow) {
			Thread currentThread = Thread.currentThread();
			// print is reached only from a public level method calling it directly, and
			// fromatMessage treats index 4 of this array as that method's caller; adding one more
			// wrapper in between would shift which frame is reported.
			StackTraceElement[] elements = currentThread.getStackTrace();
			
			// The file copy is built before formatting, and message is reassigned, so for PRINT
			// the logcat line carries the buildMsg text, including its line break and any
			// timestamp.
			if (PRINT.equals(tag)) {
				message = buildMsg(message);
				Utils.writeInFile(message, null ,true);
			}
			
			// The tag is formatted from the tag as passed in; a non-empty tag such as PRINT passes
			// through unchanged.
			tag = fromatMessage(true, elements, tag);
			message = fromatMessage(false, elements, message);
			
			switch (type) {
			case Log.VERBOSE:
				Log.v(tag, message);
				break;
			case Log.DEBUG:
				Log.d(tag, message);
				break;
			case Log.INFO:
				Log.i(tag, message);
				break;
			case Log.WARN:
				Log.w(tag, message);
				break;
			case Log.ERROR:
				Log.e(tag, message);
				break;
			case Log.ASSERT:
				Log.wtf(tag, message);
				break;
			default:
				break;
			}
		}
	}

	private static String fromatMessage(boolean isTag, StackTraceElement[] elements,
			String message) {
		String result = null;
		if (isTag && !TextUtils.isEmpty(message)){
			result = message;
		}else if (elements != null && elements.length >= 5 && elements[4] != null) {
			if (isTag) {
				String className = elements[4].getClassName();
				if (TextUtils.isEmpty(className)){
					result = TAG;
				}else {
					// The simple class name is stripped so only the package is matched. For
					// example, "com.evdavel.zsight.net.Foo" becomes "com.evdavel.zsight.net", giving
					// NETTAG. These are plain substring tests, and the first match wins.
					int index = className.lastIndexOf(".");
					// A class name with no dot, or with a dot only at its start, is matched whole.
					if (index > 0) {
						className = className.substring(0 , index);
					}
					className = className.toLowerCase();
					if (className.contains("audio")) {
						result = AUDIOTAG;
					}else if(className.contains("database")){
						result = DBTAG;
					}else if (className.contains("decode")) {
						result = DECODETAG;
					}else if (className.contains("net")) {
						result = NETTAG;
					}else if (className.contains("service")) {
						result = SERVICETAG;
					}else if (className.contains("transaction")) {
						result = TRANSACTIONTAG;
					}else if (className.contains("ui")) {
						result = UITAG;
					}else {
						result = TAG;
					}
				}
			} else {
				StringBuilder builder = new StringBuilder();
				String fileName = elements[4].getFileName();
				if (!TextUtils.isEmpty(fileName)) {
					builder.append("[");
					fileName = fileName.replace(".java", "");
					builder.append(fileName);
					builder.append("]");
				}
				String methodName = elements[4].getMethodName();
				if (!TextUtils.isEmpty(methodName) && !"<unknown method>".equals(methodName)) {
					builder.append("[method:");
					builder.append(methodName);
					builder.append("]");
				}
				int lineNumber = elements[4].getLineNumber();
				if (lineNumber > 0) {
					builder.append("[line:");
					builder.append(lineNumber);
					builder.append("]");
				}
				if (TextUtils.isEmpty(message)) {
					builder.append(UNKNOWN);
				}else
					builder.append(message);
				result = builder.toString(); 
			}
		}else {
			if (isTag)
				result = TAG;
			else 
				result = UNKNOWN;
		}
		return result;
	}
	
	/**
	 * A "start" or "end" suffix is stripped with replace, which removes every occurrence, so
	 * "restartstart" becomes "re", and such messages get no timestamp. Other messages are followed
	 * by the time from TimeUtils.formatTime, and an empty message gives just the "\r\n" line
	 * ending.
	 */
	private static String buildMsg(String message) {
		StringBuilder builder = new StringBuilder();
		if (TextUtils.isEmpty(message))
			builder.append("");
		else if (message.endsWith("start")) {
			builder.append(message.replace("start", ""));
		}else if (message.endsWith("end")) {
			builder.append(message.replace("end", ""));
		}else {
			builder.append(message);
			long now = System.currentTimeMillis();
			String formatTime = TimeUtils.formatTime("[ yyyy-MM-dd kk:mm:ss:SSS ]", now);
			builder.append(formatTime);
		}
		builder.append("\r\n");
		return builder.toString();
	}
	
	
	
}
