/*
 * Shows the help pictures for one topic, chosen by the "id" argument, as pages in a ViewPager with
 * a row of dots that marks the current page. A private PagerAdapter decodes each picture when its
 * page is created and keeps the view in a SparseArray by position. It recycles the bitmap when the
 * page is removed and recycles all of them in onDestroy. A touch listener stops paging while the
 * current picture is being dragged, and the loading spinner set in onResume is hidden the first
 * time the pager queries the adapter.
 */
package com.evdavel.zsight.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.view.HelpImageView;
import com.evdavel.zsight.utils.Utils;

/**********************************************************
 * 功能描述：帮助详情
 **********************************************************/
public class HelpDetailFragment extends Fragment
{

    /** 布局对象 */
    private View layout;

    /** 详情 */
    private ViewPager mDetail;

    /** 指导 */
    private LinearLayout mGuid;

    /** 适配器 */
    private DetailPageAdapter mAdapter;

    /** 加载提示 */
    private ProgressBar mLoading;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (layout == null)
        {
            layout = inflater.inflate(R.layout.helpdetail, null);
        }
        mDetail = (ViewPager) layout.findViewById(R.id.help_detail);
        // Returning true consumes the touch, so the pager does not turn the page while the current
        // HelpImageView is in DRAG mode.
        mDetail.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // 当前图片拖动中时消费触摸事件，不翻页
                return mAdapter.isDraging(mDetail.getCurrentItem());
            }
        });

        mGuid = (LinearLayout) layout.findViewById(R.id.help_detail_guide_view);

        mLoading = (ProgressBar) layout.findViewById(R.id.help_detail_loading);
        return layout;
    }

    @Override
    public void onResume()
    {

        if (mLoading.getVisibility() != View.VISIBLE)
        {
            mLoading.setVisibility(View.VISIBLE);
        }
        // The topic's pages and dots are rebuilt with a new adapter on every resume, after the
        // spinner is made visible.
        setDetail();

        super.onResume();
    }

    /**
     * 设置显示的详情，逐个拖动显示
     */
    private void setDetail()
    {
        int[] res;
        // Each help topic id maps to its own list of pictures. An unknown id returns before any
        // adapter is set, so the pager stays empty.
        switch (getArguments().getInt("id"))
        {
        case R.id.help_camera_add:
            res = new int[] {R.drawable.help_qr, R.drawable.help_input_id, R.drawable.help_lan};
            break;
        case R.id.help_camera_connection:
            res = new int[] {R.drawable.help_connect};
            break;
        case R.id.help_video:
            res = new int[] {R.drawable.help_live};
            break;
        case R.id.help_playback:
            res = new int[] {R.drawable.help_playback};
            break;
        default:
            return;
        }

        // 显示引导按钮
        int len = res.length;

        // only one picture,don't show the guide button.
        if (len == 1)
        {
            mGuid.setVisibility(View.GONE);
        }
        else
        {
            mGuid.setVisibility(View.VISIBLE);
            mGuid.removeAllViews();

            // One dot per picture, with only the first focused to match page 0. For example,
            // help_camera_add has three pictures and gets three dots.
            for (int i = 0; i < len; i++)
            {
                ImageView icon = new ImageView(getActivity());
                icon.setPadding(8, 0, 0, 0);
                if (i == 0)
                {
                    icon.setImageResource(R.drawable.dot_focus);
                }
                else
                {
                    icon.setImageResource(R.drawable.dot_default);
                }
                mGuid.addView(icon);
            }
        }

        // 添加适配器
        mAdapter = new DetailPageAdapter(res);
        mDetail.setAdapter(mAdapter);

        mDetail.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Index of the currently focused dot, so only that dot is reset on the next page
            // change. For example, going from page 0 to page 2 resets dot 0 and focuses dot 2.
            private int pos = 0;

            public void onPageSelected(int position)
            {
                // Skipped for single-picture topics, whose dot row is hidden and empty.
                if (mGuid.getVisibility() == View.VISIBLE)
                {
                    ImageView icon = (ImageView) mGuid.getChildAt(pos);
                    icon.setImageResource(R.drawable.dot_default);
                    icon = (ImageView) mGuid.getChildAt(position);
                    icon.setImageResource(R.drawable.dot_focus);
                    icon = null;
                    pos = position;
                }

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // nothing need to do.
            }

            public void onPageScrollStateChanged(int state)
            {
                // nothing need to do.
            }

        });
    }

    public void onDestroy()
    {
        if (mAdapter != null)
        {
            mAdapter.clear();
        }
        // Drops the kept layout so the next onCreateView inflates a fresh one.
        layout = null;
        super.onDestroy();
    }

    private class DetailPageAdapter extends PagerAdapter
    {
        /** 资源文件 */
        private int[] res;

        /** 引用存储 */
        private SparseArray<HelpImageView> mArray = new SparseArray<HelpImageView>();

        public DetailPageAdapter(int[] aRes)
        {
            res = aRes;
        }

        /**
         * 是否拖动中
         */
        public boolean isDraging(int aPos)
        {
            // Looks up the view stored for that position by instantiateItem and checks its drag
            // mode.
            return mArray.get(aPos).getMode() == HelpImageView.Mode.DRAG;
        }

        /**
         * 清除bitmap
         */
        public void clear()
        {
            // Recycles every stored bitmap, then empties the map and drops the resource list, so
            // getCount returns 0 afterwards.
            int size = mArray.size();
            for (int i = 0; i < size; i++)
            {
                clear(mArray.keyAt(i));
            }
            mArray.clear();
            res = null;
        }

        /**
         * 清除指定position的图片
         * 
         * @param aPos 位置id
         */
        private void clear(int aPos)
        {
            HelpImageView nImageView = mArray.get(aPos);
            if (nImageView != null)
            {
                Drawable nDrawable = nImageView.getDrawable();
                if (nDrawable instanceof BitmapDrawable)
                {
                    // Let sure image has been recycled.
                    Bitmap nBitmap = ((BitmapDrawable) nDrawable).getBitmap();
                    if (nBitmap != null)
                    {
                        nBitmap.recycle();
                    }

                }
            }
        }

        @Override
        public int getCount()
        {
            return res == null ? 0 : res.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The pager calls this once pages exist, so the first call hides the loading spinner.
            if (mLoading.getVisibility() != View.GONE)
            {
                mLoading.setVisibility(View.GONE);
            }
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            // The page's bitmap is recycled before its view leaves the map and the pager.
            clear(position);

            mArray.remove(position);

            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            HelpImageView item = new HelpImageView(getActivity());
            // 居中显示，图片内缩放
            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each page decodes its picture only when the pager creates it, and the view is stored
            // by position so clear and isDraging can find it.
            Bitmap nBitmap = Utils.decodeResource(getActivity(), res[position]);
            item.setImageBitmap(nBitmap);
            ((ViewPager) container).addView(item);

            mArray.put(position, item);

            return item;

        }

    }

}
