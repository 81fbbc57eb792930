/*
 * Builds and shows the app's custom dialogs by inflating layouts into AlertDialog.Builder views
 * and wiring their buttons. The show overloads that take resource ids resolve the strings and
 * delegate to the String versions, which create, wire and show the dialog at once, while
 * showDialog only creates it. Button clicks go through OnClickObserver or OnTimeClickObserver,
 * which ask the caller's listener first and dismiss the dialog only when the listener returns
 * false or is absent. Progress dialogs are shown and dismissed through a separate pair of helpers.
 */
package com.evdavel.zsight.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evdavel.zsight.activity.R;

public class DialogUtils
{
    /**
     * Creates a dialog with a title and cancel / positive buttons.
     * 
     * @param context
     * @param onClickListener
     * @param titleId
     * @param cancelId
     * @param positiveId
     * @return
     */
    public static Dialog showDialog(Context context,
            View.OnClickListener onClickListener, int titleId, int cancelId,
            int positiveId)
    {
        // Unlike the show overloads, this returns the dialog without showing it and hands the raw
        // listener to both buttons, so the caller must call show, tell the buttons apart by view
        // id and dismiss the dialog itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_dialog, null);
        TextView tvTitle = (TextView) view
                .findViewById(R.id.tv_dialog_title);
        tvTitle.setText(titleId);
        TextView tvCancel = (TextView) view
                .findViewById(R.id.tv_dialog_cancel);
        tvCancel.setText(cancelId);
        TextView tvOK = (TextView) view
                .findViewById(R.id.tv_dialog_positive);
        tvOK.setText(positiveId);
        View btnCancel = view.findViewById(R.id.dialog_cancel);
        btnCancel.setOnClickListener(onClickListener);
        View btnOK = view.findViewById(R.id.dialog_positive);
        btnOK.setOnClickListener(onClickListener);
        builder.setView(view);
        return builder.create();
    }
    
    public static Dialog show(Context context, int content, int positive,
    		int cancel, OnDlgClickListener l)
    {
    	// A null context yields null before any resource lookup, in this and in each show
    	// overload.
    	if (context == null)
    		return null;
    	
		Resources res = context.getResources();
    	// Resource ids are turned into strings here so that the two-button String overload does
    	// all the view work.
    	return show(context, res.getString(content),
    			res.getString(positive), res.getString(cancel), l);
    }
    
