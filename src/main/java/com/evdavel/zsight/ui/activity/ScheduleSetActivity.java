/*
 * Lets the user switch a device's time schedule on or off and manage its list of schedule periods,
 * either for the device itself or for its notifications, as picked by the schedule_type extra. The
 * on/off state is bit 1 of DeviceInfo.device_schedule or notify_schedule. A tap on the switch
 * posts the flipped value through the shared HttpClient, and when the server confirms, the handler
 * stores it and, if the schedule is now on, fetches the period list. Both network replies arrive
 * in HandleHttpData and are passed as messages to mHandler, which updates the views. New or edited
 * periods come back from ScheduleAddActivity into mScheduleList, and leaving returns the possibly
 * changed DeviceInfo to the caller.
 */
package com.evdavel.zsight.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.ScheduleCollectionBean;
import com.evdavel.zsight.net.data.ScheduleItem;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.CommonAdapter;
import com.evdavel.zsight.ui.view.ViewHolder;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own HttpClient listener, as the click listener for the switch icon and add row,
 * and as the item click listener for the period list.
 */
public class ScheduleSetActivity extends BaseActivity implements HttpClient.HttpResult, View.OnClickListener, AdapterView.OnItemClickListener
{
  // ---------- in settings value ----------
  public static final String EXTRA_DEVICE_ITEM = "device_item";
  /**
   * Intent extra keys: the DeviceInfo to edit and which schedule (SCHEDULE_DEVICE_ON or
   * SCHEDULE_NOTIFICATION) it shows.
   */
  public static final String EXTRA_SCHEDULE_TYPE = "schedule_type";
  /**
   * Key under which DeviceInfo is handed back with RESULT_OK when the screen is left.
   */
  public static final String RESULT_SCHEDULE_SET = "schedule_set";

  /**
   * Also sent as the flag parameter of the schedule fetch in getSchedule.
   */
  public static final int SCHEDULE_DEVICE_ON = 0;
  public static final int SCHEDULE_NOTIFICATION = 1;

  /**
   * Display states for setToggleState; TOGGLE_LOAD_CANCEL only swaps the spinner back to the icon
   * and keeps the previous selection and list visibility.
   */
  public static final int TOGGLE_LOADING = 0;
  public static final int TOGGLE_OPENED = 1;
  public static final int TOGGLE_CLOSED = 2;
  public static final int TOGGLE_LOAD_CANCEL = 3;

  /**
   * Whole values written to the schedule field; TURN_ON sets only bit 1, the bit every on/off
   * check reads. TURN_OFF is also compared with the extracted bit, where 0 means off.
   */
  public static final int TURN_OFF = 0;
  public static final int TURN_ON = 2;

  // ---------- in content view ----------
  private TextView mTvDescribe;
  private View mItemAdd;
  private ListView mListView;
  private View mContainer;
  private View mItemToggle;
  private TextView mTvToggle;
  private ImageView mIvToggle;
  private ProgressBar mToggleLoading;


  // ---------- in process value ----------
  private ProgressDialog pBarDialog;
  private ScheduleAdapter mListAdapter;
  private DeviceInfo deviceInfo;
  /**
   * Starts empty, is replaced by the fetched list in the handler and is edited in place by
   * onActivityResult.
   */
  private List<ScheduleItem> mScheduleList = new ArrayList<ScheduleItem>();

  private int mScheduleType = SCHEDULE_DEVICE_ON;  // default schedule type is camera on/off

  /**
   * Upper bound used to hide the add row once the list is full.
   */
  private static final int MAX_SCHEDULE_COUNT = 4;
  /**
   * Request codes for ScheduleAddActivity: editing an existing period or adding a new one.
   */
  private static final int REQUEST_UPDATE = 1;
  private static final int REQUEST_ADD = 2;
  // ---------- in process handler ----------
  public static final int REQ_MESSAGE_SET_SCHEDULE = 100;
  public static final int REQ_MESSAGE_GET_SCHEDULE = 10;


