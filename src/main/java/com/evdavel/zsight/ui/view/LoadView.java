/*
 * A compound view that inflates R.layout.load, which holds a progress bar and a label. start makes
 * both the view and the spinner visible and sets the text. stop hides only the spinner, so the
 * view stays on screen showing its final message.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

public class LoadView extends LinearLayout {

	private TextView text;
	private ProgressBar load;
	
	public LoadView(Context context) {
		super(context);
		init(context,null);
	}
	
	public LoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	private void init(Context context,AttributeSet attrs) {
		// The null check limits inflation to one pass. The layout must contain load_icon and
		// load_text, because every setter dereferences them.
		if (text == null || load == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.load,
					null);
			load = ( ProgressBar) view.findViewById(R.id.load_icon);
			text = (TextView) view.findViewById(R.id.load_text);
			
			addView(view);
		}
	}
	
	public void start(int resId) {
		setVisibility(View.VISIBLE);
		load.setVisibility(View.VISIBLE);
		setText(resId);
	}
	
	public void start(CharSequence textinfo) {
		setVisibility(View.VISIBLE);
		load.setVisibility(View.VISIBLE);
		setText(textinfo);
	}
	
	/**
	 * Unlike start, stop does not change this view's own visibility.
	 */
	public void stop(int resId) {
		load.setVisibility(View.GONE);
		setText(resId);
	}
	
	public void stop(CharSequence textinfo) {
		load.setVisibility(View.GONE);
		setText(textinfo);
	}
	
	public void setText(int resId) {
		text.setText(resId);
	}
	
	public void setText(CharSequence textinfo) {
		text.setText(textinfo);
	}
	
	public void setTextSize(int size) {
		text.setTextSize(size);
	}
	
	public void setTextColor(int color) {
		text.setTextColor(color);
	}
	
	//注意,使用最好是IndeterminateDrawable
	public void setIndeterminate(int resId) {
		load.setIndeterminateDrawable(getContext().getResources().getDrawable(resId));
	}
}
