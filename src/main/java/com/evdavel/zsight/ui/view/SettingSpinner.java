/*
 * A Spinner that fills its adapter from the entries attribute in its XML, using the
 * spinner_picker_item row layout. Once setWindow has been called, it also clears focus from the
 * window's focused view before handling each touch.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.LogUtils;

public class SettingSpinner extends Spinner
{
    private Window mWindow;

    public SettingSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        int count = attrs.getAttributeCount();
        // Only the first attribute named entries is used; without one, no adapter is set here.
        for (int i = 0; i < count; ++i)
        {
            String attrName = attrs.getAttributeName(i);
            LogUtils.e(false, attrName);
            if (!"entries".equals(attrName))
            {
                continue;
            }
            String attrValue = attrs.getAttributeValue(i);
            LogUtils.i(false, attrValue);
            // 值形如 "@123456"，去掉前缀得到资源ID
            attrValue = attrValue.substring(1);
            // A value that is not an @ followed by digits makes parseInt throw
            // NumberFormatException out of the constructor.
            int attrId = Integer.parseInt(attrValue);
            String[] entries = context.getResources().getStringArray(attrId);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.spinner_picker_item, entries);
            setAdapter(adapter);
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mWindow != null)
        {
            // For example, an input field that has focus loses it before the spinner handles the
            // touch.
            View v = mWindow.getCurrentFocus();
            if (v != null)
            {
                v.clearFocus();
            }
        }

        return super.onTouchEvent(event);
    }

    public void setWindow(Window window)
    {
        mWindow = window;
    }
}
