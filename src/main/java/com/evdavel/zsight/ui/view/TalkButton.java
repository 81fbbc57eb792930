/*
 * A Button that toggles two-way audio through an AudioRecorder it owns and reports progress and
 * completion to an OnTalkListener. setAudioCoderParam must run before initRecord, or no recording
 * starts and only the selected state and flag change. initRecord flips between starting and
 * finishing, and finishRecord stops the recorder, drops pending handler messages, notifies the
 * listener and resets state. The talking flag is static, so every instance shares it.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.audiodata.AudioRecorder;
import com.evdavel.zsight.net.data.AudioCoderParam;
import com.evdavel.zsight.net.data.DeviceInfo;

public class TalkButton extends Button 
{
	/**
	 * Created by setAudioCoderParam and released by clear; while null, initRecord and finishRecord
	 * only update the selection and talking flag.
	 */
	private AudioRecorder	mAudioRecorder;
	private OnTalkListener mListener;
	public interface OnTalkListener {
		void onFinishTalk();
		void onTalk(int progress);
	}
	public void setOnTalkListener(OnTalkListener aListener) {
		mListener = aListener;
	}
	/**
	 * Any previous recorder is released first, so the button never holds two at once.
	 */
	public void setAudioCoderParam(DeviceInfo aDevice, AudioCoderParam aAudioCoderParam) {
		if (mAudioRecorder != null) {
			mAudioRecorder.Release();
			mAudioRecorder = null;
		}
		mAudioRecorder = new AudioRecorder(aDevice, aAudioCoderParam);
	}
	public void clear() {
		if (mAudioRecorder != null) {
			mAudioRecorder.StopTalk();
			mAudioRecorder.Release();
			mAudioRecorder = null;
		}
	}
	/**
	 * Static, so setTalking on one button changes the state that initRecord sees on every other
	 * TalkButton.
	 */
	private static boolean isTalking = false;
	private Handler mHandler;
	public static boolean isRealTalking = false;
	public TalkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public TalkButton(Context context) {
		super(context);
		init();
	}
	public TalkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init(){
		// The no-argument Handler binds to the looper of the thread that builds the view, so
		// onTalk runs there with msg.what passed as the progress value.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(mListener != null){
					mListener.onTalk(msg.what);
					switch (msg.what) {
					default:
						break;
					}
				}
			};
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	// Toggles talking: starts recording when idle, otherwise stops it.
	public void initRecord() {
		if (!isTalking){
			setSelected(true);
			if (mAudioRecorder != null) {
				mAudioRecorder.startTalk();
			}
			isTalking = true;
		}
		else{
			setSelected(false);
			finishRecord();
			isTalking = false;
		}
	}
	public void setTalking(boolean aIsTalking) {
		isTalking = aIsTalking;
	}
	public boolean IsTalking(){
		return isTalking;
	}
	public void finishRecord() {
		if (mAudioRecorder != null) {
			mAudioRecorder.StopTalk();
		}
		// Removes queued messages keyed by these drawable ids, so no onTalk callback arrives after
		// onFinishTalk.
		if (mHandler.hasMessages(R.drawable.video_talk_on_1)) {
			mHandler.removeMessages(R.drawable.video_talk_on_1);
		}
		if (mHandler.hasMessages(R.drawable.video_talk_on_2)) {
			mHandler.removeMessages(R.drawable.video_talk_on_2);
		}
		if (mHandler.hasMessages(R.drawable.video_talk_on_3)) {
			mHandler.removeMessages(R.drawable.video_talk_on_3);
		}

		if(mListener != null){
			mListener.onFinishTalk();
		}
		setSelected(false);
		isTalking = false;
	}

}
