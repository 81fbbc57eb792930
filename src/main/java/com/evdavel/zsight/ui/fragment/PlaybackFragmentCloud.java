/*
 * Shows one device channel's cloud recordings on a day timeline and plays them from a chosen point
 * over an RTMP URL. onActivityCreated requests the time zone offset, then, 300 ms later through
 * mHandler, the record list and the playback server details; HandleHttpData turns each HTTP answer
 * into a handler message, and handleMessage fills the timeline and starts a CloudPlayerImpl after
 * P2PManager.StartCloudPlay. analysisRecord splits the record list into per-day interval lists
 * shifted by offset_seconds, and getNoOffsetTime undoes that shift when the start_time is built.
 * Playback starts only once both the record list and the server details are known, in whichever
 * order they arrive; dragging the timeline restarts it at the chosen second.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RecordFileName;
import com.evdavel.zsight.net.data.VideoTimeStruct;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.PlayBackDataPacket;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.ui.activity.OnShowFragmentListener;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.view.SettingSpinner;
import com.evdavel.zsight.ui.view.VideoSelectView;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.CloudPlayerImpl;
import com.evdavel.zsight.videodata.Player;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the timeline's callback, a packet listener and the HttpClient result listener; all three
 * feed state kept in the fields below.
 */
public class PlaybackFragmentCloud extends Fragment implements VideoSelectView.VideoSelectCallBack, INewNetListener, HttpClient.HttpResult
{
  /**
   * Created in onActivityCreated; HTTP results, player ticks and the delayed start request all go
   * through its handleMessage.
   */
  private Handler mHandler;
  
  private OnShowFragmentListener mCallBack;

  private ImageView SnapAnim;
  private ImageButton imgBtn;
  private Button btnScreenshots, btnSelectDate, btnVoice;

  private RadioGroup rgTimeLenght;
  private LinearLayout showtimelayout;
  private View layout_bottom;
  private VideoSelectView videoSelect;
  private Animation mScaleAnim;

  private View layout;
  private Context mContext;

  //录像回放
  private Player mPlayDao;
  private VideoViewEx videoView;
  /**
   * Set when an RTMP play is started; the screenshot button refuses to capture while it is false.
   */
  private boolean isPlaying = false;
  
  /**
   * The most recent parsed record end time with offset applied; analysisRecord uses it to rebuild
   * the after-midnight part of a record that crosses days.
   */
  private Date end_date_tem = new Date();
  /**
   * analysisRecord sets it to false at the first record it sees, and nothing sets it back, so
   * later calls keep the lastTime and endTime left from earlier ones.
   */
  private Boolean flag = true;
  /**
   * Day key from getStartTimeYear for the day whose intervals timeArrayList is currently
   * collecting in analysisRecord.
   */
  private int lastTime;
  /**
   * The "yyyy-MM-dd" key under which analysisRecord stores the list it was building when the day
   * changes.
   */
  private String endTime;
  /**
   * While true, tick messages (what 104) leave the timeline where it is; selectTimeEnd sets it
   * back to false.
   */
  private boolean mIsDragPause = false;
  /**
   * Seconds from midnight where the current play started; the player's tick time is added to it to
   * place the timeline cursor.
   */
  private int mCurrTime = 0;
  private TextView mLine2,mInfo,mYearInfo;

  //按时间找录像回放
  private DeviceInfo mDevice;
  private Dialog mDateDialog;
  private TextView mDateTitle;
  private static final int SHOW_DATE_DIALOG = 300;
  private int mYear, mMonth, mDay;

  /**
   * Created in onActivityCreated; handleRecData appends to it and SortTaskArray sorts it, both
   * holding the list itself as the lock.
   */
  private List<RecordFileName.RecDirent> mRecFileList;
  private ProgressDialog dialog;

  /**
   * Day picked by HandleHttpData for the first display; MSG_RECORD uses it once and then empties
   * it.
   */
  private String dateString;
  /**
   * Day chosen in the date dialog, as "yyyy-MM-dd"; MSG_RECORD prefers it over dateString and
   * empties it after use.
   */
  private String searchTime;
  private int mPlayIndex;
  /**
   * Each REQ_*_CODE tags one HTTP request and its answer is posted as the MSG_* of the next
   * number.
   */
  private static final int REQ_RECORD_CODE=301;
  private static final int MSG_RECORD=302;
  private static final int REQ_PLAYBACK_CODE=303;
  private static final int MSG_PLAYBACK=304;
  private static final int REQ_TIMEOFFSET_CODE=305;
  private static final int MSG_TIMEOFFSET=306;

  private String recordTime;
  /**
   * Date part of the RTMP start_time; it stays empty until a MSG_RECORD with intervals arrives,
   * and only then can a start time be parsed.
   */
  private String searchRtmpTime="";
  //播放
  private static final int PLAY_VIDEO = 4;
  //rtmp
  private String ip,port,stream_id,code,time_zone;
  /**
   * Start seconds of each interval of the shown day, index-aligned with mEndTime; both are rebuilt
   * on every non-empty MSG_RECORD.
   */
  private ArrayList<Integer> mStartTime;
		  
