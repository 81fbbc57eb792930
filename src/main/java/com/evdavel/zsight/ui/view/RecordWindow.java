/*
 * A thumbnail for one recorded item. setDefault stores its position and its picture and video
 * paths, decodes the picture at the size of the current layout params, and shows it through
 * Utils.getLayerDrawable.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdavel.zsight.utils.Utils;

public class RecordWindow extends ImageView
{
    public String picture;
    public String video;
    public boolean isVideo = false;
    public int position;

    public RecordWindow(Context context)
    {
        super(context);
    }

    public RecordWindow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setDefault(int position, String picture, String video)
    {
        this.position = position;
        this.picture = picture;
        this.video = video;
        // A null or empty video path marks the item as a still picture.
        isVideo = !TextUtils.isEmpty(this.video);

        // The layout params must already exist, for example from the parent layout, because their
        // width and height set the decode size.
        ViewGroup.LayoutParams lp = getLayoutParams();

        Bitmap image = Utils.decodeFile(picture, lp.width, lp.height, true);

        setImageDrawable(Utils.getLayerDrawable(getContext(), image, true));
    }
    
    public void setSize(int aWidth,int aHeight)
    {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = aWidth;
        lp.height = aHeight;
    }
}