    public static Dialog show(Context context, String content, String positive,
    		String cancel, OnDlgClickListener l)
    {
    	if (context == null)
    		return null;
    	
    	Dialog dlg;
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		View view = LayoutInflater.from(context).inflate(
    				R.layout.layout_dialog_2, null);
    		TextView tvMsg = (TextView) view.findViewById(R.id.tv_content);
    		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
    		TextView tvPositive = (TextView) view.findViewById(R.id.tv_positive);
    		tvMsg.setText(content);
    		tvCancel.setText(cancel);
    		tvPositive.setText(positive);
    		
    		builder.setView(view);
    		// The dialog is created before the observer because the observer needs it in order to
    		// dismiss on click.
    		dlg = builder.create();
    		
    		OnClickObserver observer = new OnClickObserver(dlg, l);
    		// One observer serves both buttons; it tells cancel from positive by comparing the
    		// clicked view's id with btn_cancel.
    		view.findViewById(R.id.btn_cancel).setOnClickListener(observer);
    		view.findViewById(R.id.btn_positive).setOnClickListener(observer);
    		
    		dlg.show();
    	}
    	return dlg;
    }
    
    public static Dialog show(Context context, int content,int ok, OnDlgClickListener l)
    {
    	if ( context == null )
    		return null;
    	
    	Resources res = context.getResources();
    	return show(context, res.getString(content), res.getString(ok), l);
    }
    
    /**
     * Mixed overload: content is already a string and only the button label is a resource id.
     */
    public static Dialog show(Context context, String content,int ok, OnDlgClickListener l)
    {
    	if ( context == null )
    		return null;
    	
    	Resources res = context.getResources();
    	return show(context, content, res.getString(ok), l);
    }
    
    /**
     * Single-button variant; with only btn_positive wired, the listener's cancel flag is always
     * false here.
     */
    public static Dialog show(Context context,String content,String ok,OnDlgClickListener l)
    {
    	if ( context == null )
    		return null;
    	
    	Dialog dlg;
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		View view = LayoutInflater.from(context).inflate(
    				R.layout.layout_dialog_1, null);
    		TextView tvMsg = (TextView) view.findViewById(R.id.tv_content);
    		TextView tvOK = (TextView) view.findViewById(R.id.tv_positive);
    		tvMsg.setText(content);
    		tvOK.setText(ok);
    		
    		builder.setView(view);
    		dlg = builder.create();
    		
    		OnClickObserver observer = new OnClickObserver(dlg, l);
    		view.findViewById(R.id.btn_positive).setOnClickListener(observer);
    		
    		dlg.show();
    	}
    	return dlg;
    }
    
    /**
     * Unlike the show overloads, this has no null check on context; a null currTime leaves the
     * picker at its own initial time.
     */
    public static Dialog showTimeDlg(Context context, SimpleTime currTime, boolean is24Hour, OnTimeDlgClickListener l)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_dialog_time, null);
		
		TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(is24Hour);
		if (currTime != null) {
			timePicker.setCurrentHour(currTime.hour());
			timePicker.setCurrentMinute(currTime.minute());
		}
		
        TextView tvCancel = (TextView) view
                .findViewById(R.id.tv_dialog_cancel);
        tvCancel.setText(R.string.dialog_negative);
        TextView tvOK = (TextView) view
                .findViewById(R.id.tv_dialog_positive);
        tvOK.setText(R.string.dialog_positive);
        builder.setView(view);
        Dialog dlg = builder.create();

		// The time observer reads the picker back through the dialog at click time, so the
		// listener gets the time the user chose, not currTime.
		OnTimeClickObserver observer = new OnTimeClickObserver(dlg, l);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(observer);
        view.findViewById(R.id.dialog_positive).setOnClickListener(observer);

		dlg.show();
        return dlg;
    }

    /**
     * Observer interface on dialog button
     *
     */
    static class OnClickObserver implements View.OnClickListener
    {
    	Dialog mParentDlg;
    	OnDlgClickListener mListener;
    	
    	public OnClickObserver(Dialog dlg, OnDlgClickListener l)
    	{
    		mParentDlg = dlg;
    		mListener = l;
    	}
    	
		@Override
		public void onClick(View v)
		{
			// A listener returning true keeps the dialog open; false or no listener dismisses it
			// once, after which mParentDlg is null and later clicks only reach the listener.
			boolean hasHandle = false;
	    	if (mListener != null)
	    	{
	    		hasHandle = mListener.onClick(v.getId() == R.id.btn_cancel, v);
	    	}
	    	
	    	if (!hasHandle && mParentDlg != null)
	    	{
	    		mParentDlg.dismiss();
	    		mParentDlg = null;
	    	}
		}
    }

    static class OnTimeClickObserver implements View.OnClickListener
    {
    	Dialog mParentDlg;
		OnTimeDlgClickListener mListener;
    	
    	public OnTimeClickObserver(Dialog dlg, OnTimeDlgClickListener l)
    	{
    		mParentDlg = dlg;
    		mListener = l;
    	}
    	
		@Override
		public void onClick(View v)
		{
			boolean hasHandle = false;
	    	// Both the listener and the dialog must be present; once the dialog has been dismissed
	    	// here, mParentDlg is null and further clicks do nothing.
	    	if (mListener != null && mParentDlg != null)
	    	{
				SimpleTime selTime = new SimpleTime();
	            // The picker is found through the dialog rather than stored, since the observer
	            // only holds the dialog.
	            TimePicker timePicker = (TimePicker) mParentDlg.findViewById(R.id.timepicker);
	            selTime.setHour(timePicker.getCurrentHour());
	            selTime.setMinute(timePicker.getCurrentMinute());

	    		hasHandle = mListener.onClick(v.getId() == R.id.dialog_cancel, v, selTime);
	    	}
	    	
	    	if (!hasHandle && mParentDlg != null)
	    	{
	    		mParentDlg.dismiss();
	    		mParentDlg = null;
	    	}
		}
    }

    /**
     * Spinner dialog that the back key cannot cancel, already shown when returned, so the caller
     * must pass it to dismissProgressDialog.
     */
    public static ProgressDialog showProgressDialog(Context context, String msg)
    {
	    ProgressDialog pd = new ProgressDialog(context);
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pd.setMessage(msg);
	    pd.setIndeterminate(false);
	    pd.setCancelable(false);
	    pd.show();
	    return pd;
    }

    public static void dismissProgressDialog(ProgressDialog dlg)
    {
	    // Null is ignored, so callers can pass a dialog that was never created.
	    if(dlg != null)
	    {
	        dlg.dismiss();
	        dlg.cancel();
	    }
    }
    
    public static interface OnDlgClickListener
    {
		/*
		 * Callback for button click
		 * 
		 * @param cancel cancel or positive
		 * @param btn button
		 * 
		 * @return true if handled, false to let the dialog dismiss itself
		 */
    	boolean onClick(boolean cancel, View btn);
    }

	public static interface OnTimeDlgClickListener
	{
		/*
		 * Callback for button click
		 *
		 * @param cancel cancel or positive
		 * @param btn button
		 * @param selTime time selected in the picker
		 *
		 * @return true if handled, false to let the dialog dismiss itself
		 */
		boolean onClick(boolean cancel, View btn, SimpleTime selTime);
	
	}
}
