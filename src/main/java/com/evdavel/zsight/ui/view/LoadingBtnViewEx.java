/*
 * Two-button variant of the loading button. Both buttons sit in mBtLayout; Loading hides that
 * whole row in favour of the progress bar, and LoadingFinish restores it. setListener wires both
 * buttons the same way: a click first shows the spinner, then reports this view's dev_list_tag
 * string with code 3 for the first button or 4 for the second.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;

//可设置背景和文字，显示两个按钮
public class LoadingBtnViewEx extends LinearLayout {
	private Button mLoadBt, mLoadBt2;
	private ProgressBar mLoadingBar;
	public DeviceInfoAdapter.onClickImageListener mListener;
	public LinearLayout mBtLayout;
	
	public LoadingBtnViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

		// Index 0 is the shared background, index 1 the first button's text and index 2 the second
		// button's text.
		TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.loadBtProperty);

		setBtnText(typeArray.getText(1));
		setBtn2Text(typeArray.getText(2));
		int nBtnResId = typeArray.getResourceId(0, -1);
		if (-1 != nBtnResId) {
			setBtnBg(nBtnResId);
		}

		typeArray.recycle();
	}

	private void initView(Context context) {
		if (mLoadBt == null || mLoadingBar == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.loading_btn_ex, null);
			mLoadBt = (Button) view.findViewById(R.id.btn_loading);
			mLoadBt2 = (Button) view.findViewById(R.id.btn2_loading);
			mLoadingBar = (ProgressBar) view.findViewById(R.id.pbar);
			mBtLayout = (LinearLayout)view.findViewById(R.id.btn_layout);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(view, params);
		}
	}
	
	public void setBtn2Text(int resId) {
		mLoadBt2.setText(resId);
	}

	public void setBtnText(int resId) {
		mLoadBt.setText(resId);
	}

	public void setBtn2Text(CharSequence textinfo) {
		mLoadBt2.setText(textinfo);
	}

	public void setBtnText(CharSequence textinfo) {
		mLoadBt.setText(textinfo);
	}

	/**
	 * One background resource is applied to both buttons.
	 */
	public void setBtnBg(int resId) {
		mLoadBt.setBackgroundResource(resId);
		mLoadBt2.setBackgroundResource(resId);
	}

	public void Loading() {
		mBtLayout.setVisibility(View.GONE);
		mLoadingBar.setVisibility(View.VISIBLE);
	}

	public void LoadingFinish() {
		mBtLayout.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
	}
	
	/**
	 * Must be called for clicks to do anything, because neither button gets a listener before
	 * this.
	 */
	public void setListener(DeviceInfoAdapter.onClickImageListener aListener) {
		mListener = aListener;

		mLoadBt.setTag(R.id.share_bt_parent, this);
		mLoadBt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {	
				// The spinner is shown before the callback runs, so the caller has to call
				// LoadingFinish to bring the buttons back.
				Loading();
				if(null != mListener){
					// The tag is read from this wrapper, not from the button. It must be a String
					// or the cast throws, and it is null if it was never set.
					mListener.onClickListener((String)getTag(R.id.dev_list_tag), 3);
				}
			}	
		});
		
		mLoadBt2.setTag(R.id.share_bt_parent, this);
		mLoadBt2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Loading();
				if(null != mListener){
					mListener.onClickListener((String)getTag(R.id.dev_list_tag), 4);
				}
			}	
		});
	}
}