  private ArrayList<VideoTimeStruct> recordList;
  private int ch=0;
  /**
   * Maps a "yyyy-MM-dd" day to its intervals in seconds from midnight; analysisRecord builds a new
   * map each time it runs.
   */
  private HashMap<String, ArrayList<VideoTimeStruct>> dataHashMap;
  /**
   * Seconds from the time zone answer; 0 until a successful answer. Server times get it added for
   * display and subtracted again in requests.
   */
  private int offset_seconds=0;
  /**
   * Becomes true once playback server details have arrived; MSG_RECORD starts playback only when
   * it is true.
   */
  private Boolean recordFlag=false;
  private ArrayList<Integer> mEndTime=new ArrayList<Integer>();
  /**
   * After a jump over a gap between recordings, the tick value at the jump is kept in mInterval so
   * later ticks are measured from the new start.
   */
  private Boolean mCurrTimeFlag=false;
  private int mInterval=0;
  /**
   * Last Date passed to getStartTimeYear; after analysisRecord it names the day HandleHttpData
   * shows first.
   */
  private Date lateDate;
  private int tmCurrTime=0;
  private P2PManager mP2PManager;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // Any host that does not implement OnShowFragmentListener fails here with a message naming
      // the activity.
      this.mCallBack = ((OnShowFragmentListener)activity);
      return;
    } catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement OnShowFragmentListener");
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The inflated view is kept between onCreateView calls, so it is wired only once; onDestroy
    // sets it to null.
    if (this.layout == null)
    {
      this.layout = inflater.inflate(R.layout.cloudplayback, null);
      initView();
    }
    // Portrait until playback starts; from then on the sensor decides.
    this.mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    return this.layout;
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Fields set here are needed by every later request: mDevice supplies the device id and
    // channel for each HTTP call.
    this.mContext = getActivity();
    //设备信息
    Bundle args = getArguments();
    if ((args != null) && (args.containsKey("deviceinfo"))) {
      this.mDevice = ((DeviceInfo)args.getSerializable("deviceinfo"));
    }
  
    if (this.mDevice != null) {
      this.ch = this.mDevice.which;
    }

    this.mRecFileList = new ArrayList();
    // Dismissed when MSG_RECORD or MSG_PLAYBACK is handled.
    dialog  = ProgressDialog.show(this.mContext, getString(R.string.xlistview_header_hint_loading), getString(R.string.waiting));
  
    // Audio starts off on each entry; btnVoice toggles it through setVoice.
    ZsightApp.mIsOpenCloudAudio = false;
    
    //注册并监听消息
    this.mHandler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);

        switch (msg.what)
        {
        // Codes 11 to 13 only show a connection status toast.
        case 11:
          Toast.makeText(PlaybackFragmentCloud.this.mContext, R.string.connectfail, Toast.LENGTH_LONG).show();
          break;
        case 12:
          Toast.makeText(PlaybackFragmentCloud.this.mContext, R.string.connectsucc, Toast.LENGTH_LONG).show();
          break;
        case 13:
          Toast.makeText(PlaybackFragmentCloud.this.mContext, R.string.connectagain, Toast.LENGTH_LONG).show();
          break;
        // Player tick: "time" is seconds played. Example: starts [3600, 7200], ends [5400, 9000],
        // mCurrTime 3600, tick 1810 gives x 5410; 5400 < 5410 < 7200, so the cursor jumps to 7200
        // and mInterval becomes 1810. The next tick 1811 then gives 7200 + 1 = 7201.
        case 104:
          VideoViewActivity.mChangeTable = true;
          if (!mIsDragPause) {
        	  Bundle nBundle = msg.getData();
              if (nBundle != null) {
            	  int getTimeNow = nBundle.getInt("time");
            	  
            	if(mCurrTimeFlag) {
            		tmCurrTime = (getTimeNow -  mInterval);
            	}else {
            		  tmCurrTime = getTimeNow;
            	}
            	  
        		PlaybackFragmentCloud.this.videoSelect.setCurrentPos(PlaybackFragmentCloud.this.mCurrTime+tmCurrTime);
        		PlaybackFragmentCloud.this.mInfo.setText(PlaybackFragmentCloud.this.videoSelect.FormatTime(PlaybackFragmentCloud.this.mCurrTime+tmCurrTime, true));  
        		int x=PlaybackFragmentCloud.this.mCurrTime+tmCurrTime;
        		
        		// For the last interval mStartTime.get(j+1) throws, and the catch ends the loop,
        		// so only gaps between two intervals are checked.
        		for(int j=0; j < mStartTime.size() ; j++) {
        			try {
        				if (PlaybackFragmentCloud.this.mStartTime.get(j+1) == null) {
        					break;
        				}
        			}catch(Exception e){
        				break;
        			}
        			if(mEndTime!=null) {
        				// Only a cursor strictly inside a gap jumps; a cursor exactly on an
        				// interval's end or start stays put.
        				if(mEndTime.get(j) < x  && x < mStartTime.get(j+1)) {
        					mCurrTimeFlag=true;
        					mInterval = getTimeNow;
        					PlaybackFragmentCloud.this.mCurrTime = mStartTime.get(j+1);
        					PlaybackFragmentCloud.this.videoSelect.setCurrentPos(PlaybackFragmentCloud.this.mCurrTime);
        				    break;
        				}
        			}
        		}

              }
          }
          break;
        // Sent once, 300 ms after creation; the two requests return as MSG_RECORD and MSG_PLAYBACK
        // in either order.
        case SHOW_DATE_DIALOG:
        	FindCloudRecord();
        	FindCloudPlayBack();//回放
        	break;
        // obj is a list of VideoTimeStruct for one day, or null or "" when there is nothing to
        // show.
        case MSG_RECORD:
        	if (dialog!=null) {//进度框
            	dialog.dismiss();
            	dialog = null;
            }
        	// No intervals: the timeline gets an empty list, so old marks disappear.
        	if (msg.obj == null ||msg.obj.equals("")) {
        		Toast.makeText(PlaybackFragmentCloud.this.mContext, R.string.nocloudrecord, Toast.LENGTH_LONG).show();
        		recordList = new ArrayList<VideoTimeStruct>();
        		videoSelect.setHaveVideoTimes(PlaybackFragmentCloud.this.recordList);
        		if (dialog!=null) {
        			dialog.dismiss();
        			dialog = null;
        		}
        	}else {
        		// Rebuilds the gap-jump lists from this day's intervals, in the order the list
        		// holds them.
        		recordList = (ArrayList<VideoTimeStruct>) msg.obj;
        		videoSelect.setHaveVideoTimes(PlaybackFragmentCloud.this.recordList);
        		mStartTime = null;
        		mEndTime = null;
        		mStartTime =new ArrayList<Integer>();
        		mEndTime =new ArrayList<Integer>();
        		
        		for (int i = 0; i < recordList.size(); i++) {
            		VideoTimeStruct times = recordList.get(i);
            		int start_x=times.mStartTime;//获取某一个对象的开始时间
            		mStartTime.add(start_x);
            		int end_x=times.mEndTime;//获取某一个对象的结束时间
            		mEndTime.add(end_x);
            	}
        		// The cursor starts at the day's first interval.
        		if (recordList.size() > 0) {//开始时间获取
        			mPlayIndex = 0;
        			VideoTimeStruct mCurrRecFile = recordList.get(mPlayIndex);
        			mCurrTime = mCurrRecFile.mStartTime;
        			videoSelect.setCurrentPos(mCurrTime);
        			// Only the label and later URL see the clamped value; the timeline already got
        			// the unclamped one.
        			if (mCurrTime < 0) {
        				mCurrTime = 0;
        			}
        			mInfo.setText(videoSelect.FormatTime(mCurrTime, true));

        			// A date from the dialog wins over the default day; each is emptied after use
        			// so a later MSG_RECORD does not reuse it.
        			if (!TextUtils.isEmpty(searchTime)) {
        				mYearInfo.setText(searchTime);
        				searchRtmpTime = searchTime;
        				searchTime = "";
        			}else if(!TextUtils.isEmpty(dateString)) {//当前
        				mYearInfo.setText(dateString);
        				searchRtmpTime = dateString;
        				dateString = "";
        			}

        			// Server details already arrived, so this message is the later of the two and
        			// starts playback itself.
        			if(recordFlag) {
        				isPlaying = true;

        				String timeString=searchRtmpTime+" "+videoSelect.FormatTime(mCurrTime, true);
        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		        Date start_date;
        		        String rtmp_url=null;
        		        try {
        					// Turns displayed local time back to server time: with offset_seconds
        					// 28800, a display of 08:00:00 gives a request of 00:00:00 on the same
        					// day.
        					start_date=getNoOffsetTime(sdf.parse(timeString));
        					String requestTime = sdf.format(start_date);
        					rtmp_url= "rtmp://"+ip+":"+port+"/playback/"+stream_id+"?"+"code="+code+";start_time="+requestTime;
        				} catch (ParseException e1) {
        					e1.printStackTrace();
        				}
        		        if(rtmp_url!=null) {
        		        	P2PManager.getInstance(ZsightApp.context).StartCloudPlay(mDevice.deviceID,mDevice.which,rtmp_url,30);
        		        	setActionStatus(true, false);
        		        	if(mPlayDao!=null) {
        		        		// The old player is stopped and cleared under its own lock before
        		        		// a new one replaces it.
        		        		synchronized (mPlayDao) {
        		        			mPlayDao.Stop(true);
        		        			mPlayDao.clear();
        		        			mPlayDao = null; 
        		        		}
        		        	}
        		        	mPlayDao = new CloudPlayerImpl(mContext.getApplicationContext(), mDevice, mHandler);
        		         	videoView.setmPlayDao(mPlayDao);
        		        	videoView.setmDevice(mDevice,mHandler);
        		        	mPlayDao.requestVideo(20480,videoView, 1280, 720);// 目标视频大小
        		        	// From here on the sensor may rotate the screen.
        		        	mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        		        }    		        
        			}
        		}else {
        			Toast.makeText(PlaybackFragmentCloud.this.mContext, R.string.nocloudrecord, Toast.LENGTH_LONG).show();
        		}
        	}
        	break;
        case MSG_PLAYBACK:
        	// Only a successful result reaches the else branch. ip, port, stream_id and code
        	// are only updated when the result is a success.
        	if (msg.obj == null ||msg.obj.equals("") || !Utils.IsSuccess((String) msg.obj)) {
        		if(dialog!=null) {
        			dialog.dismiss();	
        		}
        		Toast.makeText(PlaybackFragmentCloud.this.mContext, R.string.settimeout, Toast.LENGTH_LONG).show();
        	}else {
        		// Lets a later MSG_RECORD start playback. If searchRtmpTime is still empty, "
        		// HH:mm:ss" fails to parse, no URL is built, and that later MSG_RECORD starts it
        		// instead.
        		recordFlag=true;
        		String timeString=searchRtmpTime+" "+videoSelect.FormatTime(mCurrTime, true);
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		String rtmp_url=null;
                Date start_date;
                try {
    				start_date=getNoOffsetTime(sdf.parse(timeString));
    				String requestTime = sdf.format(start_date);
    				  
    				rtmp_url= "rtmp://"+ip+":"+port+"/playback/"+stream_id+"?"+"code="+code+";start_time="+requestTime;
    			} catch (ParseException e1) {
    				e1.printStackTrace();
    			}
                if(rtmp_url!=null) {
                	// A running play is stopped on both the P2P side and the player before the new
                	// URL starts.
                	if (mPlayDao!=null) {
                		P2PManager.getInstance(ZsightApp.context).StopCloudPlay(mDevice.deviceID,mDevice.which);
                		mPlayDao.Stop(true);
                	}
                	P2PManager.getInstance(ZsightApp.context).StartCloudPlay(mDevice.deviceID,mDevice.which,rtmp_url,30);
                	setActionStatus(true, false);
                   	mPlayDao = new CloudPlayerImpl(mContext.getApplicationContext(), mDevice, mHandler);                	
                	mPlayDao.requestVideo(20480,videoView, 1280, 720);// 目标视频大小 
                	mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                	videoView.setmPlayDao(mPlayDao);
                	videoView.setmDevice(mDevice,mHandler);
                	isPlaying = true;
                }
        		if (dialog!=null) {//进度框
                	dialog.dismiss();
                }
        	}
        	break;
          }
        }
    };

    FindTimeZoneOffset();
    this.mHandler.sendEmptyMessageDelayed(SHOW_DATE_DIALOG, 300);
  }


  /**
   * Does nothing without a device. On success the bitmap is animated and the file name is handed
   * to the activity to add at position 0.
   */
  private void capture(){
	  if (this.mDevice != null){
	      String nFileName = FileUtils.GetSnapShotFileName(this.mDevice.which);
	      Bitmap nBmp = this.videoView.SnapShot(Utils.DIR_PHOTO + nFileName, null);
	      if (nBmp != null){
	        this.mCallBack.showToast(R.string.live_video_capture);
	        ZsightApp.PlaySound();
	        this.SnapAnim.setImageDrawable(new BitmapDrawable(null, nBmp));
	        this.mCallBack.startAnimation(true, this.SnapAnim);
	        
	        (this.mCallBack).insert(0, mDevice, nFileName, null);
	      } else {
	        this.mCallBack.showToast(R.string.live_video_capture_error);
	      }
	  }
  }

  /**
   * Play state true: timeline runs, play button hidden, screenshot and voice enabled. false with
   * cancel true hides the play button too; false with cancel false shows it.
   */
  private void setActionStatus(boolean isPlay, boolean cancel) {
    this.videoSelect.setPauseStatue(!isPlay);
    if ((isPlay) || (cancel)) {
    	this.imgBtn.setVisibility(View.GONE);
    }else {
    	this.imgBtn.setVisibility(View.VISIBLE);
    } 
    this.btnScreenshots.setEnabled(isPlay);
    this.btnVoice.setEnabled(isPlay);
  }

  private void setVoice(boolean on) {
	  // The app-wide flag is what the player reads; the button's selected state only mirrors it.
	  ZsightApp.mIsOpenCloudAudio = on;
	   this.btnVoice.setSelected(on);
  }

  /**
   * Sorts by start_time ascending, under the same lock handleRecData uses.
   */
  private void SortTaskArray(){
	    synchronized (this.mRecFileList){
	      Collections.sort(this.mRecFileList, new Comparator<RecordFileName.RecDirent>()
	      {
	        public int compare(RecordFileName.RecDirent lhs, RecordFileName.RecDirent rhs){
	          // Plain subtraction orders the list correctly as long as the difference fits in an
	          // int.
	          return lhs.start_time - rhs.start_time;
	        }
	      });
	      return;
	    }
  }


  /**
   * Called once per inflation; starts with placeholder texts and with the play controls in the
   * stopped state.
   */
  private void initView()
  {
    this.mLine2 = ((TextView)this.layout.findViewById(R.id.line2));

    this.btnSelectDate = ((Button)this.layout.findViewById(R.id.btn_date));
    this.btnSelectDate.setOnClickListener(this.mListener);
    this.btnScreenshots = ((Button)this.layout.findViewById(R.id.btn_sna));
    this.btnScreenshots.setOnClickListener(this.mListener);
    this.btnVoice = ((Button)this.layout.findViewById(R.id.btn_voice));
    this.btnVoice.setOnClickListener(this.mListener);
    
    this.videoSelect = ((VideoSelectView)this.layout.findViewById(R.id.VideoselectView));
    this.videoSelect.setCallBack(this);

    this.imgBtn = ((ImageButton)this.layout.findViewById(R.id.btn_play));
    this.imgBtn.setOnClickListener(this.mListener);

    this.rgTimeLenght = ((RadioGroup)this.layout.findViewById(R.id.rg_time_select));
    this.showtimelayout = (LinearLayout)this.layout.findViewById(R.id.showtimelayout);
    this.rgTimeLenght.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			showTimeLenght(checkedId);
		}
	});
    this.layout_bottom = this.layout.findViewById(R.id.bottom);

    this.videoView = ((VideoViewEx)this.layout.findViewById(R.id.video_view));
    this.videoView.setOnClickListener(new View.OnClickListener()
    {
      // Only in landscape does a tap hand the title view and bottom bar to the activity's
      // startAnimation.
      public void onClick(View v)
      {
        Configuration nConfig = PlaybackFragmentCloud.this.getResources().getConfiguration();
        if (nConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            PlaybackFragmentCloud.this.mCallBack.startAnimation(false, PlaybackFragmentCloud.this.mCallBack.getTitleView(), PlaybackFragmentCloud.this.layout_bottom);
        }
      }
    });

    this.mInfo = ((TextView)this.layout.findViewById(R.id.tv_showtime));
    this.mYearInfo = ((TextView)this.layout.findViewById(R.id.tv_showyeartime));
    this.mYearInfo.setText("0000-00-00");
    this.mInfo.setText("00:00:00");

    this.setActionStatus(false, true);

    this.SnapAnim = ((ImageView)this.layout.findViewById(R.id.snapshot_animation));
  }
  //选择12小时，24小时等
  private void showTimeLenght(int aId)
  {
    // The timeline span is given in seconds: 86400 is 24 h, 43200 is 12 h, 3600 is 1 h, 1800 is 30
    // min; unknown ids leave it unchanged.
    switch (aId)
    {
    case R.id.rb_24h:
      this.videoSelect.setShowTimeLength(86400);
      break;
    case R.id.rb_12h:
      this.videoSelect.setShowTimeLength(43200);
      break;
    case R.id.rb_1h:
      this.videoSelect.setShowTimeLength(3600);
      break;
    case R.id.rb_30m:
      this.videoSelect.setShowTimeLength(1800);
      break;
    default:
    	break;
    }
  }

  //get date format
  public String getDateFormat() {
	  String nDateFormat = "yyyy-MM-dd";
	    Locale locale = this.getResources().getConfiguration().locale;
	    String language = locale.getLanguage();
	    // Any language code not ending in "zh" gets month first, so "en" gives "MM-dd-yyyy".
	    if (!language.endsWith("zh")) {//en
	    	nDateFormat = "MM-dd-yyyy";
		}
	  return nDateFormat;
  }
  
  // 日期对话框
  private void ShowDateDialog(){
	    ArrayList<String> nFilelist = new ArrayList();
	    this.mDateDialog = new Dialog(this.mContext, R.style.CustomrTheme);
	    this.mDateDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources)null));

	    LayoutInflater nInflater = LayoutInflater.from(this.mContext);
	    final View view = nInflater.inflate(R.layout.date_dialog, null);
	    this.mDateDialog.setContentView(view);
	    this.mDateTitle = ((TextView)view.findViewById(R.id.datetimeinfo));

	    TextView nTilteView = (TextView)view.findViewById(R.id.title);
	    nTilteView.setText(this.mDevice.alias + " " + getString(R.string.channel));

	    DatePicker nDate = (DatePicker)view.findViewById(R.id.datePicker1);
	    Calendar calendar = Calendar.getInstance();
	    if(!(TextUtils.isEmpty(time_zone))) {
	    	calendar.setTimeZone(TimeZone.getTimeZone(time_zone));
	    }
	    
	    int year = calendar.get(Calendar.YEAR);
	    int monthOfYear = calendar.get(Calendar.MONTH);
	    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
	    this.mYear = year;
	    // Calendar months count from 0, so one is added for the 1-based mMonth.
	    this.mMonth = (monthOfYear + 1);
	    this.mDay = dayOfMonth;
	    //time zone
	    FindTimeZoneOffset();
	    SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
	    if(!TextUtils.isEmpty(time_zone)) {
	    	sdf.setTimeZone(TimeZone.getTimeZone(time_zone));
	    }
	    this.mDateTitle.setText(sdf.format(calendar.getTime()));
	    Configuration nConfig = this.getResources().getConfiguration();
	    if (nConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	      this.mDateTitle.setVisibility(View.GONE);
	    else {
	      this.mDateTitle.setVisibility(View.VISIBLE);
	    }
	    // The picker reports months from 0; mMonth keeps them 1-based, so the deprecated Date
	    // constructor gets year - 1900 and mMonth - 1.
	    nDate.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener (){
	    	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    		PlaybackFragmentCloud.this.mYear = year;
	 	        PlaybackFragmentCloud.this.mMonth = (monthOfYear + 1);
	 	        PlaybackFragmentCloud.this.mDay = dayOfMonth;
	 	        SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
	 		    PlaybackFragmentCloud.this.mDateTitle.setText(sdf.format(new Date(
	 		    		  PlaybackFragmentCloud.this.mYear-1900, PlaybackFragmentCloud.this.mMonth-1, PlaybackFragmentCloud.this.mDay) ));
	    	}
	        
	      });
	    Button nCancelBt = (Button)view.findViewById(R.id.cancelbt);
	    nCancelBt.setOnClickListener( new View.OnClickListener (){
		    	@Override
		    	public void onClick(View v) {
		    		mDateDialog.dismiss();
		    	}	    	
	    });
	    Button nOkBt = (Button)view.findViewById(R.id.okbt);
	    nOkBt.setOnClickListener(new View.OnClickListener (){
	    	@Override
	    	public void onClick(View v) {
	  		  // No new request is sent: the chosen day is looked up in dataHashMap from the last
	  		  // record answer. A missing day, or a map not yet built (the lookup throws), posts ""
	  		  // so MSG_RECORD shows the no-record toast.
	  		  ArrayList<String> nFilelist = new ArrayList();
	  	        DatePicker nDate = (DatePicker)mDateDialog.findViewById(R.id.datePicker1);
	  	        nDate.clearFocus();
	  	        PlaybackFragmentCloud.this.mYear = nDate.getYear();
	  	        PlaybackFragmentCloud.this.mMonth = (nDate.getMonth() + 1);
	  	        PlaybackFragmentCloud.this.mDay = nDate.getDayOfMonth();
	  	        
	  	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        searchTime = sdf.format(new Date(PlaybackFragmentCloud.this.mYear-1900, PlaybackFragmentCloud.this.mMonth-1, PlaybackFragmentCloud.this.mDay) );
	  	    
		        //time zone
	  	    	FindTimeZoneOffset();
	  	        Message nMsg = mHandler.obtainMessage();
	  	        nMsg.what = MSG_RECORD;
	          
	            try {
	                List<VideoTimeStruct> nTimeList = dataHashMap.get(searchTime);
	                if (nTimeList != null && nTimeList.size() > 0) {
		               nMsg.obj = nTimeList;
	                }else {
	               	   nMsg.obj = "";
	                }
	               } catch (Exception e) {
	               	nMsg.obj = "";
	               }
	               mHandler.sendMessage(nMsg);
	               
		  	    mDateDialog.dismiss();
		  	  
		        // The view is stopped after the message is queued; the handler runs the message
		        // later on its looper.
		        if (videoView != null) {
		        	videoView.stop();
		        	LogUtils.e(true, "mPlayBackVideoView.stop()===<<");		   
		        }    	   
	    	}	     
	      });

	    SettingSpinner spinner = (SettingSpinner)view.findViewById(R.id.spinner);
	    // Devices with DeviceType 4 or more get a channel list "CH1" to "CH<VideoNum>"; others
	    // hide the spinner.
	    if (this.mDevice.DeviceType >= 4) {
	      List<String> nStrArray = new ArrayList();
	      for (int i = 1; i < this.mDevice.VideoNum + 1; i++)
	      {
	        nStrArray.add("CH" + i);
	      }
	      ArrayAdapter nArrayAdapter = new ArrayAdapter(this.mContext, R.layout.spinner_picker_item, nStrArray);
	      spinner.setAdapter(nArrayAdapter);
	      spinner.setSelection(this.ch);
	    } else{
    	  spinner.setClickable(false);
	      spinner.setVisibility(View.GONE);
	    }
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
	      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	      {
	        // Only ch changes here; the request builders read mDevice.which.
	        PlaybackFragmentCloud.this.ch = position;
	      }

	      public void onNothingSelected(AdapterView<?> parent)
	      {
	      }
	    });

	    this.mDateDialog.setCanceledOnTouchOutside(true);
	    this.mDateDialog.show();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if (this.mDateDialog != null)
    {
  	  try {
  		if (this.mDateDialog.isShowing()) {
  		  this.mDateDialog.dismiss();
  		  }
  	  } catch (Exception e) {
  		  e.printStackTrace();
  	  }
    }
    P2PManager.getInstance(ZsightApp.context).StopCloudPlay(mDevice.deviceID,mDevice.which);
    if(mPlayDao!=null) {
    	this.mPlayDao.Stop(true);
    }
    this.mDateDialog = null;
    // Cleared so the next onCreateView inflates and wires a fresh view.
    this.layout = null;
    
    this.videoView.stop();
  }
  @Override
  public void onPause()
  {
	  super.onPause();
	  LogUtils.e("onPause OnVideoPuase");

  }
  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void currentPostin(int postion)
  {	  
	  P2PManager.getInstance(ZsightApp.context).StopCloudPlay(mDevice.deviceID,mDevice.which);
	  if (mPlayDao!=null) {
		  this.mPlayDao.Stop(true);
		}

	   // The new start has no gap jump behind it, so ticks are again added to mCurrTime as they
	   // are.
	   mCurrTimeFlag = false;
	   FindCloudPlayBack();
	   
	   String timeString=searchRtmpTime+" "+videoSelect.FormatTime(postion, true);
	   // Set before the answer to FindCloudPlayBack arrives, so MSG_PLAYBACK builds its URL from
	   // this position.
	   mCurrTime=postion;
	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	   String rtmp_url=null;
	   Date start_date;
	   try {
		   start_date=getNoOffsetTime(sdf.parse(timeString));
		   String requestTime = sdf.format(start_date);
		   rtmp_url= "rtmp://"+ip+":"+port+"/playback/"+stream_id+"?"+"code="+code+";start_time="+requestTime;
	   } catch (ParseException e1) {
		   e1.printStackTrace();
	   }
	   if(rtmp_url!=null) {
		   P2PManager.getInstance(ZsightApp.context).StartCloudPlay(mDevice.deviceID,mDevice.which,rtmp_url,30);
		   setActionStatus(true, false);
		   mPlayDao = new CloudPlayerImpl(mContext.getApplicationContext(), mDevice, mHandler);		   
		   mPlayDao.requestVideo(20480,videoView, 1280, 720);// 目标视频大小
	   }
  }

  /**
   * A single listener for the three buttons, dispatched on the view id.
   */
  private View.OnClickListener mListener = new View.OnClickListener() {
      public void onClick(View v) {
          switch (v.getId()) {
          case R.id.btn_sna:
  	            // Capture is refused until a play has been started.
  	            if (!isPlaying) {
  	                mCallBack.showToast(R.string.live_video_not_play);
  	                break;
  	            }
  	            capture();                         
              break;
          case R.id.btn_voice:
              setVoice(!btnVoice.isSelected());
              break;
          case R.id.btn_date:
  	            ShowDateDialog();
              break;
          default:
              break;
          }
      }
  };

