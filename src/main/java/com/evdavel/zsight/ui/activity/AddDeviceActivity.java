/*
 * Screen offering three ways to add a device: scanning a QR code, typing a 10-character ID, or
 * opening the LAN search screen. A scanned or typed ID that Utils.isExistOrAdd reports as known
 * only shows a toast. Otherwise the ID is passed to send. A scanned ID then opens
 * EnterPasswordActivity at once. A typed ID starts a search: mId marks it as pending, and the
 * three controls are disabled until a result arrives. The next broadcast to doOnReceive then posts
 * message 1, and doHandlerMessage looks up an online device with that ID in the device provider.
 * It either opens EnterPasswordActivity with that device or shows that the search failed.
 */
package com.evdavel.zsight.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.utils.Utils;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * onActivityResult acts only on this request code when the result is RESULT_OK.
	 */
	private static final int REQUESTCODE = 300;
	private LinearLayout btnScanQr;
	private LinearLayout btnSearch;
	private EditText btnEnterId;
	private ImageView mSearchId;
	private ProgressBar mLoading;
	/**
	 * Records which action started a search. doOnReceive forwards to the handler only when this is
	 * R.id.btn_search_id, and it is reset once that broadcast arrives.
	 */
	private int mId = -1;
	private TextView mNoSearch;

	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before super.onCreate, so it is already in place when the base class's
		// onCreate runs.
		setContentView(R.layout.add_device);
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView()
	{
		setTitleStatus(R.id.back, View.VISIBLE);
		setTitleStatus(R.id.title_right_button, View.INVISIBLE);
		setTitleContent(R.string.add_device);
		btnScanQr = (LinearLayout) findViewById(R.id.btn_sacn_qr_code);
		btnEnterId = (EditText) findViewById(R.id.btn_enter_id);
		mSearchId = (ImageView) findViewById(R.id.btn_search_id);
		btnSearch = (LinearLayout) findViewById(R.id.btn_search_lan);
		mLoading = (ProgressBar) findViewById(R.id.search_loading);
		mNoSearch = (TextView) findViewById(R.id.no_search);
		mNoSearch.setVisibility(View.GONE);

		mSearchId.setOnClickListener(this);
		btnScanQr.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnEnterId.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean nResult = false;
				// Only the keyboard's search action runs search and is consumed; other actions
				// return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					search();
					nResult = true;
				}
				return nResult;
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUESTCODE && resultCode == RESULT_OK)
		{
			// The scanned code comes from the "Code" extra and, unlike a typed ID, is not checked
			// for length.
			String code = data.getStringExtra("Code");
			if (Utils.isExistOrAdd(this, code, true))
			{// 这个设备已经存在
				showToast(R.string.device_added);
			}
			else
			{
				// A scanned code opens EnterPasswordActivity right away with the raw ID under
				// "search_qr_id". A typed search waits for a broadcast and passes a DeviceInfo
				// under "deviceinfo" instead.
				send(code);
				Intent mIntent = new Intent(AddDeviceActivity.this, EnterPasswordActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.putExtra("search_qr_id", code);
				startActivity(mIntent);
			}
		}
	}

	protected void onResume()
	{
		super.onResume();
		// Each return to this screen clears the loading state and re-enables the controls,
		// including after a successful search opened EnterPasswordActivity.
		showLoading(false);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_sacn_qr_code:
			{
				startActivityForResult(new Intent(this, Scanning.class), REQUESTCODE);
			}
				break;
			case R.id.btn_search_id:
			{
				search();
			}
				break;
			case R.id.btn_search_lan:
			{
				startActivity(new Intent(this, SearchDeviceActivity.class));
			}
				break;
		}
	}

	private void search()
	{
		mNoSearch.setVisibility(View.GONE);
		String searchQr = btnEnterId.getEditableText().toString();
		
		// Empty input shows not_null. Any other length than 10 is rejected, so "12345" gives the
		// length message, and only 10-character IDs reach the known-device check.
		if (searchQr != null && searchQr.length() > 0)
		{
			if (searchQr.length() != 10)
			{
				showToast(R.string.qr_must_be_ten_digits);
				mNoSearch.setText(R.string.qr_must_be_ten_digits);
				mNoSearch.setVisibility(View.VISIBLE);
			}
			else
			{
				if (Utils.isExistOrAdd(this, searchQr, true))
				{
					showToast(R.string.device_added);
				}
				else
				{
					// mId is set before send, so the broadcast that completes this search is
					// forwarded to the handler.
					mId = R.id.btn_search_id;
					send(searchQr);
					// The controls stay disabled until doHandlerMessage reports a failure or the
					// screen resumes.
					showLoading(true);
					closeKeyBoard(btnEnterId);
				}
			}
		}
		else
		{
			showToast(R.string.not_null);
			mNoSearch.setText(R.string.not_null);
			mNoSearch.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void doOnChange(boolean selfChange)
	{
	}

	public void showLoading(boolean aIsShowLoading)
	{
		if (!aIsShowLoading)
		{
			mLoading.setVisibility(View.GONE);
			btnScanQr.setEnabled(true);
			mSearchId.setEnabled(true);
			btnSearch.setEnabled(true);
		}
		else
		{
			mLoading.setVisibility(View.VISIBLE);
			btnScanQr.setEnabled(false);
			mSearchId.setEnabled(false);
			btnSearch.setEnabled(false);
		}
	}

	@Override
	public void doOnReceive(Context context, Intent intent)
	{
		// A broadcast without "search_complete" reads as -1 and only adds a toast when the network
		// is down; the pending search is still finished below.
		int type = intent.getIntExtra("search_complete", -1);
		if (type == -1)
		{
			boolean net = Utils.isNetWorkOk(this);
			if (!net)
			{
				showToast(R.string.network_unavailable);
			}
		}

		// While no typed search is pending, mId is -1 and a broadcast does nothing past the
		// network check.
		switch (mId)
		{
			case R.id.btn_search_id:
				mId = -1;
				mHandler.sendEmptyMessage(1);
				break;
		}
	}

	@Override
	public void doHandlerMessage(Message msg)
	{
		// The ID is read again from the input field when the message is handled, not from a stored
		// copy.
		String searchQr = btnEnterId.getEditableText().toString();
		if (!TextUtils.isEmpty(searchQr))
		{
			Cursor cursor = null;
			try
			{
				// Only a row with this deviceID and isOnline=1 counts, so an unknown or offline
				// device gives search_faild.
				cursor = getContentResolver().query(ProviderConstants.DeviceInfoDB.CONTENT_URI,
						ProviderConstants.DeviceInfoDB.sProject,
						"deviceID=? AND isOnline=1",
						new String[] { searchQr }, null);
				if (cursor != null && cursor.getCount() >= 1)
				{
					// When several rows match, only the first is used.
					cursor.moveToFirst();
					DeviceInfo deviceInfo = DeviceInfoAdapter.getDevice(cursor);
					Intent mIntent = new Intent(AddDeviceActivity.this, EnterPasswordActivity.class);
					mIntent.putExtra("deviceinfo", deviceInfo);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
				else
				{
					mNoSearch.setText(R.string.search_faild);
					mNoSearch.setVisibility(View.VISIBLE);
					// On success the loading state is left on, and onResume clears it when the
					// user comes back.
					showLoading(false);
				}
			}
			finally
			{
				// The cursor is closed on both the found and the not-found path.
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
	}
}
