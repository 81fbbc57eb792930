package com.evdavel.zsight.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a guide, one view each. Tapping a page turns to the next one of the pager set with
 * setViewPager.
 */
public class ImageViewPageAdapter extends PagerAdapter {
	private ArrayList<View> mViews;
	private ViewPager mViewPager;

	public ImageViewPageAdapter(ArrayList<View> views) {
		mViews = views;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = mViews.get(position);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPager != null && position + 1 < mViews.size()) {
					mViewPager.setCurrentItem(position + 1);
				}
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
