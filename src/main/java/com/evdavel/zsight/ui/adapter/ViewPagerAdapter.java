package com.evdavel.zsight.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evdavel.zsight.ui.view.VideoViewEx;

import java.util.List;

/**
 * The live video's channels, one video view a page. The list is the caller's own: views it adds
 * become pages after notifyDataSetChanged().
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<VideoViewEx> mList;

	public ViewPagerAdapter(List<VideoViewEx> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