  /**
   * Built in a field initializer, so it is bound to the looper of the thread that creates the
   * activity; view updates from network replies run here, and super.dispatchMessage is still
   * called afterwards.
   */
  private Handler mHandler = new Handler()
  {
    @SuppressLint("NewApi")
    @Override
    public void dispatchMessage(Message msg)
    {
      switch (msg.what)
      {
        case REQ_MESSAGE_GET_SCHEDULE:
          // The container is shown even when the fetch failed.
          showScheduleView(true);
          // obj is a bean only for a non-empty reply whose result is a success; otherwise it holds
          // the result text or "", which gives the timeout toast. A bean with an empty list leaves
          // the old list and add row untouched.
          if (msg.obj instanceof ScheduleCollectionBean)
          {
            ScheduleCollectionBean collection = (ScheduleCollectionBean) msg.obj;
            if (collection.getScheduleList() != null && collection.getScheduleList().size() > 0)
            {
              // The server's addition value decides the add row here, overriding the
              // MAX_SCHEDULE_COUNT check made in setToggleState.
              if (collection.addition == 5)
              {
                mItemAdd.setVisibility(View.GONE);
              }
              else
              {
                mItemAdd.setVisibility(View.VISIBLE);
              }
              mScheduleList = collection.getScheduleList();
              mListAdapter.setData(mScheduleList);
              mListAdapter.notifyDataSetInvalidated();
            }
          }
          else
          {
            Toast.makeText(ScheduleSetActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
          }
          break;
        case REQ_MESSAGE_SET_SCHEDULE:
          if (Utils.IsSuccess((String) msg.obj))
          {
            if (mScheduleType == SCHEDULE_NOTIFICATION)
            {
              // Flips the stored state; for example notify_schedule 2 has bit 1 set, so 0 is
              // stored and isTurnOff(0) closes the switch. The whole field is overwritten, so 3
              // also becomes 0 and its other bits are lost.
              int turnoff = (deviceInfo.notify_schedule >> 1) & 1;

              if (turnoff == TURN_OFF)
                deviceInfo.notify_schedule = TURN_ON;
              else
                deviceInfo.notify_schedule = TURN_OFF;

              // Setting TOGGLE_OPENED also starts a new schedule fetch.
              setToggleState((isTurnOff(deviceInfo.notify_schedule)) ? TOGGLE_CLOSED : TOGGLE_OPENED);
            }
            else if (mScheduleType == SCHEDULE_DEVICE_ON)
            {
              int turnoff = (deviceInfo.device_schedule >> 1) & 1;
              if (turnoff == TURN_OFF)
              {
                deviceInfo.device_schedule = TURN_ON;
              }
              else
              {
                deviceInfo.device_schedule = TURN_OFF;
              }
              setToggleState((isTurnOff(deviceInfo.device_schedule)) ? TOGGLE_CLOSED : TOGGLE_OPENED);
            }
          }
          else
          {
            // On failure deviceInfo is left as it was, so the switch keeps its last confirmed
            // state.
            setToggleState(TOGGLE_LOAD_CANCEL);
            Toast.makeText(ScheduleSetActivity.this, R.string.acceptfriendfail, Toast.LENGTH_LONG).show();
          }
          break;
        default:
          break;
      }
      super.dispatchMessage(msg);
    }


  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    setContentView(R.layout.activity_schedule_set);
    super.onCreate(savedInstanceState);

    // The caller must supply a DeviceInfo; every later step reads its fields without a null check.
    deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_ITEM);
    mScheduleType = getIntent().getIntExtra(EXTRA_SCHEDULE_TYPE, SCHEDULE_DEVICE_ON);

    // Runs after the extras are read because both steps branch on mScheduleType; initView ends by
    // applying the switch state, which may start a fetch.
    initTitleBar();
    initView();
  }

