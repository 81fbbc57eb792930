/*
 * Fills a list with alarm messages. Each row is either a date header (itemType 0) or a pair of
 * alarm thumbnails (itemType 1), where the right slot is shown only when count is 2. Thumbnails
 * load through one ImageLoader, or show a fixed drawable when no usable URL exists. Each image
 * view is tagged with its position plus "L" or "R". The shared click listener reads that tag back
 * from the tapped container's first child and reports the position and slot to the registered
 * OnImageClickListener.
 */
package com.evdavel.zsight.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.AlarmMessage;
import com.evdavel.zsight.utils.ImageLoader;

import java.util.List;

public class MessageAdapter extends BaseAdapter{

	private OnImageClickListener mImageListener;
	private Context mContext;

	/**
	 * The caller's list is kept as given, so changes to it show up on the next getView once the
	 * list is refreshed.
	 */
	private List<AlarmMessage> listMessage;
	private ImageLoader imageLoader = null;
	
	public MessageAdapter(Context context, List<AlarmMessage> list) {
		mContext = context;
		listMessage = list;
		imageLoader = new ImageLoader();
		imageLoader.setDefaultImageRes(R.drawable.message_default);
		
	}

	@Override
	public int getCount() {
		return listMessage != null ? listMessage.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listMessage != null ? listMessage.get(position) : null;
	}
	
	public void setImageClcikListener(OnImageClickListener aImageListener) {
		mImageListener = aImageListener;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows keep the visibility set for a previous row, so each branch below sets
			// both the header and the content visibility explicitly.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item, null);
		}
		AlarmMessage message = (AlarmMessage) getItem(position);
		TextView tv_Time = (TextView) convertView.findViewById(R.id.tv_date);
		LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.item_content);
		View layoutleft = convertView.findViewById(R.id.layout_left);
		// Rows with any other itemType leave a recycled view exactly as it was last drawn.
		if (message.itemType == 0) {
			itemLayout.setVisibility(View.GONE);
			tv_Time.setVisibility(View.VISIBLE);
			tv_Time.setText(message.itemDate);
		} else if(message.itemType == 1) {
			itemLayout.setVisibility(View.VISIBLE);
			tv_Time.setVisibility(View.GONE);
			ImageView item_Image = (ImageView) convertView.findViewById(R.id.image);
			// The tag is read back in onClick; position 12 is tagged "12L" here and "12R" on the
			// right image.
			item_Image.setTag(R.id.image_tag, position+"L");
			// The click is set on the container, and the listener relies on the image being that
			// container's first child.
			layoutleft.setOnClickListener(listener);
			// URLs of five characters or fewer count as missing; an alarm type of 5 then gets the
			// video-loss placeholder instead of the default image.
			if (message.smallImageUrl != null 
					&& message.smallImageUrl.length > 0 
					&& message.smallImageUrl[0].length() > 5) {
				
				imageLoader.loadImage(message.smallImageUrl[0], item_Image, "S");
			} else {
				if(message.alarmType == 5) {
					item_Image.setImageResource(R.drawable.video_lose_small);
				} else {
					item_Image.setImageResource(R.drawable.message_default);
				}
			}

			TextView tv_time = (TextView) convertView.findViewById(R.id.time);
			ImageView alarmIcon = (ImageView) convertView.findViewById(R.id.alarm_icon);
            ImageView alarm_icon_delete = (ImageView) convertView.findViewById(R.id.alarm_icon_delete);
            if(message.delete_flag){
                alarm_icon_delete.setVisibility(View.VISIBLE);
            }else{
                alarm_icon_delete.setVisibility(View.INVISIBLE);
            }
			setAlarmImage(alarmIcon, message.alarmType);
			tv_time.setText(message.alarmTime);
			View layout = convertView.findViewById(R.id.layout_right);
			// With any count other than 2 the right slot is INVISIBLE rather than GONE, so it
			// keeps its space and the left slot does not move.
			if (message.count == 2) {
				layout.setVisibility(View.VISIBLE);
				ImageView item_Image_1 = (ImageView) convertView.findViewById(R.id.image_1);
				item_Image_1.setTag(R.id.image_tag, position+"R");
				layout.setOnClickListener(listener);
				if (message.smallImageUrl_1 != null
						&& message.smallImageUrl_1.length > 0
						&& message.smallImageUrl_1[0].length() > 5) {
					imageLoader.loadImage(message.smallImageUrl_1[0], item_Image_1, "S");
				} else {
					if(message.alarmType_1 == 5) {
						item_Image_1.setImageResource(R.drawable.video_lose_small);
					} else {
						item_Image_1.setImageResource(R.drawable.message_default);
					}
				}
				TextView tv_time_1 = (TextView) convertView.findViewById(R.id.time_1);
				ImageView alarmIcon_1 = (ImageView) convertView.findViewById(R.id.alarm_icon_1);
                ImageView alarm_icon_delete1 = (ImageView) convertView.findViewById(R.id.alarm_icon_delete1);
                if(message.delete_flag1){
                    alarm_icon_delete1.setVisibility(View.VISIBLE);
                }else{
                    alarm_icon_delete1.setVisibility(View.INVISIBLE);
                }
				setAlarmImage(alarmIcon_1, message.alarmType_1);
				tv_time_1.setText(message.alarmTime_1);
			} else {
				layout.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	/**
	 * Alarm types 0 and 5 each get their own icon background; every other type shares the general
	 * one.
	 */
	private void setAlarmImage(ImageView imageview, int type) {
		switch(type) {
		case 0:
			imageview.setBackgroundResource(R.drawable.alerts_2);
			break;
		case 5:
			imageview.setBackgroundResource(R.drawable.alerts_3);
			break;
		default:
			imageview.setBackgroundResource(R.drawable.alerts_1);
			break;
		}
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// The cast requires both clickable containers to be RelativeLayouts.
			RelativeLayout rl_item = (RelativeLayout) v;
			View tempView = rl_item.getChildAt(0);
			String str = (String)tempView.getTag(R.id.image_tag);
			// tag is "<position>L" for the left image, "<position>R" for the right one
			int which = 0;
			if(str.charAt(str.length()-1) == 'R'){
				which = 1;
			}
			// For "12R" this gives which 1 and id 12; the id is the row position, not a message
			// id.
			int id = Integer.parseInt(str.substring(0, str.length()-1));
			if (null != mImageListener) {
				mImageListener.onClick(v, id, which);
			}
		}
	};
	
	/**
	 * pos is the row position; which is 0 for the left image and 1 for the right.
	 */
	public interface OnImageClickListener{
		void onClick(View view, int pos, int which);
	}
}
