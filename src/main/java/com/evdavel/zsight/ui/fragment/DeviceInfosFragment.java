/*
 * Shows the signed-in user's devices from a local content provider and keeps those rows in step
 * with a paged HTTP device list. onResume queries the provider and requests page 0. HandleHttpData
 * gathers each page into serverDevice and asks for the next page until the server's reported total
 * is covered. It then deletes local rows the server no longer lists, inserts or updates every
 * server device, and queries again. UI feedback goes through mHandler. Long-click deletion, the
 * edit dialog and share operations are routed back through the same HTTP callback by request code.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.DeviceInfoBean;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.CameraSettingActivity;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.ui.activity.MessageActivity;
import com.evdavel.zsight.ui.activity.OnBaseListener;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.view.XListView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The fragment acts as list click and refresh listener, HTTP result listener, and adapter image
 * and touch listener, so every callback lands in this one object and shares its fields.
 */
public class DeviceInfosFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, XListView.IXListViewListener,
		HttpClient.HttpResult, DeviceInfoAdapter.onClickImageListener, DeviceInfoAdapter.onTatchPicListener {

	private XListView mListView;
	private DeviceInfoAdapter mAdapter;
	private QueryHandler mQueryHandler;
	private OnBaseListener mCallBack;
	private Dialog mDialog = null;
	private Context mContext;
	/**
	 * Set by the content observer when the provider changes outside a delete; a search-complete
	 * broadcast then triggers a re-query.
	 */
	private boolean hasChange = false;
	/**
	 * Raised just before a delete request, so the next provider change re-queries at once instead
	 * of waiting for a broadcast.
	 */
	private boolean isDelete = false;
	public Handler mHandler;
	private TextView mNoDevice;
	/**
	 * True while paused or stopped, or after a device is opened; it suppresses broadcast-driven
	 * re-queries.
	 */
	private boolean isStop = false;
	/**
	 * Device chosen by long-click; it is used by the delete request and the local delete, then
	 * cleared to empty.
	 */
	private String mDeletDevId = "";

	private View layout;
	private DeviceInfo mDeviceInfo;

	private boolean isMiniIpc = false;

	public static final int REQ_TIME_CODE = 100;
	public static final int MSG_DEVICES_LIST = 5001;
	/**
	 * Request code 5000 for device-list pages; a response is reposted to mHandler as
	 * MSG_DEVICES_LIST (5001).
	 */
	public static final int REQ_DEVICES_LIST = MSG_DEVICES_LIST - 1;
	/**
	 * Request code 5002, used both for the delete request and for the handler message that reports
	 * its failure.
	 */
	public static final int REQ_DEVICES_DELETE = MSG_DEVICES_LIST + 1;

	/**
	 * Share operations send REQ_OPERATE_ID plus the operation type, so types 3 and 4 come back as
	 * 2003 and 2004.
	 */
	public static final int REQ_OPERATE_ID = 2000;
	private static final int QUERY_ALL_TOKEN = 0;
	private static final int DELETE_TOKEN = 1;
	/**
	 * Token for deletes made while syncing with the server; onDeleteComplete shows no success
	 * toast for it.
	 */
	private static final int DELETE_TOKEN_1 = 2;
	/**
	 * Code 6000, posted 5 seconds after a share operation starts, so the list can scroll again
	 * even if no response arrives.
	 */
	public static final int REQ_DEVICES_OP_TIMEOUT = MSG_DEVICES_LIST + 999;
	/**
	 * Page size sent as count; mStartIndex grows by this much after each page.
	 */
	public static final int MAXCOUNT = 10;
	/**
	 * Offset of the next page to request; it is reset to 0 before every full reload, which also
	 * clears serverDevice.
	 */
	public int mStartIndex = 0;
	/**
	 * Last channel reported by the adapter's touch callback; it is copied into the device before
	 * video playback starts.
	 */
	private int selectedChannel;
	/**
	 * Unread-message count per device ID, shared with the adapter; only the first count the server
	 * reports for a device is stored.
	 */
	private Map<String, Integer> newMessageCount = new HashMap<String, Integer>();
	/**
	 * Device IDs found in the local provider, used as a set (every value is "DEVID"); guarded by
	 * synchronizing on this map.
	 */
	public HashMap<String,String> locaDevice = new HashMap<String,String>();
	/**
	 * Devices gathered from the current paged download, keyed by device ID; recreated when page 0
	 * arrives.
	 */
	public HashMap<String,DeviceInfo> serverDevice = new HashMap<String,DeviceInfo>();

	/**
	 * When false, the list's touch listener consumes every touch, freezing the list while a share
	 * operation is pending.
	 */
	public boolean mEnableScroll = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// The host activity supplies the toasts; a host that does not implement OnBaseListener
			// fails here with a descriptive ClassCastException.
			mCallBack = (OnBaseListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnBaseListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mQueryHandler = new QueryHandler(mContext);
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is cached across view re-creation, so the views and listeners are
		// set up only once.
		if (null == layout) {
			layout = inflater.inflate(R.layout.devices_list, null);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mListView = (XListView) layout
					.findViewById(com.evdavel.zsight.activity.R.id.device_list);
			mNoDevice = (TextView) layout
					.findViewById(com.evdavel.zsight.activity.R.id.no_device);

			mNoDevice.setVisibility(View.GONE);
			mListView.setOnItemClickListener(this);
			mListView.setdisableProgessBar();
			mListView.setPullLoadEnable(false);

			// Long-click deletion is wired only when ZsightApp.isTestCount() is false.
			if (!ZsightApp.isTestCount()) {

				mListView.setOnItemLongClickListener(this);
			}

			mListView.setXListViewListener(this);
		}

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor; onQueryComplete supplies the provider cursor later.
		if (mAdapter == null) {
			mAdapter = new DeviceInfoAdapter(mContext, null, false,
					newMessageCount);
			mAdapter.SetonClickImageListener(this);
			mAdapter.setOnTouchPicListener(this);
		}
		mListView.setAdapter(mAdapter);
		// Returning true consumes the touch, so scrolling stops while mEnableScroll is false.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mEnableScroll;
			}
		});

		// HandleHttpData posts every result here, so toasts, list refresh and reloads run in
		// handleMessage.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean nIsOK = false;
				super.handleMessage(msg);
				// For a list page: a null or empty result means the network failed; otherwise a
				// non-success result is shown as the server's error text.
				if (msg.what == MSG_DEVICES_LIST) {
					String nResult = (String) msg.obj;
					if (mListView != null) {
						mListView.stopRefresh();
					}
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(ZsightApp.context,
								ZsightApp.context.getString(R.string.net_fail),
								Toast.LENGTH_LONG).show();
					} else {
						nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							UpdateMsgCount();
						} else {
							Toast.makeText(ZsightApp.context,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}

				} else if (msg.what == REQ_DEVICES_DELETE) {
					try {
						String nResult = (String) msg.obj;
						mCallBack.showToast(Utils.getErrorStr(nResult));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (msg.what == REQ_OPERATE_ID) {
					// A response to the share operation cancels the pending 5-second timeout and
					// unlocks scrolling.
					if (mHandler.hasMessages(REQ_DEVICES_OP_TIMEOUT)) {
						mHandler.removeMessages(REQ_DEVICES_OP_TIMEOUT);
					}
					mEnableScroll = true;
					String nResult = (String) msg.obj;
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(ZsightApp.context,
								ZsightApp.context.getString(R.string.net_fail),
								Toast.LENGTH_LONG).show();
					} else {
						nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							// A successful share operation reloads the whole list starting from
							// page 0.
							mStartIndex = 0;
							LoadDevices();
						} else {
							Toast.makeText(ZsightApp.context,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}

				} else if (msg.what == REQ_DEVICES_OP_TIMEOUT) {
					mEnableScroll = true;
				}
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		// Observing the device URI with descendants lets deletes and sync writes trigger
		// mObserver; onStop undoes both registrations.
		mContext.getContentResolver().registerContentObserver(
				ProviderConstants.DeviceInfoDB.CONTENT_URI, true, mObserver);

		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdavel.zsight.device_search_complete");
		
		mContext.registerReceiver(mReceiver, intentFilter);
		HttpClient.getInstance().setListener(this);
	}

	/**
	 * A change caused by a user delete re-queries at once. Any other change is only marked in
	 * hasChange, and the broadcast receiver picks it up later.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {

			if (isDelete) {
				isDelete = false;
				isStop = false;
				startQuery();
			} else {

				hasChange = true;
			}

		};
	};

	/**
	 * Re-queries after the search-complete broadcast, but only if the provider changed and the
	 * fragment is not stopped.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (hasChange && !isStop) {

				startQuery();
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		isStop = false;
		Log.e("addition", "onResume ----- startQuery");
		// The local query shows cached rows straight away, while the page-0 request starts a fresh
		// sync with the server.
		startQuery();
        mStartIndex = 0;
        LoadDevices();
	}

	/**
	 * 查询数据库的起始query
	 */
	private void startQuery() {
		Log.e("addition", "startQuery被调用");
		// SQLite sorts integers before text, so rows with isowner 2 sort first and the rest sort
		// by alias.
		String nOrderBy = "case when isowner==2 then 0 else alias end ";
		// Only rows whose isAdd column equals the current user id are listed; updateDeviceInfo
		// writes that id on every sync.
		mQueryHandler.startQuery(QUERY_ALL_TOKEN, null,
				ProviderConstants.DeviceInfoDB.CONTENT_URI,
				ProviderConstants.DeviceInfoDB.sProjection, "isAdd="
						+ ZsightApp.getUserid(), null, nOrderBy);

	}

	@Override
	public void onPause() {
		super.onPause();
		isStop = true;
	}

	/**
	 * Sets isStop before unregistering, so nothing re-queries while the fragment is stopped.
	 */
	@Override
	public void onStop() {
		isStop = true;
		mContext.getContentResolver().unregisterContentObserver(mObserver);
		mContext.unregisterReceiver(mReceiver);
		super.onStop();
	}

	public void UpdateMsgCount() {
	}

	/**
	 * Adds up the unread counts of all devices, for example {A:2, B:3} gives 5; an empty map gives
	 * 0.
	 */
	public int getMsgTotalCount() {
		Set<String> nKeyset = newMessageCount.keySet();
		int nMsgCount = 0;
		if (nKeyset != null && nKeyset.size() > 0) {
			for (String aKey : nKeyset) {
				nMsgCount += newMessageCount.get(aKey);
			}
		}
		return nMsgCount;
	};

	@Override
	public void onDestroy() {
		// Clearing mQueryHandler also makes HandleHttpData ignore any HTTP responses that arrive
		// after destruction.
		mQueryHandler.cancelOperation(QUERY_ALL_TOKEN);
		mQueryHandler = null;
		if (mAdapter != null) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			mAdapter.changeCursor(null);
		}
		
		if (layout instanceof RelativeLayout) {
			((RelativeLayout) layout).removeAllViews();
		}
		
		if (null != mAdapter) {
			mAdapter.changeCursor(null);
		}
		layout = null;
		mAdapter = null;
		mListView = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (Utils.isNetWorkOk(mContext)) {
			// Adapter indexes are position minus one, so the row reported at position 1 is device
			// 0.
			DeviceInfo device = mAdapter.getDeviceInfo(position - 1);
			// Devices with owner state 2, 3 or 4 do not open video playback.
			if (null != device && (2 != device.mIsOwner)
					&& (3 != device.mIsOwner) && (4 != device.mIsOwner)) {
				// Set to stop broadcast re-queries while the video activity covers this one;
				// onResume clears it.
				isStop = true;
				if (newMessageCount != null) {
					if (newMessageCount.get(device.deviceID) == null) {
						ZsightApp.newMessage = 0;
					} else {
						try {
							ZsightApp.newMessage = newMessageCount
									.get(device.deviceID);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Passes along the channel last reported by onTatchListener.
				device.which = selectedChannel;
				Intent intent = new Intent(mContext, VideoViewActivity.class);
				intent.putExtra("deviceinfo", device);
				startActivity(intent);
			}
		} else {
			mCallBack.showToast(R.string.network_unavailable);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		LogUtils.e(true, " position = " + position);
		// The device is kept in mDeviceInfo, so the edit button of the dialog can pass it to the
		// settings screen.
		mDeviceInfo = mAdapter.getDeviceInfo(position - 1);
		if (mDeviceInfo != null) {
			mDeletDevId = mDeviceInfo.deviceID;
			isMiniIpc = mDeviceInfo.IsMiniIPC();
			showDialog(true);
		}

		return true;
	}

	/**
	 * With true, the dialog builds a delete confirmation with cancel and ok buttons. With false,
	 * it offers delete and edit buttons. Both variants send their button clicks to onClick.
	 */
	private void showDialog(boolean isDelete) {
		mDialog = new Dialog(mContext, R.style.CustomrTheme);
		mDialog.getWindow()
				.setBackgroundDrawable(new BitmapDrawable((Resources) null));
		View view = null;
		Button left;
		Button right;
		if (isDelete) {
			// 得到加载view
			view = LayoutInflater.from(mContext).inflate(R.layout.exit_dlg,
					null);
			// 得到布局中的控件
			TextView nTitle = (TextView) view.findViewById(R.id.title);
			TextView nMsg = (TextView) view.findViewById(R.id.message);
			nTitle.setText(R.string.device_Del);
			nMsg.setText(R.string.device_Del_msg);
			left = (Button) view.findViewById(R.id.cancelbt);
			left.setText(R.string.cancel);
			right = (Button) view.findViewById(R.id.okbt);
			right.setText(R.string.ok);
		} else {
			// 得到加载view
			view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edit,
					null);
			left = (Button) view.findViewById(R.id.btn_delete);
			right = (Button) view.findViewById(R.id.btn_edit);

		}
		mDialog.setContentView(view);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cancelbt:
			closeDialog();
			break;
		case R.id.okbt:
			closeDialog();
			isDelete = true;
			// isDelete is raised first so the provider change from the later local delete
			// re-queries at once. The request is sent only for an ID of at least 10 characters.
			if (null != mDeletDevId && mDeletDevId.length() >= 10) {
				DeleteDevice(mDeletDevId);
			}
			break;
		// Delete from the edit dialog opens the confirmation dialog instead of deleting directly.
		case R.id.btn_delete:
			closeDialog();
			showDialog(true);
			break;
		case R.id.btn_edit:
			closeDialog();
			Intent intent = new Intent(mContext, CameraSettingActivity.class);
			intent.putExtra("Device", mDeviceInfo);
			intent.putExtra("FormDevicesList", true);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Clears mDialog only when it was showing, so a new dialog can replace it.
	 */
	private void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Requests one page of MAXCOUNT devices starting at mStartIndex, and registers this fragment
	 * again as the HTTP listener before sending.
	 */
	public void LoadDevices() {
		String nParams = "tokenid=" + (ZsightApp.getTokenId());
		nParams += "&start=" + mStartIndex;
		nParams += "&count=" + MAXCOUNT;
		nParams += "&app_version=1.9";
		nParams += "&type";
		Log.e("addition", "请求HTTP MAXCOUNT: " + MAXCOUNT);
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.DEVICELISTURL,
				nParams, REQ_DEVICES_LIST);

	}

	/**
	 * Asks the server to remove the device; the local row is deleted only after the server reports
	 * success.
	 */
	public void DeleteDevice(String devid) {
		String nParams = "tokenid=" + (ZsightApp.getTokenId());
		nParams += "&id=" + devid;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(
				Constants.DEVICE_DELETE_URL, nParams, REQ_DEVICES_DELETE);
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		if (mQueryHandler == null) {
			return;
		}
		// For a successful page, the devices are merged into serverDevice. If every device has
		// been received, local-only rows are deleted and server devices are written; otherwise the
		// next page is requested.
		if (aRequestCode == REQ_DEVICES_LIST) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_DEVICES_LIST;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr,
						"result");
				Log.e("addition", "返回HTTP： " + nResult);
				msg.obj = nResult;
				if (Utils.IsSuccess(nResult)) {
					synchronized(locaDevice)
					{
						// The first page starts a new server snapshot, so devices left over from
						// an earlier sync do not linger.
						if(mStartIndex == 0){
							serverDevice = null;
							serverDevice = new HashMap<String,DeviceInfo>();
						}
						Map<String, String> map = JsonParser.parseJson(aJsonStr,
								new String[] { "result", "data", "addition" });
						String addition = map.get("addition");
						// A reported total of zero or less means there are no devices: every local
						// row that serverDevice lacks is deleted.
						if(Integer.valueOf(addition).intValue() <= 0)
						{
							// Local IDs missing on the server are removed from locaDevice and from
							// the provider, with a token that shows no toast.
							Set<String> nKeyset = locaDevice.keySet();
							Iterator<String> nIterator = nKeyset.iterator();
							while (nIterator.hasNext())
							{
								String aKey = nIterator.next();
								if(!serverDevice.containsKey(aKey)){
									nIterator.remove();
									try {
										mQueryHandler.startDelete(DELETE_TOKEN_1, null, ProviderConstants.DeviceInfoDB.CONTENT_URI,  "deviceID =?", new String[] { aKey });
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							
							Set<String> nKeysetnext = serverDevice.keySet();
							for (String aKey:nKeysetnext)
							{
								updateDeviceInfo(serverDevice.get(aKey),true);
							}
							startQuery();
							// This branch sends the message itself and returns, so the message is
							// not sent twice at the end.
							mHandler.sendMessage(msg);
							return;
						}
						
						Gson gson = new Gson();
						Type type = new TypeToken<DeviceInfoBean>() {
						}.getType();
						DeviceInfoBean jsonBean = gson.fromJson(aJsonStr, type);
						for (int i = 0; i < jsonBean.data.size(); i++) {
							mDeviceInfo = new DeviceInfo();
							mDeviceInfo.mShareId = jsonBean.data.get(i).id;
							mDeviceInfo.deviceID = jsonBean.data.get(i).physical_id;
							String devName = jsonBean.data.get(i).device_name;

							mDeviceInfo.DeviceName = devName;

							mDeviceInfo.user = jsonBean.data.get(i).access_name;
							// An empty stored password becomes ""; any other value is decoded by
							// DataUtils.zmdDeCryptStr.
							if (TextUtils.isEmpty(jsonBean.data.get(i).access_password)) {
								mDeviceInfo.password = "";
							} else {
								mDeviceInfo.password = DataUtils
										.zmdDeCryptStr(jsonBean.data.get(i).access_password);
							}
							mDeviceInfo.alias = devName;
							mDeviceInfo.chNum = jsonBean.data.get(i).device_channel;
							// A channel count of 0 is treated as a single video channel.
							if (jsonBean.data.get(i).device_channel != 0) {
								mDeviceInfo.VideoNum = jsonBean.data.get(i).device_channel;
							} else {
								mDeviceInfo.VideoNum = 1;
							}
							mDeviceInfo
									.NetToDeviceType(jsonBean.data.get(i).device_type);
							Log.e("addition",
									"mDeviceInfo.isOnline: "
											+ mDeviceInfo.alias
											+ " ----- "
											+ (1 == jsonBean.data.get(i).device_online));
							// A device counts as offline only when it reports a non-empty version
							// and online flag 0; an empty version always counts as online.
							if (!"".equals(jsonBean.data.get(i).device_version)
									&& jsonBean.data.get(i).device_online == 0) {
								mDeviceInfo.isOnline = false;
							} else
								mDeviceInfo.isOnline = true;
							LogUtils.v(true, "zsight-online-log",
									"loadTree deviceName=" + devName
											+ " isOnline ="
											+ mDeviceInfo.isOnline);

							// Unread counts already held are kept, so later pages or refreshes do
							// not overwrite a count the user has reset.
							if (!newMessageCount
									.containsKey(mDeviceInfo.deviceID)) {
								newMessageCount.put(mDeviceInfo.deviceID,
										jsonBean.data.get(i).no_read_num);
							}
							mDeviceInfo.mIsOwner = jsonBean.data.get(i).is_owner;
							mDeviceInfo.mFromMail = jsonBean.data.get(i).from_email;
							mDeviceInfo.mOwnerId = jsonBean.data.get(i).owner_id;
							mDeviceInfo.mToMail = jsonBean.data.get(i).to_email;
							mDeviceInfo.DeviceExtendCapacity = jsonBean.data
									.get(i).device_extend_capacity;
							mDeviceInfo.time_zone = jsonBean.data.get(i).time_zone;
							mDeviceInfo.aes_key = jsonBean.data.get(i).aes_key;
							try {
								// Audio talk is supported when capability bit 16 or bit 11 is set
								int value_mic = mDeviceInfo.DeviceExtendCapacity >> 16;
								// For example, a capacity of 65536 gives (65536>>16)&1 = 1, and
								// 2048 gives (2048>>11)&1 = 1; either one enables audio talk.
								int value_mic1 = mDeviceInfo.DeviceExtendCapacity >> 11;
								value_mic = value_mic & 1;
								value_mic1 = value_mic1 & 1;
								if (value_mic == 1 || value_mic1 == 1) {
									mDeviceInfo.SupportAudioTalk = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Devices with owner state 3 are left out of the snapshot, so the
							// reconcile step deletes any local copy of them.
							if (mDeviceInfo.mIsOwner != 3) {
								serverDevice.put(mDeviceInfo.deviceID,
										mDeviceInfo);
							}
						}
						Log.e("addition",
								jsonBean.addition + " ----- " + mStartIndex);
						// Example with a server total of 25: after pages at 0, 10 and 20 the index
						// becomes 10, 20, then 30, and only 25 <= 30 ends paging.
						mStartIndex += MAXCOUNT;
						if (jsonBean.addition <= mStartIndex) {
							Set<String> nKeyset = locaDevice.keySet();
							Iterator<String> nIterator = nKeyset.iterator();
							while (nIterator.hasNext())
							{
								String aKey = nIterator.next();
								if(!serverDevice.containsKey(aKey)){
									nIterator.remove();
									try {
										mQueryHandler.startDelete(DELETE_TOKEN_1, null, ProviderConstants.DeviceInfoDB.CONTENT_URI,  "deviceID =?", new String[] { aKey });
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							
							Set<String> nKeysetnext = serverDevice.keySet();
							for (String aKey:nKeysetnext)
							{
								updateDeviceInfo(serverDevice.get(aKey),true);
							}
							// A re-query after the writes refreshes the adapter and locaDevice
							// from the provider.
							startQuery();
							
						} else {
							
							// Requests the next page; this response's message is still sent below.
							LoadDevices();
						}

					}
				}

			} else {
				msg.obj = "";
			}
			// Sends the page result, or an empty result when the body was empty, which the handler
			// shows as a network failure.
			mHandler.sendMessage(msg);

		} else if (aRequestCode == REQ_DEVICES_DELETE) {
			if (!TextUtils.isEmpty(aJsonStr)) {
				Map<String, String> map = JsonParser.parseJson(aJsonStr,
						new String[] { "result" });
				String nResult = map.get("result");

				// On success, the local row is removed with DELETE_TOKEN, so onDeleteComplete
				// shows the success toast; on failure, the handler toasts the error text.
				if (Utils.IsSuccess(nResult)) {
					mQueryHandler.startDelete(DELETE_TOKEN, null,
							ProviderConstants.DeviceInfoDB.CONTENT_URI,
							"deviceID =?", new String[] { mDeletDevId });
				} else {
					Message msg = mHandler.obtainMessage();
					msg.what = REQ_DEVICES_DELETE;
					msg.obj = nResult;
					mHandler.sendMessage(msg);
				}
				// Cleared after the request args are built, so a later response cannot delete the
				// same ID again.
				mDeletDevId = "";
			}

		}else if(aRequestCode == REQ_OPERATE_ID + 3|| aRequestCode == REQ_OPERATE_ID + 4){
			// Responses for share types 3 and 4 both go to the same handler case. An empty body is
			// sent as "" and shown as a network failure.
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_OPERATE_ID;
			if (!TextUtils.isEmpty(aJsonStr)) {
				Map<String, String> map = JsonParser.parseJson(aJsonStr,
						new String[] { "result" });
				String nResult = map.get("result");
				msg.obj = nResult;
			}else{
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}else if(aRequestCode == REQ_TIME_CODE){
			// The time-zone response is written to a private file; the version is recorded in the
			// profile and in ZsightApp only if that write succeeds.
			Message msg = mHandler.obtainMessage();
			if (!TextUtils.isEmpty(aJsonStr)) {
				Map<String, String> map = JsonParser.parseJson(aJsonStr,
						new String[] { "result","version" });
				String nResult = map.get("result");
				msg.obj = nResult;
				if(Utils.IsSuccess(nResult)){
					LogUtils.e("=== ZsightApp.mTimeZoneVersion="+ZsightApp.mTimeZoneVersion);
					String data = JsonParser.ParseJson(aJsonStr,
							"data");
					if(!TextUtils.isEmpty(data)){
						boolean flag = writeFile("timezone.txt", data);
						if(flag){
							ZsightApp.mProfileUtils.AddStrItem("timezone_version", map.get("version"));
							ZsightApp.mTimeZoneVersion = map.get("version");
						}
					}
				}
			}
		}

	}
	/**
	 * Replaces the app-private file with the string's bytes in the default charset; returns true
	 * only when write and close both succeed.
	 */
	public boolean writeFile(String fileName,String writestr){
		boolean flag = false;
		FileOutputStream fout = null;
		try{
			fout = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
			byte [] bytes = writestr.getBytes();
			fout.write(bytes);
			fout.close();
			flag = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	/**
	 * Runs provider work through the content resolver, and each completion callback is tied to
	 * this fragment's state.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			try {
				// Once the fragment is detached, no views are touched.
				if (isDetached()) return;
				if (cursor != null) {
					// Collects every local device ID into locaDevice, which the next server sync
					// compares against its snapshot.
					synchronized(locaDevice){
						while (cursor.moveToNext()) {
							String key = cursor.getString(cursor.getColumnIndex("deviceID"));
							if (!locaDevice.containsKey(key)) {
								locaDevice.put(key, "DEVID");
							}
						}
					}
			
					 
					// The ID scan left the cursor at its end, so it is moved back to the first row
					// before the adapter gets it.
					cursor.moveToFirst();
					if (mAdapter == null) {
						mAdapter = new DeviceInfoAdapter(mContext, cursor,
								false, newMessageCount);
						mAdapter.SetonClickImageListener(DeviceInfosFragment.this);
					} else {
						mAdapter.changeCursor(cursor);
					}
					int count = mAdapter.getCount();
					Log.e("addition", "count ----- " + String.valueOf(count) + " cursor: " + cursor.getCount());
					// With no rows, the list is hidden and the "no device" text is shown instead.
					mNoDevice
							.setVisibility((count > 0) ? View.GONE : View.VISIBLE);
					mListView.setVisibility((count <= 0) ? View.GONE
							: View.VISIBLE);
					LogUtils.e(true, "********************************");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onQueryComplete(token, cookie, cursor);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {

			// Only user-initiated deletes show a toast; sync deletes with DELETE_TOKEN_1 and
			// deletes of zero rows stay silent.
			if (result > 0 && token != DELETE_TOKEN_1) {

				mCallBack.showToast(R.string.del_succss);

			}
			super.onDeleteComplete(token, cookie, result);
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {

			super.onUpdateComplete(token, cookie, result);
		}

		
	}

	/**
	 * Reloads from page 0 and broadcasts a LAN search request; its completion broadcast reaches
	 * mReceiver.
	 */
	@Override
	public void onRefresh() {
			mStartIndex = 0;
			Intent intent = new Intent(
					"com.evdavel.zsight.device_search_lan_receiver");
			mContext.sendBroadcast(intent);
			LoadDevices();

	}

	@Override
	public void onLoadMore() {
	}
	/**
	 * Builds the column values from deviceInfo and updates the row when Utils.isExistOrAdd reports
	 * the ID exists; otherwise it inserts a new row.
	 */
	public  void updateDeviceInfo(DeviceInfo deviceInfo, boolean isAdd) {
		ContentValues values = new ContentValues();

		// Sync writes also store online state and tag the row with the current user id, which
		// startQuery filters on.
		if (isAdd) {
			if (deviceInfo.isOnline) {
				values.put("isOnline", 1);
			} else {
				values.put("isOnline", 0);
			}
			values.put("isAdd",
					ZsightApp.getUserid());
		}
		// Credentials are written only when user and password are both non-null, so a missing one
		// keeps the stored pair.
		if (null != deviceInfo.user && null != deviceInfo.password) {
			values.put("user", deviceInfo.user);
			values.put("password",
					deviceInfo.password);
		}

		values.put("alias", deviceInfo.alias);
		values.put("isowner", deviceInfo.mIsOwner);
		values.put("from_email",
				deviceInfo.mFromMail);
		values.put("to_email", deviceInfo.mToMail);
		values.put("owner_id", deviceInfo.mOwnerId);
		values.put("Expand", deviceInfo.mShareId);
		values.put("Expand1",
				deviceInfo.DeviceExtendCapacity);
		values.put("Expand2",
				deviceInfo.time_zone);
		values.put("Expand3", deviceInfo.aes_key);
		values.put("DeviceName",
				deviceInfo.DeviceName);
		if (Utils.isExistOrAdd(ZsightApp.context, deviceInfo.deviceID, false)) {
			mQueryHandler.startUpdate(0, null,
					ProviderConstants.DeviceInfoDB.CONTENT_URI, values,
					"deviceID =?", new String[] { deviceInfo.deviceID });
		} else {
			// ID, type, video count and channel count are set only on insert, so updates never
			// change them.
			values.put("deviceID",
					deviceInfo.deviceID);
			values.put("DeviceType",
					deviceInfo.DeviceType);
			values.put("VideoNum",
					deviceInfo.VideoNum);
			values.put("chNum", deviceInfo.chNum);
			mQueryHandler
					.startInsert(0, null,
							ProviderConstants.DeviceInfoDB.CONTENT_URI, values);
		}
	}
	/**
	 * Type 0 opens the device's messages and zeroes its unread count. Any other type is a share
	 * operation that locks scrolling until a response or the timeout arrives.
	 */
	@Override
	public void onClickListener(String aDevicesID,int type) {

		if(type==0){
			newMessageCount.put(aDevicesID, 0);
			Intent nIntent = new Intent(mContext, MessageActivity.class);
			nIntent.putExtra("DEVICE_ID", aDevicesID);
			getActivity().startActivity(nIntent);
			UpdateMsgCount();
		}else {
			mEnableScroll = false;
			// Only one timeout is queued even if several operations start quickly.
			if (!mHandler.hasMessages(REQ_DEVICES_OP_TIMEOUT)) {
				mHandler.sendEmptyMessageDelayed(REQ_DEVICES_OP_TIMEOUT, 5000);
			}
			shareOperate(aDevicesID,type);
		}
		
		
	}
	@Override
	public void onTatchListener(int channel) {
		selectedChannel = channel;
		
	}
	
	/**
	 * The request code carries the type as an offset, so HandleHttpData can tell the operations
	 * apart.
	 */
	private void shareOperate(String id,int type) {
		String nParams = "tokenid=" + (ZsightApp.getTokenId());
		nParams += "&id=" + id;
		nParams += "&type=" + type;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(
				Constants.SHARE_OPERATE_URL, nParams, REQ_OPERATE_ID+type);
	}

	public int getSelectPosition() {
		return 0;
	}
	
}
