/*
 * Wraps one button and one progress bar inflated from loading_btn and swaps between them. Loading
 * hides the button and shows the bar, and LoadingFinish does the reverse. The constructor applies
 * the button's text and background from the loadBtProperty attributes.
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

//可设置背景和文字，只显示一个按钮
public class LoadingBtnView extends LinearLayout {
	private Button mLoadBt;
	private ProgressBar mLoadingBar;

	public LoadingBtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

		// Index 1 supplies the button text and index 0 the background; a -1 result means no
		// background was given, so the layout's own background is kept.
		TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.loadBtProperty);

		setBtnText(typeArray.getText(1));
		int nBtnResId = typeArray.getResourceId(0, -1);
		if (-1 != nBtnResId) {
			setBtnBg(nBtnResId);
		}

		typeArray.recycle();
	}

	private void initView(Context context) {
		if (mLoadBt == null || mLoadingBar == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.loading_btn, null);
			mLoadBt = (Button) view.findViewById(R.id.btn_loading);
			mLoadingBar = (ProgressBar) view.findViewById(R.id.pbar);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(view, params);
		}
	}

	public void setBtnText(int resId) {
		mLoadBt.setText(resId);
	}

	public void setBtnText(CharSequence textinfo) {
		mLoadBt.setText(textinfo);
	}

	public void setBtnBg(int resId) {
		mLoadBt.setBackgroundResource(resId);
	}

	public void Loading() {
		mLoadBt.setVisibility(View.GONE);
		mLoadingBar.setVisibility(View.VISIBLE);
	}

	public void LoadingFinish() {
		mLoadBt.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The click listener goes to the inner button, which is tagged with this wrapper under
		// share_bt_parent so the listener can reach the wrapper from the clicked view.
		mLoadBt.setTag(R.id.share_bt_parent, this);
		mLoadBt.setOnClickListener(l);
	}

}
