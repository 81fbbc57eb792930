/*
 * A three-button pan-tilt mode selector. The main button shows the current mode (plain, V or H)
 * and opens a panel holding two side buttons, which between them show the other two modes. Each
 * button keeps its mode, and the main button also keeps whether the panel is open, as keyed view
 * tags written by setstate. The click handlers read these tags, swap images and modes between
 * buttons, collapse the panel and report a key code to PtzClickListener.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdavel.zsight.activity.R;

/**
 * PTZ控制按钮
 */
public class PtzControlViewEx extends LinearLayout
{
    private PtzClickListener mListener;
    
    public static final int PT_STATE = 0;
    
    public static final int PT_V_STATE = 1;
    
    public static final int PT_H_STATE = 2;
    
    public LinearLayout mPt_Layout;
    
    private ImageView mPT_Bt;
    
    private ImageView mPt_VBt;
    
    private ImageView mPt_HBt;

    private boolean mActioning = false;
    
    public PtzControlViewEx(Context context)
    {
        super(context);
        init(context);

    }
    
    public PtzControlViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
    	// With attachToRoot true, pt_view's children are added to this view and the returned
    	// layout is this view itself.
    	View layout = LayoutInflater.from(context).inflate(R.layout.pt_view, this, true);
        mPt_Layout = (LinearLayout) layout.findViewById(R.id.pt_layout);
        mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);

        mPT_Bt = (ImageView) layout.findViewById(R.id.pt);

        mPT_Bt.setTag(PT_STATE);
                      
        setstate(mPT_Bt, PT_STATE ,false );
        mPT_Bt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The main button's selected tag tracks whether the panel is open: false means the
            	// tap opens it and true means it closes it. The flip at the end of the handler
            	// keeps the tag in step.
            	int nState =(int)mPT_Bt.getTag(R.id.statetype);
            	boolean nIsSelected = (boolean)mPT_Bt.getTag(R.id.selected);
            	if(nState == PT_STATE)
            	{
            		if(nIsSelected)
               	    {
            			InPTBt();
               	    }
               	    else
               	    {
               	    	OutPTBt();
               	    }
            	}
            	else if(nState == PT_V_STATE || nState == PT_H_STATE)
            	{
            		// In V or H mode, closing the panel re-sends that mode's code (68 for V, 19
            		// for H), and opening it sends 0. For example, a first tap in V mode shows the
            		// panel and sends 0, and a second tap hides it and sends 68.
            		if(nIsSelected)
               	    {
            			InPTBt();
            			if(nState == PT_V_STATE)
            			{
            				if (mListener != null)
                                mListener.onPtzClick(68);
            			}
            			else
            			{
            				if (mListener != null)
                                mListener.onPtzClick(19);
            			}
               	    }
               	    else
               	    {
               	    	OutPTBt();
               	    	if (mListener != null)
                            mListener.onPtzClick(0);
               	    }

            	}
            	setstate(mPT_Bt, nState ,!nIsSelected );
            }
        });
        
        mPt_VBt = (ImageView) layout.findViewById(R.id.pt_v);
        
        mPt_VBt.setTag(PT_V_STATE);

        setstate(mPt_VBt, PT_V_STATE ,false );
        
        mPt_VBt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            	int nState =(int)mPt_VBt.getTag(R.id.statetype);
           	    // When this button shows V, picking it sends 68 and moves V onto the main button.
           	    // It then puts plain on this button and, if the main button was in H mode,
           	    // restores H on the H button.
           	    if(nState == PT_V_STATE)
           	    {
           	    	if (mListener != null)
                        mListener.onPtzClick(68);
           	    	
           	    	int nPtState =(int)mPT_Bt.getTag(R.id.statetype);

           	    	mPT_Bt.setImageResource(R.drawable.selector_video_pt_v);

           	    	setstate(mPT_Bt, PT_V_STATE ,false );

           	    	if(nPtState == PT_STATE)
           	    	{
           	    		mPt_VBt.setImageResource(R.drawable.selector_video_pt);
           	            setstate(mPt_VBt, PT_STATE ,false );
           	    	}
           	    	else
           	    	{

           	    		mPt_HBt.setImageResource(R.drawable.selector_video_pt_h);
               	        setstate(mPt_HBt, PT_H_STATE ,false );

               	        mPt_VBt.setImageResource(R.drawable.selector_video_pt);
           	            setstate(mPt_VBt, PT_STATE ,false );

           	    	}

           	    	// Each pick ends with the panel collapsed, and setstate has already set the
           	    	// main button's selected tag to false, so the next main tap opens the panel
           	    	// again.
           	    	mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);
                	mPt_VBt.setVisibility(View.GONE);
                	mPt_HBt.setVisibility(View.GONE);


           	    }
           	    else if(nState == PT_STATE)
           	    {
           	    	if (mListener != null)
                        mListener.onPtzClick(0);
           	    	
           	    	mPT_Bt.setImageResource(R.drawable.selector_video_pt);
        	        setstate(mPT_Bt, PT_STATE ,false );

        	        mPt_VBt.setImageResource(R.drawable.selector_video_pt_v);
        	        setstate(mPt_VBt, PT_V_STATE ,false );

        	        mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);
                	mPt_VBt.setVisibility(View.GONE);
                	mPt_HBt.setVisibility(View.GONE);

           	    }
            }
        });
        
        mPt_VBt.setVisibility(View.GONE);
        
        // The handlers above use mPt_HBt, which is assigned only here. They run only on clicks,
        // after init has finished.
        mPt_HBt = (ImageView) layout.findViewById(R.id.pt_h);
        
        mPt_HBt.setTag(PT_H_STATE);

        setstate(mPt_HBt, PT_H_STATE ,false );

        mPt_HBt.setVisibility(View.GONE);
        
        mPt_HBt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	int nState =(int)mPt_HBt.getTag(R.id.statetype);
           	    // Mirrors the V handler: picking H sends 19 and moves H onto the main button. It
           	    // then puts plain on this button and, if the main button was in V mode, restores V
           	    // on the V button.
           	    if(nState == PT_H_STATE)
           	    {
           	    	if (mListener != null)
                        mListener.onPtzClick(19);

           	    	int nPtState =(int)mPT_Bt.getTag(R.id.statetype);

           	    	mPT_Bt.setImageResource(R.drawable.selector_video_pt_h);
        	        setstate(mPT_Bt, PT_H_STATE ,false );

        	        if(nPtState == PT_STATE)
           	    	{
        	        	mPt_HBt.setImageResource(R.drawable.selector_video_pt);
        	            setstate(mPt_HBt, PT_STATE ,false );
           	    	}
           	    	else
           	    	{
           	    		mPt_HBt.setImageResource(R.drawable.selector_video_pt);
           	    		setstate(mPt_HBt, PT_STATE ,false );

           	    		mPt_VBt.setImageResource(R.drawable.selector_video_pt_v);
           	    		setstate(mPt_VBt, PT_V_STATE ,false );

           	    	}
        	        
        	        mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);
                	mPt_VBt.setVisibility(View.GONE);
                	mPt_HBt.setVisibility(View.GONE);

           	    	
           	    }
           	    else if(nState == PT_STATE)
           	    {
           	    	if (mListener != null)
                        mListener.onPtzClick(0);
           	    	
           	    	mPT_Bt.setImageResource(R.drawable.selector_video_pt);
        	        setstate(mPT_Bt, PT_STATE ,false );

        	        mPt_HBt.setImageResource(R.drawable.selector_video_pt_h);
        	        setstate(mPt_HBt, PT_H_STATE ,false );

        	        mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);
                	mPt_VBt.setVisibility(View.GONE);
                	mPt_HBt.setVisibility(View.GONE);
           	    }
            }
        });
    }
    
	/**
	 * The main handler reads both keys and the side handlers read the mode, so init gives every
	 * button setstate before any click.
	 */
	public void setstate(ImageView aView, int statetype,boolean aIsSelected ) {
		aView.setTag(R.id.statetype, statetype);
		aView.setTag(R.id.selected, aIsSelected);
	}
        
    /**
     * Changes only the background and visibility, not the tags, so a call from outside the main
     * handler leaves the selected flag as it was.
     */
    public void OutPTBt()
    {
    	mPt_Layout.setBackgroundResource(R.drawable.pt_bg);

    	mPt_VBt.setVisibility(View.VISIBLE);
    	mPt_HBt.setVisibility(View.VISIBLE);
    }
    
    public void InPTBt()
    {
    	mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);

    	mPt_VBt.setVisibility(View.GONE);
    	mPt_HBt.setVisibility(View.GONE);
    }
    
    /**
     * Unlike InPTBt, it also resets the images and tags of all three buttons, and it does not
     * notify the listener.
     */
    public void ResetPTBt()
    {
    	mPt_Layout.setBackgroundResource(R.drawable.pt_bg2);
    	
    	mPT_Bt.setImageResource(R.drawable.selector_video_pt);
    	setstate(mPT_Bt, PT_STATE ,false );

	    mPt_HBt.setImageResource(R.drawable.selector_video_pt_h);
	    setstate(mPt_HBt, PT_H_STATE ,false );

	    mPt_VBt.setImageResource(R.drawable.selector_video_pt_v);
	    setstate(mPt_VBt, PT_V_STATE ,false );

	    mPt_VBt.setVisibility(View.GONE);
	    mPt_HBt.setVisibility(View.GONE);

    }
    
    
    public void setOnPtzClickListener(PtzClickListener listener) {
        mListener = listener;
    }

    /**
     * The handlers above send 68, 19 or 0.
     */
    public interface PtzClickListener {
        void onPtzClick(int keyCode);
    }

}
