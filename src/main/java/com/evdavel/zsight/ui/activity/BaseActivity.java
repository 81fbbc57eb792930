package com.evdavel.zsight.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdavel.zsight.database.ProviderConstants;

/**
 * A BaseFragmentActivity that also hands on, to the abstract hooks, the messages sent to
 * mHandler, the device_search_complete broadcast and changes of the deviceinfo table. The
 * receiver and the observer are registered at the end of onCreate and removed in onDestroy.
 */
public abstract class BaseActivity extends BaseFragmentActivity {

	/** Runs on the main thread; other threads post to it. */
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			doHandlerMessage(msg);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doOnReceive(context, intent);
		}
	};

	private ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			doOnChange(selfChange);
		}
	};

	public abstract void doHandlerMessage(Message msg);

	public abstract void doOnChange(boolean selfChange);

	public abstract void doOnReceive(Context context, Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mReceiver, new IntentFilter("com.evdavel.zsight.device_search_complete"));
		getContentResolver().registerContentObserver(ProviderConstants.DeviceInfoDB.CONTENT_URI, true, mObserver);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
