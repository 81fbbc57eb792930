/*
 * A settings-style row with a label and an icon, inflated from more_item_view; setText and setSrc
 * forward to those two child views.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

public class MoreItemView extends RelativeLayout {
	private TextView text;
	private ImageView icon;

	/**
	 * Only the XML constructor exists, so this view is created from layouts.
	 */
	public MoreItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		// Inflation happens once; the layout must supply more_item_text and more_item_icon,
		// because the setters dereference them.
		if (text == null || icon == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.more_item_view, null);
			text = (TextView) view.findViewById(R.id.more_item_text);
			icon = (ImageView) view.findViewById(R.id.more_item_icon);
			
			addView(view);
		}
	}
	
	public void setText(int resId) {
		text.setText(resId);
	}
	
	public void setText(CharSequence textinfo) {
		text.setText(textinfo);
	}
	
	public void setSrc(int resId) {
		icon.setImageResource(resId);
	}
	
}
