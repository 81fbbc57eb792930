/*
 * A message icon with a count badge overlaid on its top-right corner. setMsgCount shows counts
 * from 1 to 99 as numbers, shows "99+" for anything larger and hides the badge for 0 or less.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

public class MessageBox extends RelativeLayout {

	public TextView mMsgCountView;
	public Context mContext; 
	public MessageBox(Context context) {
		super(context);
		init(context, null);
	}

	public MessageBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext=context;
		ViewGroup.LayoutParams nParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(nParams);

		// 消息图标
		ImageView nMessageImageView = new ImageView(mContext);
		// The id lets the badge's RelativeLayout rules anchor to the icon.
		nMessageImageView.setId(R.id.msg_img);
		nMessageImageView.setImageResource(R.drawable.msg);
		nMessageImageView.setPadding(3, 5, 0, 0);
		nParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(nMessageImageView, nParams);

		mMsgCountView = new TextView(mContext);
		mMsgCountView.setTextColor(Color.WHITE);
		mMsgCountView.setTypeface(Typeface.DEFAULT_BOLD);
		mMsgCountView.setBackgroundResource(R.drawable.box);
		mMsgCountView.setIncludeFontPadding(false);
		// With font padding disabled, the negative vertical padding makes the badge hug the
		// digits.
		mMsgCountView.setPadding(0, -1, 0, -1);
		mMsgCountView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams nRelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// ALIGN_TOP together with ALIGN_RIGHT places the badge over the icon's top-right corner
		// rather than beside it.
		nRelParams.addRule(ALIGN_TOP, R.id.msg_img);
		nRelParams.addRule(ALIGN_RIGHT, R.id.msg_img);
		addView(mMsgCountView, nRelParams);
		// The badge stays hidden until a positive count arrives.
		mMsgCountView.setVisibility(View.GONE);
	}
	
	public void setMsgCount(int aCount) { 
		if (null != mMsgCountView) {
			// For example, 150 shows "99+", 5 shows "5", and 0 or -3 hides the badge.
			if (aCount > 99) {
				mMsgCountView.setVisibility(View.VISIBLE);
				mMsgCountView.setText("99+");
			} else if (aCount > 0) {
				mMsgCountView.setVisibility(View.VISIBLE);
				mMsgCountView.setText(""+aCount);
			} else {
				mMsgCountView.setVisibility(View.GONE);
			}
		} 
	}
}