  // initialize the title bar
  private void initTitleBar()
  {
    TextView title = ((TextView) findViewById(R.id.title_content));

    // For any other type value the title keeps its layout text.
    if (mScheduleType == SCHEDULE_DEVICE_ON)
      title.setText(R.string.camera_schedule);
    else if (mScheduleType == SCHEDULE_NOTIFICATION)
      title.setText(R.string.notify_do_not_disturb);

    title.setVisibility(View.VISIBLE);
    Button back = ((Button) findViewById(R.id.back));
    back.setVisibility(View.VISIBLE);
    // Returns deviceInfo, including any switch change confirmed by the server, to the caller.
    back.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent();
        intent.putExtra(RESULT_SCHEDULE_SET, deviceInfo);
        setResult(RESULT_OK, intent);
        finish();
      }
    });
  }

  private void initView()
  {
    mContainer = findViewById(R.id.schedule_container);
    mItemToggle = findViewById(R.id.item_switch_set);
    mItemAdd = findViewById(R.id.item_schedule_add);
    mListView = (ListView) findViewById(R.id.schedule_settings);
    mTvDescribe = (TextView) findViewById(R.id.specified_periodsid);

    ((ImageView) mItemAdd.findViewById(R.id.item_iv_switch)).setImageResource(R.drawable.go_one);
    mTvToggle = (TextView) mItemToggle.findViewById(R.id.item_tv_key);
    mIvToggle = (ImageView) mItemToggle.findViewById(R.id.item_iv_switch);
    mToggleLoading = (ProgressBar) mItemToggle.findViewById(R.id.item_par_loading);
    ((TextView) mItemAdd.findViewById(R.id.item_tv_key)).setText(R.string.addschedule);

    if (mScheduleType == SCHEDULE_NOTIFICATION)
      mTvToggle.setText(R.string.schedule_by_time);
    else
      mTvToggle.setText(R.string.camera_turnoff_schedule);

    // The adapter starts with the empty list; the handler later swaps in fetched data through
    // setData.
    mListAdapter = new ScheduleAdapter(this, mScheduleList);
    mListView.setAdapter(mListAdapter);

    mListView.setOnItemClickListener(this);
    mIvToggle.setOnClickListener(this);
    mItemAdd.setOnClickListener(this);

    // Called last because setToggleState touches the list, add row and switch views found above.
    changeSwitchState();
  }

  private void changeSwitchState()
  {
    int turnoff;

    if (mScheduleType == SCHEDULE_NOTIFICATION)
    {
      // Extracts bit 1 as 0 or 1; for example device_schedule 2 gives 1 and opens the switch,
      // while 0 or 1 give 0 and close it.
      turnoff = (deviceInfo.notify_schedule >> 1) & 1;
    }
    else
    {
      turnoff = (deviceInfo.device_schedule >> 1) & 1;
    }
    setToggleState((turnoff == TURN_OFF) ? TOGGLE_CLOSED : TOGGLE_OPENED);
  }

  private void setToggleState(int state)
  {
    // The spinner and icon take turns: only TOGGLE_LOADING shows the spinner.
    mIvToggle.setVisibility(state == TOGGLE_LOADING ? View.GONE : View.VISIBLE);
    mToggleLoading.setVisibility(state == TOGGLE_LOADING ? View.VISIBLE : View.GONE);

    if (state == TOGGLE_OPENED)
    {
      mIvToggle.setSelected(true);
      mListView.setVisibility(View.VISIBLE);

      // At four or more items the add row is hidden.
      if (MAX_SCHEDULE_COUNT <= mScheduleList.size())
        mItemAdd.setVisibility(View.GONE);
      else
        mItemAdd.setVisibility(View.VISIBLE);

      // Every move to the open state fetches the list again and shows the progress dialog.
      getSchedule(deviceInfo);
    }
    else if (state == TOGGLE_CLOSED)
    {
      mIvToggle.setSelected(false);
      mListView.setVisibility(View.GONE);
      mItemAdd.setVisibility(View.GONE);
    }
  }

  private void showScheduleView(boolean show)
  {
    mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results are ignored unless the child finished with RESULT_OK and returned data.
    if (resultCode == RESULT_OK && data != null)
    {
      switch (requestCode)
      {
        case REQUEST_ADD:
          if (data.hasExtra("update_schedule"))
          {
            ScheduleItem nScheduleItem = (ScheduleItem) data.getSerializableExtra("update_schedule");
            mScheduleList.add(nScheduleItem);
          }
          break;
        case REQUEST_UPDATE:
          if (data.hasExtra("update_schedule"))
          {
            ScheduleItem nScheduleItem = (ScheduleItem) data.getSerializableExtra("update_schedule");
            Iterator<ScheduleItem> iterator = mScheduleList.iterator();
            while (iterator.hasNext())
            {
              ScheduleItem scheduleItem = iterator.next();
              // Items match by schedule_id ignoring case; an updated item is removed and appended,
              // so it moves to the end of the list. Breaking right after remove keeps the iterator
              // from advancing over the changed list.
              if (scheduleItem.schedule_id.equalsIgnoreCase(nScheduleItem.schedule_id))
              {
                mScheduleList.remove(scheduleItem);
                mScheduleList.add(nScheduleItem);
                break;
              }
            }
          }
          else if (data.hasExtra("delete_schedule"))
          {
            ScheduleItem nScheduleItem = (ScheduleItem) data.getSerializableExtra("delete_schedule");
            Iterator<ScheduleItem> iterator = mScheduleList.iterator();
            while (iterator.hasNext())
            {
              ScheduleItem scheduleItem = iterator.next();
              if (scheduleItem.schedule_id.equalsIgnoreCase(nScheduleItem.schedule_id))
              {
                mScheduleList.remove(scheduleItem);
                break;
              }
            }
          }
          break;

        default:
          break;
      }
      // Here the row is hidden only once the list holds more than MAX_SCHEDULE_COUNT items, for
      // example five.
      if (MAX_SCHEDULE_COUNT < mScheduleList.size())
        mItemAdd.setVisibility(View.GONE);
      else
        mItemAdd.setVisibility(View.VISIBLE);

      mListAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Posts one device attribute change, for example
   * tokenid=<token>&physical_id=<id>&notify_schedule=2; the reply comes back in HandleHttpData
   * under code req.
   */
  public void modifyAttribute(DeviceInfo deviceInfo, String key, int value, int req)
  {
    pBarDialog = DialogUtils.showProgressDialog(this, getString(R.string.waitting));
    String nParams = "tokenid=" + ZsightApp.getTokenId();
    nParams = nParams + "&physical_id=" + deviceInfo.deviceID;
    nParams = nParams + "&" + key + "=" + String.valueOf(value);
    // HttpClient is a shared instance, so the listener is set again before each request to route
    // the reply here.
    HttpClient.getInstance().setListener(this);
    HttpClient.getInstance().AddHttpPostRquest(Constants.MODIFDEVICNAMEEURL, nParams, req);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.item_schedule_add:
        Intent nIntentSchedule = new Intent(this, ScheduleAddActivity.class);
        nIntentSchedule.putExtra("device_item", deviceInfo);
        nIntentSchedule.putExtra("schedule_type", mScheduleType);
        startActivityForResult(nIntentSchedule, REQUEST_ADD);
        break;
      // Computes the value opposite to the current bit 1; for example device_schedule 0 gives bit
      // 0, so TURN_ON (2) is requested. deviceInfo itself changes only when the reply reports
      // success.
      case R.id.item_iv_switch:
        int turnoff;
        String modifyKey;
        int modifyValue;

        if (mScheduleType == SCHEDULE_NOTIFICATION)
        {
          modifyKey = "notify_schedule";
          turnoff = (deviceInfo.notify_schedule >> 1) & 1;
          if (turnoff == TURN_OFF)
            modifyValue = TURN_ON;
          else
            modifyValue = TURN_OFF;
        }
        else
        {
          modifyKey = "device_schedule";
          turnoff = (deviceInfo.device_schedule >> 1) & 1;
          if (turnoff == TURN_OFF)
            modifyValue = TURN_ON;
          else
            modifyValue = TURN_OFF;
        }

        // The spinner replaces the switch icon until the reply arrives.
        setToggleState(TOGGLE_LOADING);
        modifyAttribute(deviceInfo, modifyKey, modifyValue, REQ_MESSAGE_SET_SCHEDULE);

      default:
        break;
    }
  }

  /**
   * pos indexes mScheduleList; the child is expected to reply under REQUEST_UPDATE with an
   * update_schedule or delete_schedule extra.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
  {
    Intent mIntent = new Intent(ScheduleSetActivity.this, ScheduleAddActivity.class);
    mIntent.putExtra(EXTRA_DEVICE_ITEM, deviceInfo);
    mIntent.putExtra("schedule_item", mScheduleList.get(pos));
    mIntent.putExtra(EXTRA_SCHEDULE_TYPE, mScheduleType);
    startActivityForResult(mIntent, REQUEST_UPDATE);
  }

  /**
   * Each row shows the period's repeat days on top and its time interval below.
   */
  class ScheduleAdapter extends CommonAdapter<ScheduleItem>
  {
    public ScheduleAdapter(Context context, List<ScheduleItem> lst)
    {
      super(context, lst, R.layout.item_schedule_list);
    }

    @Override
    public void convert(ViewHolder holder, ScheduleItem item)
    {
      holder.setText(R.id.schedule_top_time, item.stringOfRepeatday(ScheduleSetActivity.this));
      holder.setText(R.id.schedule_bottom_time, item.getTimeInterval(ScheduleSetActivity.this));
    }

  }

  // change the state to control the turn on and turn off
  static int changeState(int code)
  {
    // XOR with 2 flips bit 1 and keeps the others; 0 becomes 2, 2 becomes 0, 3 becomes 1.
    return code ^ 2;
  }

  // check the state is on or off
  static boolean isTurnOff(int code)
  {
    // Off means bit 1 is clear; for example 2 and 3 are on, 0 and 1 are off.
    if ((code & 2) == 2)
      return false;
    else
      return true;
  }

  /**
   * Requests the periods of one schedule type; flag is 0 for the device schedule and 1 for
   * notifications.
   */
  public void getSchedule(DeviceInfo deviceInfo)
  {
    pBarDialog = DialogUtils.showProgressDialog(this, getString(R.string.waitting));
    String nParams = "tokenid=" + ZsightApp.getTokenId();
    nParams = nParams + "&physical_id=" + deviceInfo.deviceID;
    nParams = nParams + "&dev_type=" + deviceInfo.DeviceType;
    nParams = nParams + "&flag=" + mScheduleType;
    HttpClient.getInstance().setListener(this);
    HttpClient.getInstance().AddHttpPostRquest(Constants.GetSchedule, nParams, REQ_MESSAGE_GET_SCHEDULE);
  }

  @Override
  public void HandleHttpData(String aJsonStr, int aRequestCode, int aError)
  {
    // The dialog is dismissed for either request code, whichever one opened it.
    DialogUtils.dismissProgressDialog(pBarDialog);
    if (aRequestCode == REQ_MESSAGE_GET_SCHEDULE)
    {
      ScheduleCollectionBean schedule = new ScheduleCollectionBean();
      Message msg = mHandler.obtainMessage();
      msg.what = REQ_MESSAGE_GET_SCHEDULE;
      if (!TextUtils.isEmpty(aJsonStr))
      {
        // JsonParser gives the flat result and addition fields, while the data array is read again
        // below with org.json.
        Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[]{"result", "data", "addition"});

        String nResult = map.get("result");
        msg.obj = nResult;
        if (Utils.IsSuccess(nResult))
        {
          ScheduleItem item;
          List<ScheduleItem> scheduleList = new ArrayList<ScheduleItem>();
          int addition = Integer.parseInt(map.get("addition"));

          // On a JSONException the items parsed before the failure are kept and the bean is still
          // sent.
          try
          {
            JSONObject jsonObj = new JSONObject(aJsonStr);
            JSONArray scheduleJsonArray = jsonObj.getJSONArray("data");
            for (int i = 0; i < scheduleJsonArray.length(); i++)
            {
              JSONObject dataObj = scheduleJsonArray.getJSONObject(i);
              item = ScheduleItem.createFromJsonObj(dataObj);
              scheduleList.add(item);
            }
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }

          schedule.setAddition(addition);
          schedule.setScheduleList(scheduleList);
          msg.obj = schedule;
        }
      }
      else
      {
        msg.obj = "";
      }
      mHandler.sendMessage(msg);
    }
    else if (aRequestCode == REQ_MESSAGE_SET_SCHEDULE)
    {
      // The set reply passes on only its result text; the handler tests it with Utils.IsSuccess.
      Message msg = mHandler.obtainMessage();
      msg.what = REQ_MESSAGE_SET_SCHEDULE;
      if (!TextUtils.isEmpty(aJsonStr))
      {
        Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[]{"result", "data", "addition"});
        String nResult = map.get("result");
        msg.obj = nResult;
      }
      else
      {
        msg.obj = "";
      }
      mHandler.sendMessage(msg);
    }
  }

  /**
   * Empty hooks required by BaseActivity; this screen has nothing to do in them.
   */
  @Override
  public void doHandlerMessage(Message msg)
  {
  }

  @Override
  public void doOnChange(boolean selfChange)
  {
  }

  @Override
  public void doOnReceive(Context context, Intent intent)
  {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key returns deviceInfo in the same way as the title bar back button, so the caller
    // gets the result either way.
    if (keyCode == KeyEvent.KEYCODE_BACK
        && event.getAction() == KeyEvent.ACTION_DOWN)
    {
      Intent intent = new Intent();
      intent.putExtra(RESULT_SCHEDULE_SET, deviceInfo);
      setResult(RESULT_OK, intent);
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

}
