/*
 * A two-tab header for switching between SD card playback and cloud playback. Both constructors
 * inflate the playbacktab layout once into this LinearLayout and keep references to its text,
 * indicator and cloud views. Callers highlight one side with setSelect, show or hide the four tab
 * views with setVisual and setNoVisual, and reach the inner views through the getters.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

/**
 * 该类主要用于回放相关的视图 可根据业务设定切换按钮 设定SD卡回放与云回放
 */
public class PlayBackView extends LinearLayout
{
    private TextView sdcardtextview;
    
    private TextView cloudtextview;
    
    private ImageView sdcardimageview;
    
    private ImageView cloudimageview;
    
    private LinearLayout tabcloud;
    
    private ImageView tabcloudcent;
    
    public PlayBackView(Context context)
    {
        super(context);
        init(context, null);
    }
    
    public PlayBackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }
    
    /**
     * Inflating with a null root drops the layout's own root params; the MATCH_PARENT params below
     * replace them. The null check always passes here, because both constructors call this while
     * every field is still null, so the layout is added exactly once per view.
     */
    private void init(Context context, AttributeSet attrs)
    {
        if (sdcardtextview == null || cloudtextview == null || sdcardimageview == null
                || cloudimageview == null)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.playbacktab, null);
            sdcardtextview = (TextView) view.findViewById(R.id.tabsdcardtextview);
            cloudtextview = (TextView) view.findViewById(R.id.tabcloudtextview);
            sdcardimageview = (ImageView) view.findViewById(R.id.tabsdcardimageview);
            cloudimageview = (ImageView) view.findViewById(R.id.tabcloudimageview);
            tabcloud = (LinearLayout) view.findViewById(R.id.tabcloud);
            tabcloudcent = (ImageView) view.findViewById(R.id.tabcloudcent);
            // 此处设定元素填满父视图
            LinearLayout.LayoutParams ly = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            addView(view, ly);
        }
    }
    
    /**
     * 设置元素选择状态
     *
     * @param flag true 选中SD卡, false 选中云
     */
    public void setSelect(Boolean flag)
    {
        
        // flag is unboxed, so a null Boolean throws NullPointerException. true gives the SD text
        // and indicator the selected colour and resets the cloud side, while false does the
        // reverse, so exactly one side looks selected after each call.
        if (flag)
        {
            sdcardtextview.setTextColor(getResources().getColor(R.color.playbacktabselcolor));
            sdcardimageview.setBackgroundColor(
                    getResources().getColor(R.color.playbacktabselcolor));
            cloudtextview.setTextColor(getResources().getColor(R.color.playbacktextcolor));
            cloudimageview.setBackgroundColor(getResources().getColor(R.color.playbacktabcolor));
            
        }
        else
        {
            sdcardtextview.setTextColor(getResources().getColor(R.color.playbacktextcolor));
            sdcardimageview.setBackgroundColor(getResources().getColor(R.color.playbacktabcolor));
            cloudtextview.setTextColor(getResources().getColor(R.color.playbacktabselcolor));
            cloudimageview.setBackgroundColor(
                    getResources().getColor(R.color.playbacktabselcolor));
        }
    }
    
    /**
     * Replaces only the reference that setSelect and the visibility methods use. The new view is
     * not added to the layout, so the inflated one stays on screen.
     */
    public void setSdcardtextview(TextView sdcardtextview)
    {
        this.sdcardtextview = sdcardtextview;
    }
    
    public void setCloudtextview(TextView cloudimagetextview)
    {
        this.cloudtextview = cloudimagetextview;
    }
    
    /**
     * sd卡按钮
     */
    public TextView getSdcardtextview()
    {
        return sdcardtextview;
    }
    
    public TextView getCloudtextview()
    {
        return cloudtextview;
    }
    
    public LinearLayout getTabcloud()
    {
        return tabcloud;
    }
    
    public ImageView getTabcloudcent()
    {
        return tabcloudcent;
    }
    
    /**
     * Touches only the two labels and the two indicators; tabcloud and tabcloudcent keep whatever
     * visibility they had.
     */
    public void setVisual()
    {
        sdcardtextview.setVisibility(VISIBLE);
        cloudtextview.setVisibility(VISIBLE);
        sdcardimageview.setVisibility(VISIBLE);
        cloudimageview.setVisibility(VISIBLE);
    }
    
    /**
     * GONE rather than INVISIBLE, so the hidden views give up their space in the layout.
     */
    public void setNoVisual()
    {
        sdcardtextview.setVisibility(GONE);
        cloudtextview.setVisibility(GONE);
        sdcardimageview.setVisibility(GONE);
        cloudimageview.setVisibility(GONE);
    }
}
