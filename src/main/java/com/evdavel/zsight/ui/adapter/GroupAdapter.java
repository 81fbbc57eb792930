package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the main menu's popup list: an icon and a text each, in the order they were added.
 */
public class GroupAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mTexts = new ArrayList<String>();
	private List<Integer> mIcons = new ArrayList<Integer>();

	public GroupAdapter(Context context) {
		mContext = context;
	}

	public void addItem(String text, int iconRes) {
		mTexts.add(text);
		mIcons.add(iconRes);
	}

	@Override
	public int getCount() {
		return mTexts.size();
	}

	@Override
	public Object getItem(int position) {
		return mTexts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.group_item_view, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(mIcons.get(position));
		((TextView) convertView.findViewById(R.id.groupItem)).setText(mTexts.get(position));
		return convertView;
	}
}
