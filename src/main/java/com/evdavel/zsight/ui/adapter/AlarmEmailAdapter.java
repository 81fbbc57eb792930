package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.EmailListBean;

import java.util.List;

/**
 * The alarm e-mail recipients, one address a row. The list is the caller's own, so its changes
 * show after notifyDataSetChanged().
 */
public class AlarmEmailAdapter extends BaseAdapter {
	private Context mContext;
	private List<EmailListBean> mList;

	public AlarmEmailAdapter(Context context, List<EmailListBean> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_email_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.email)).setText(mList.get(position).to_email);
		return convertView;
	}
}
