/*
 * Lets the user pick which weekdays repeat, keeping the choice in the static bitmask gRepeatDay.
 * In that mask, bit 0x01 is Sunday and bits 0x02 through 0x40 are Monday through Saturday. On
 * creation it binds the seven day rows and their check-mark images, then draws the check marks
 * from the current mask. Each row tap toggles that day's bit through switchDayFlag, which rewrites
 * the mask and redraws. The back button only finishes the activity, so the mask itself is the
 * result.
 */
package com.evdavel.zsight.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;

public class SelectedRepeateActivity extends BaseActivity implements OnClickListener {
    /**
     * Static, so the mask outlives this activity instance. Its value on entry is what gets drawn,
     * and its value after the screen closes is the selection. The starting value 0 shows no day
     * checked.
     */
    public static int gRepeatDay = 0;

    /**
     * Tappable rows, one per day; each routes its click to onClick below.
     */
    private ViewGroup mMonday;
    private ViewGroup mTuesday;
    private ViewGroup mWednesday;
    private ViewGroup mThursday;
    private ViewGroup mFriday;
    private ViewGroup mSaturday;
    private ViewGroup mSunday;

    /**
     * Check-mark images whose visibility mirrors one bit of gRepeatDay each.
     */
    private ImageView mMondayselected;
    private ImageView mTuesdayselected;
    private ImageView mWednesdayselected;
    private ImageView mThursdayselected;
    private ImageView mFridayselected;
    private ImageView mSaturdayselected;
    private ImageView mSundayselected;

    @Override
    public void doOnReceive(Context context, Intent intent) {

    }

    @Override
    public void doOnChange(boolean selfChange) {
    }

    @Override
    public void doHandlerMessage(Message msg) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_repate_day);
        super.onCreate(savedInstanceState);

        initTitleBar();

        initView();
    }

    private void initTitleBar() {
        TextView title = (TextView) this.findViewById(R.id.title_content);
        title.setText(R.string.select_days);
        title.setVisibility(View.VISIBLE);

        // 显示左侧按钮
        Button back = (Button) this.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedRepeateActivity.this.finish();
            }
        });
    }

    private void initView() {
        mMonday = (ViewGroup) findViewById(R.id.monday);
        mTuesday = (ViewGroup) findViewById(R.id.tuesday);
        mWednesday = (ViewGroup) findViewById(R.id.wednesday);
        mThursday = (ViewGroup) findViewById(R.id.thursday);
        mFriday = (ViewGroup) findViewById(R.id.friday);
        mSaturday = (ViewGroup) findViewById(R.id.saturday);
        mSunday = (ViewGroup) findViewById(R.id.sunday);

        mMondayselected = (ImageView) findViewById(R.id.mondayselected);
        mTuesdayselected = (ImageView) findViewById(R.id.tuesdayselected);
        mWednesdayselected = (ImageView) findViewById(R.id.wednesdayselected);
        mThursdayselected = (ImageView) findViewById(R.id.thursdayselected);
        mFridayselected = (ImageView) findViewById(R.id.fridayselected);
        mSaturdayselected = (ImageView) findViewById(R.id.saturdayselected);
        mSundayselected = (ImageView) findViewById(R.id.sundayselected);

        mMonday.setOnClickListener(this);
        mTuesday.setOnClickListener(this);
        mWednesday.setOnClickListener(this);
        mThursday.setOnClickListener(this);
        mFriday.setOnClickListener(this);
        mSaturday.setOnClickListener(this);
        mSunday.setOnClickListener(this);

        // Draws the mask already held in gRepeatDay, so the screen opens showing the earlier
        // choice. The views must be bound first, or the setVisibility calls would hit null.
        setRepeatDay(gRepeatDay);
    }

    /**
     * Maps each of the seven low bits to one check mark; bits above 0x40 are ignored. Example:
     * 0x41 shows Sunday and Saturday and hides the rest. INVISIBLE rather than GONE keeps each
     * image's space, so rows do not shift when toggled.
     */
    private void setRepeatDay(int repeatDay) {
        if ((repeatDay & 0x01) != 0) {
           mSundayselected.setVisibility(View.VISIBLE);
        }else{
           mSundayselected.setVisibility(View.INVISIBLE);
        }
        if ((repeatDay & 0x02) != 0) {
           mMondayselected.setVisibility(View.VISIBLE);
        }else{
            mMondayselected.setVisibility(View.INVISIBLE);
        }

        if ((repeatDay & 0x04) != 0) {
            mTuesdayselected.setVisibility(View.VISIBLE);
        }else{
            mTuesdayselected.setVisibility(View.INVISIBLE);
        }
        if ((repeatDay & 0x08) != 0) {
            mWednesdayselected.setVisibility(View.VISIBLE);
        }else{
            mWednesdayselected.setVisibility(View.INVISIBLE);
        }

        if ((repeatDay & 0x10) != 0) {
            mThursdayselected.setVisibility(View.VISIBLE);
        }else{
            mThursdayselected.setVisibility(View.INVISIBLE);
        }

        if ((repeatDay & 0x20) != 0) {
            mFridayselected.setVisibility(View.VISIBLE);
        }else{
          mFridayselected.setVisibility(View.INVISIBLE);
        }

        if ((repeatDay & 0x40) != 0) {
           mSaturdayselected.setVisibility(View.VISIBLE);
        }else{
          mSaturdayselected.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles one day bit but drops any change that would leave the mask at zero, so once a day is
     * chosen at least one stays chosen. Example: with gRepeatDay 0x02 (Monday), tapping Monday
     * gives 0 and is ignored. Tapping Friday gives 0x02 | 0x20 = 0x22, which is stored and redrawn
     * with Monday and Friday checked.
     */
    private void switchDayFlag(int day) {
        int newRepeatDay = gRepeatDay;
        //低位第一位是周日
        if ((newRepeatDay & day) == 0) {
            newRepeatDay |= day;
        } else {
            newRepeatDay &= ~day;
        }

        if (newRepeatDay != 0) {
            gRepeatDay = newRepeatDay;
            setRepeatDay(gRepeatDay);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to its bit: Sunday is 0x01, while Monday to Saturday climb from 0x02 to
        // 0x40, matching the bits tested in setRepeatDay.
        switch (v.getId()) {

            case R.id.monday:
                switchDayFlag(0x02);
                break;

            case R.id.tuesday:
                switchDayFlag(0x04);
                break;

            case R.id.wednesday:
                switchDayFlag(0x08);
                break;

            case R.id.thursday:
                switchDayFlag(0x10);

                break;

            case R.id.friday:
                switchDayFlag(0x20);
                break;

            case R.id.saturday:
                switchDayFlag(0x40);
                break;

            case R.id.sunday:
                switchDayFlag(0x01);
                break;
            default:
                break;
        }
    }

}