@Override
public void selectTime(String time, int pos_x) {
		setConfiguration();
	mInfo.setText(time);
}

@Override
public void selectTimeEnd() {
	mIsDragPause = false;
	mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	updateUI();

	// In landscape line2 drops the ABOVE rule and aligns to the parent bottom. Portrait does the
	// reverse.
	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams)this.mLine2.getLayoutParams();
      // A rule value of 0 removes the rule, and -1 is RelativeLayout.TRUE.
      nParams.addRule(RelativeLayout.ABOVE, 0);
      nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
      this.mLine2.setLayoutParams(nParams);
    } else {
        RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams)this.mLine2.getLayoutParams();
        nParams.addRule(RelativeLayout.ABOVE, R.id.bottom);
        nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        this.mLine2.setLayoutParams(nParams);
    }
}
  
  /**
   * In landscape the time text, scale selector and bottom bar are hidden. In portrait they are
   * shown again.
   */
  private void updateUI(){
      try{
          Configuration nConfig = this.getResources().getConfiguration();
          if (nConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
             this.mInfo.setVisibility(View.GONE);
             this.showtimelayout.setVisibility(View.GONE);
             this.rgTimeLenght.setVisibility(View.GONE);
             this.layout_bottom.setVisibility(View.GONE);
          } else if (nConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
              this.rgTimeLenght.clearAnimation();
              this.layout_bottom.clearAnimation();
              this.mInfo.setVisibility(View.VISIBLE);
              this.showtimelayout.setVisibility(View.VISIBLE);
              this.rgTimeLenght.setVisibility(View.VISIBLE);
              this.layout_bottom.setVisibility(View.VISIBLE);
          }
      } catch (Exception e){
    	  e.printStackTrace();
      }
  }
	 
  /**
   * The answer comes back through HandleHttpData with REQ_PLAYBACK_CODE. The shared HttpClient
   * gets this fragment as its listener again before every request.
   */
  private void FindCloudPlayBack() {
  	  String nParams = "tokenid=" + ZsightApp.mTokenID;
  		nParams += "&physical_id=" + mDevice.deviceID;
  		nParams += "&channel_id=" + String.valueOf(mDevice.which);
  		nParams += "&record_cloud=1";
  		HttpClient.getInstance().setListener(this);
  		HttpClient.getInstance().AddHttpPostRquest(Constants.PLAYBACK, nParams, REQ_PLAYBACK_CODE);
  }
  
  /**
   * record_date is sent empty; HandleHttpData then picks the day to show from the answer.
   */
  private void FindCloudRecord() {
  	  String nParams = "tokenid=" + ZsightApp.mTokenID;
		nParams += "&physical_id=" + mDevice.deviceID;
		nParams += "&channel_id=" + String.valueOf(mDevice.which);

		nParams += "&record_date=";
		nParams += "&record_cloud=1";
  		HttpClient.getInstance().setListener(this);
  		HttpClient.getInstance().AddHttpPostRquest(Constants.RECORDLIST, nParams, REQ_RECORD_CODE);
  }
  
  /**
   * The app-wide time zone is used when set; otherwise the device's own is sent.
   */
  private void FindTimeZoneOffset() {
  	  String nParams = "tokenid=" + ZsightApp.mTokenID;
  	  if(ZsightApp.time_zone!=null) {
  		nParams += "&time_zone=" + ZsightApp.time_zone;
  	  }else {
  	    nParams += "&time_zone=" + mDevice.time_zone;
  	  }
  	  
    	HttpClient.getInstance().setListener(this);
    	HttpClient.getInstance().AddHttpPostRquest(Constants.GETTIMEZONE, nParams, REQ_TIMEOFFSET_CODE);
  }

	@Override
	public boolean handleRecData(BaseClient client, BaseDataPacket packet) {
		 synchronized (this.mRecFileList) {	    	    
		    if (null != packet) {
		        PlayBackDataPacket recPck = (PlayBackDataPacket) packet;		        
		        recPck.putToList(mRecFileList);	
		        packet.release();  
		      }
		    return false;
		 }
	}

	@Override
	public void handleError(short aSeq, int aErrCode) {
	    // Only errors for this one sequence value are handled; codes 1 and 2 post what 50, and -1
	    // posts PLAY_VIDEO.
	    if (aSeq == -26368)
	    {
	      switch (aErrCode)
	      {
	      case 1:
	      case 2:
	        this.mHandler.sendEmptyMessage(50);
	        break;
	      case -1:
	        this.mHandler.sendEmptyMessage(PLAY_VIDEO);
	      }
	    }
	}

	/**
	 * Locks the screen to its current orientation; in landscape the title and bottom bar are also
	 * handed to startAnimation.
	 */
	private void setConfiguration() {
		    Configuration nConfig = this.getResources().getConfiguration();
		    if (nConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		        this.mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        this.mCallBack.startAnimation(false, this.mCallBack.getTitleView(), this.layout_bottom);
		    }
		    else this.mCallBack.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  }
	
	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		if (aRequestCode == REQ_TIMEOFFSET_CODE) {
		  Message nMsg = mHandler.obtainMessage();
          nMsg.what = MSG_TIMEOFFSET;
          // 分析数据
          if (!TextUtils.isEmpty(aJsonStr)) {
              Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[] { "result", "offset_seconds"});
              String nResult = map.get("result");
              nMsg.obj = nResult;
              // On failure offset_seconds keeps its earlier value, 0 if none has arrived yet.
              if (Utils.IsSuccess(nResult)) {
            	  offset_seconds=Integer.valueOf(map.get("offset_seconds"));
              }
          }else{
        	  nMsg.obj ="";
          }
          mHandler.sendMessage(nMsg);
		}
		 if (aRequestCode == REQ_PLAYBACK_CODE) {
			  Message nMsg = mHandler.obtainMessage();
	          nMsg.what = MSG_PLAYBACK;
	          // 分析数据
	          if (!TextUtils.isEmpty(aJsonStr)) {
	              Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[] { "result", "ip","port","stream_id","code"});
	              String nResult = map.get("result");
	              // Server details change only on success, so a failed answer keeps the old ip,
	              // port, stream_id and code.
	              if (Utils.IsSuccess(nResult)) {
	            	   ip=map.get("ip");
                       port=map.get("port");
                       stream_id=map.get("stream_id");
                       code= map.get("code");
	              }
	           nMsg.obj = nResult;
	          }else{
	        	  nMsg.obj = "";
	          }
	          mHandler.sendMessage(nMsg);
		 }
		 if (aRequestCode == REQ_RECORD_CODE) {
			  Message nMsg = mHandler.obtainMessage();
	          nMsg.what = MSG_RECORD;
	          // 分析数据
	          if (!TextUtils.isEmpty(aJsonStr)) {
	              // An answer whose result is not a success, or whose data fails to parse, leaves
	              // obj null, which MSG_RECORD handles like "".
	              Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[] { "result", "time_zone", "data", "total" });
	              String nResult = map.get("result");
	              ArrayList<VideoTimeStruct> nTimeList = new ArrayList();
	              if (Utils.IsSuccess(nResult)) {
	            	  String data=map.get("data");
	            	  String total=map.get("total");
	            	  
	            	try {
					  JSONArray jsonArray = new JSONArray(data);
					  // A count that differs from total makes the whole answer count as empty.
					  if(jsonArray.length()!=Integer.valueOf(total)) {
		            	  nMsg.obj = "";
		            	 }else {
		            		recordTime=data;
		            		analysisRecord(recordTime);
		            		
		            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		            		// lateDate is the last day getStartTimeYear saw in analysisRecord;
		            		// without one today is shown. A day with no entry in dataHashMap gives
		            		// a null obj.
		            		if(lateDate!=null){
		            			dateString = sdf.format(lateDate);
		            		}else{
		            			dateString = sdf.format(new Date());
			                }
		            		nMsg.obj = dataHashMap.get(dateString);
					     }
				    
					} catch (JSONException e) {
						e.printStackTrace();
					}
	             }
	          }else{
	        	  nMsg.obj = "";
	          }
	          mHandler.sendMessage(nMsg);
		}
	}
	
    //解析录像录像
    private void analysisRecord(String recordTimed) {
    	byte nType = 0;
    	dataHashMap = new HashMap<String, ArrayList<VideoTimeStruct>>();
    	ArrayList<VideoTimeStruct> timeArrayList= new ArrayList<VideoTimeStruct>();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			JSONArray jsonArray = new JSONArray(recordTime);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				String jsonObj = jsonArray.get(i).toString();
				Map<String, String> jsonObjMap = JsonParser.parseJson(jsonObj, new String[]{"start_time","end_time","record_type"});
			    String start_time = jsonObjMap.get("start_time");
			    String end_time = jsonObjMap.get("end_time");
			    String record_type = jsonObjMap.get("record_type");
			    time_zone = mDevice.time_zone;

				SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Date start_date=getOffsetTime(sdfDateFormat.parse(start_time));
				Date end_date=getOffsetTime(sdfDateFormat.parse(end_time));
				end_date_tem=getOffsetTime(sdfDateFormat.parse(end_time));
			    
				// Only record_type 0 and 1 set nType; any other value keeps the previous record's
				// nType.
				switch (Integer.valueOf(record_type)) {
				case 0:
					nType = 2;
					break;
				case 1:
					nType = 4;
					break;
				}
			
				String dateStringm = sdf.format(start_date);//以开始时间的日期命名
				//对比是否有新创建对象
				if (dataHashMap.get(dateStringm) != null) {
					dataHashMap.put(endTime, timeArrayList);
					timeArrayList = dataHashMap.get(dateStringm);
					dataHashMap.remove(dateStringm);
					lastTime = getStartTimeYear(start_date);
					endTime =sdf.format(start_date);
				}
				
				int startTimeM = getStartTimeDay(start_date);
				int endTimeM = getStartTimeDay(end_date);
				//跨天处理
				if (getStartTimeYear(end_date) > getStartTimeYear(start_date)) {
					end_date.setYear(start_date.getYear());
					end_date.setMonth(start_date.getMonth());
					end_date.setDate(start_date.getDate());			
					end_date.setHours(23);
					end_date.setMinutes(59);
					end_date.setSeconds(59);	
					
					startTimeM = getStartTimeDay(start_date);
					endTimeM = getStartTimeDay(end_date);
					
					VideoTimeStruct nItem =new VideoTimeStruct(startTimeM, endTimeM,nType);
					timeArrayList.add(nItem);				
					String dateString = sdf.format(start_date);
					dataHashMap.put(dateString, timeArrayList);
					
					timeArrayList= new ArrayList<VideoTimeStruct>();
		
					// start_date is reset to 00:00:00 on the end day, and end_date reuses
					// end_date_tem, which holds the original end.
					start_date.setYear(end_date_tem.getYear());
					start_date.setMonth(end_date_tem.getMonth());
					start_date.setDate(end_date_tem.getDate());			
					start_date.setHours(0);
					start_date.setMinutes(0);
					start_date.setSeconds(0);
					
					end_date=end_date_tem;
					startTimeM = getStartTimeDay(start_date);
					endTimeM = getStartTimeDay(end_date);
					lastTime = getStartTimeYear(end_date); 
					endTime =sdf.format(end_date);
				}
				//开始循环第1条
				if (flag) {
					flag = false;
					lastTime = getStartTimeYear(start_date);
					String dateString = sdf.format(start_date);
					endTime =dateString;
				}
				//lastTime和上一次对不上，证明有变化
				if (getStartTimeYear(end_date)!= lastTime) {
					lastTime = getStartTimeYear(start_date);					
					dataHashMap.put(endTime, timeArrayList);
					String dateStringx = sdf.format(end_date);
					
					if (dataHashMap.get(dateStringx) != null) {
						timeArrayList = dataHashMap.get(dateStringx);
					}else{
						timeArrayList= new ArrayList<VideoTimeStruct>();
					}
					endTime =sdf.format(end_date);
				}
				//最后一条的处理
				if (i >= jsonArray.length()-1) {
					VideoTimeStruct nItem =new VideoTimeStruct(startTimeM, endTimeM,nType);
					timeArrayList.add(nItem);
					String dateString = sdf.format(end_date);
					dataHashMap.put(dateString, timeArrayList);
				}
				//压入列表数据
				VideoTimeStruct nItem =new VideoTimeStruct(startTimeM, endTimeM,nType);
				if (i < jsonArray.length()-1) {
					timeArrayList.add(nItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    }
    
    //list获取时间处理
    private Date getOffsetTime(Date date) {
    	Long date_sec=date.getTime();
    	date_sec=date_sec+offset_seconds*1000;
    	return new Date(date_sec);
    }
    
    /**
     * Reverse of getOffsetTime, so a time passed through both comes back unchanged.
     */
    private Date getNoOffsetTime(Date date) {
    	Long date_sec=date.getTime();
    	date_sec=date_sec-offset_seconds*1000;
    	return new Date(date_sec);
    }
    
    /**
     * Seconds since local midnight, 0 to 86399; 01:02:03 gives 3723.
     */
    private int getStartTimeDay(Date start_date) {
    	int start_time_h=start_date.getHours();
    	int start_time_m=start_date.getMinutes();
    	int start_time_s=start_date.getSeconds();
    	
    	return 60*60*start_time_h+60*start_time_m+start_time_s;
    }
    
    /**
     * Returns a day key 372*year + 31*month + day from the deprecated Date getters (year since
     * 1900, month from 0); e.g. 2024-03-05 gives 372*124 + 31*2 + 5 = 46195. It is only compared
     * with other such keys. It also stores the date in lateDate, which HandleHttpData reads to
     * pick the first day to show.
     */
    private int getStartTimeYear(Date start_date) {
    	lateDate=start_date;
    	int start_time_y=start_date.getYear();
    	int start_time_m=start_date.getMonth();
    	int start_time_d=start_date.getDate();
    	
    	// Each month gets 31 slots, so later dates always give larger keys: the 31st and the next
    	// month's 1st differ by 1.
    	return 12*31*start_time_y+31*start_time_m+start_time_d;
    }
}
