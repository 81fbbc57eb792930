/*
 * Binds rows of a device cursor to list items in one of two layouts chosen by isSearch: a compact
 * search row, or a full device row with a 16:9 preview image, owner or share status text and a
 * message counter. The constructor fixes the image size once. newView inflates a layout and caches
 * its child views in a ViewHolder tag, and bindView reads the current row and fills them, decoding
 * default bitmaps into fields on first use. A touch on the preview becomes a channel index through
 * getChannel and goes to onTouchListener, while message-box clicks go to mListener, which is also
 * handed to the share item's button. The static getDeviceInfo and getDevice build a DeviceInfo
 * from the cursor's current row.
 */
package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.view.LoadingBtnViewEx;
import com.evdavel.zsight.ui.view.MessageBox;
import com.evdavel.zsight.utils.LocaImageLoader;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceInfoAdapter extends CursorAdapter {
    /**
     * Holds the child views found once in newView so bindView can reuse them without lookups; a
     * field stays null when the inflated layout lacks that id, which is why bindView null-checks
     * several of them.
     */
    private static class ViewHolder {
        public TextView id;

        public TextView name;

        public ImageView picture;

        public MessageBox mMsg_box;

        public LinearLayout mDevItem;

        public LinearLayout mShareItem;

        public LoadingBtnViewEx mRefuseAndAcceptBt;

        public TextView mShareInfo;

        public TextView mOwnerInfo;
    }

    /**
     * Receives a device id and an action code; the message box reports action 0.
     */
    public interface onClickImageListener {
        public void onClickListener(String deviceId, int action);
    }
    
    /**
     * Receives the channel index that getChannel computes for a touch on a preview image.
     */
    public interface onTatchPicListener {
        public void onTatchListener(int screen);
    }

    /**
     * Fixed at construction: it picks the layout in newView, the name fallback in bindView and
     * whether the owner column is read.
     */
    private final boolean isSearch;

    /**
     * Preview image size in pixels, computed once in the constructor and applied to every inflated
     * image and every decoded default bitmap.
     */
    private int mWidth = 0;

    private int mHeight = 0;
    
    /**
     * Default bitmaps decoded at mWidth by mHeight on first need, then shared by all rows.
     */
    private Bitmap dvrDefault;
    
    private Bitmap nvrDefault;
    
    private Bitmap ipcDefault;
    
    public onClickImageListener mListener;

    public onTatchPicListener onTouchListener;
    
    private LocaImageLoader imageLoader = new LocaImageLoader();

    /**
     * Maps a device id to an Integer count of new messages; when the map is null the message box
     * is left untouched.
     */
    private Map MnewMeesage;

    private Context mContext;

    public DeviceInfoAdapter(Context context, Cursor cursor, boolean isSearch,
            Map meesage) {
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        this.isSearch = isSearch;
        // Full list: fit a 16:9 image into the screen width minus the item margin on both sides,
        // limited by the screen height, then clamp. Example: width 1080, height 1920 and margin 20
        // give mWidth 1040 and temp 585, so mHeight becomes 585; the caps are 972 and 546, so the
        // final size is 972 by 546.
        if (!isSearch) {
            DisplayMetrics dm = context.getResources()
                    .getDisplayMetrics();
            mWidth = dm.widthPixels
                    - context.getResources().getDimensionPixelSize(R.dimen.search_device_list_item_margin)
                    * 2;
            mHeight = dm.heightPixels;
            // 0.5625 is 9/16; adding 0.5 before the int cast rounds to the nearest value instead
            // of truncating.
            int temp = (int) ((float)(mWidth * 0.5625) + 0.5);
            // If the 16:9 height would exceed the screen height, the full height is kept and the
            // width is derived from it instead.
            if(temp > mHeight)
            {
                mWidth = (int) (mHeight*16/9f + 0.5);
            }else {
                mHeight = temp;
            }
            
            // Caps keep the image within 90% of the screen width; each dimension is clamped on its
            // own, so the result may no longer be exactly 16:9.
            int nMaxW = dm.widthPixels*9/10;
            int nMaxH = nMaxW*9/16;

            mWidth = (mWidth <= nMaxW) ? mWidth:nMaxW;
            mHeight = (mHeight <= nMaxH) ? mHeight:nMaxH;
            
        }  else {
            // Search rows use fixed image dimensions from resources.
            mWidth = context.getResources().getDimensionPixelSize(R.dimen.search_device_list_item_image_width);
            mHeight = context.getResources().getDimensionPixelSize(R.dimen.search_device_list_item_image_height);
        }
        
        this.MnewMeesage = meesage;
        this.mContext = context;
    }

    public void SetonClickImageListener(onClickImageListener aListener) {
        this.mListener = aListener;
    }
    
    public void setOnTouchPicListener(onTatchPicListener onTouchPicListener) {
        this.onTouchListener = onTouchPicListener;
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        if (isSearch) {
            view = LinearLayout.inflate(context, R.layout.search_device_list_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setVisibility(View.GONE);
        } else {
            view = LinearLayout.inflate(context, R.layout.device_list_item, null);
        }
        ViewHolder holder = new ViewHolder();
        holder.id = (TextView) view.findViewById(R.id.device_name);
        holder.name = (TextView) view.findViewById(R.id.ch_name);
        holder.picture = (ImageView) view.findViewById(R.id.pic);
        // The cast requires the pic view's parent to be a LinearLayout in both layouts.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.picture.getLayoutParams();
        params.width = mWidth;
        params.height = mHeight;
        holder.picture.setLayoutParams(params);
        holder.mMsg_box = (MessageBox) view.findViewById(R.id.msg_box);
        holder.mDevItem = (LinearLayout) view.findViewById(R.id.dev_item);

        holder.mShareItem = (LinearLayout) view.findViewById(R.id.share_item);
        holder.mRefuseAndAcceptBt = (LoadingBtnViewEx) view.findViewById(R.id.opbt);
        // Null-checked because the inflated layout may not contain this button; it starts out in
        // the finished-loading state.
        if (holder.mRefuseAndAcceptBt != null) {
            holder.mRefuseAndAcceptBt.LoadingFinish();
        }
        holder.mShareInfo = (TextView) view.findViewById(R.id.shareinfo);
        holder.mOwnerInfo = (TextView) view.findViewById(R.id.ownerInfo);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String id = cursor.getString(cursor.getColumnIndex("deviceID"));
        if (holder.id != null) {
            holder.id.setText(id);
        }
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        String nDeviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
        // A null or empty alias falls back to the device id in search rows and to blank text in
        // device rows.
        boolean isCustom = !TextUtils.isEmpty(alias);
        // Stays -1 in search mode, so search rows never take the share branch and match none of
        // the owner values below.
        int nIsowner = -1;
        if (isSearch) {
            holder.name.setText(isCustom ? alias : id);
        } else {
            holder.name.setText(isCustom ? alias : "");
            nIsowner = cursor.getInt(cursor.getColumnIndex("isowner"));
        }
        
        // Owner value 2 hides the device item and shows the share item, whose text and button are
        // filled from this row.
        if (nIsowner == 2) {
            if(holder.mDevItem != null) {
                holder.mDevItem.setVisibility(View.GONE);
            }

            if(holder.mShareItem != null) {
                holder.mShareItem.setVisibility(View.VISIBLE);
            }
            String nShareInfo = mContext.getString(R.string.share_info);
            String mShareId = cursor.getString(cursor.getColumnIndex("Expand"));
            // The Expand column value is tagged onto the button under dev_list_tag, and the button
            // is given mListener.
            holder.mRefuseAndAcceptBt.setTag(R.id.dev_list_tag, mShareId);
            holder.mRefuseAndAcceptBt.setListener(mListener);
            holder.mRefuseAndAcceptBt.LoadingFinish();
            // The share_info string holds the markers ;;; and +++, which are replaced with the
            // bold alias and sender email; Html.fromHtml then renders the bold tags. A null value
            // is inserted as the text null.
            nShareInfo = nShareInfo.replace(";;;", "<b>"+alias+"</b>");
            String nFromEmail = cursor.getString(cursor.getColumnIndex("from_email"));
            nShareInfo = nShareInfo.replace("+++", "<b>"+nFromEmail+"</b>");
            holder.mShareInfo.setText(Html.fromHtml(nShareInfo));
            
        } else {
            if(holder.mShareItem != null) {
                holder.mShareItem.setVisibility(View.GONE);
            }
            if(holder.mDevItem != null) {
                holder.mDevItem.setVisibility(View.VISIBLE);
            }
            
            String nFromEmail = cursor.getString(cursor.getColumnIndex("from_email"));
            // The isTestCount check takes precedence over the owner value; values 0, 1, 3 and 4
            // each pick a status text, and any other value leaves whatever text a recycled view
            // already had.
            if (ZsightApp.isTestCount()) {
                if(holder.mOwnerInfo != null) {
                    holder.mOwnerInfo.setText(R.string.dev_public);
                }
            } else if(nIsowner == 0) {
                String str = mContext.getString(R.string.form);
                holder.mOwnerInfo.setText(str+nFromEmail);
            } else if(nIsowner == 3) {
                holder.mOwnerInfo.setText(R.string.dev_Refused);
            } else if(nIsowner == 4) {
                holder.mOwnerInfo.setText(R.string.dev_lock);
            } else if(nIsowner == 1) {
                // For owner value 1, an empty to_email selects dev_private, otherwise dev_shared.
                String nToEmail = cursor.getString(cursor.getColumnIndex("to_email"));
                if(holder.mOwnerInfo != null) {
                    if (TextUtils.isEmpty(nToEmail)) {
                        holder.mOwnerInfo.setText(R.string.dev_private);
                    }else {
                        holder.mOwnerInfo.setText(R.string.dev_shared);
                    }
                }
            }
            
            int isOnline = cursor.getInt(cursor.getColumnIndex("isOnline"));
            LogUtils.v(true, "zsight-online-log", "deviceName =" +nDeviceName + " online = " +isOnline );
            // Offline rows (isOnline 0) decode the offline drawable on every bind and skip the
            // snapshot and the type defaults.
            if (isOnline == 0) {
                Bitmap ipcOffline = Utils.decodeResource(context,
                        R.drawable.list_offline, mWidth, mHeight, true);
                holder.picture.setImageBitmap(ipcOffline);
            } else {
                String path = cursor.getString(cursor.getColumnIndex("pic_path"));
                int type = cursor.getInt(cursor
                        .getColumnIndex("DeviceType"));
                // DeviceType 4 and above use the DVR or NVR default depending on channel count;
                // lower types use the IPC default.
                if (type >= 4) {
                    // Both the DVR and NVR bitmaps are decoded together, guarded only by
                    // nvrDefault.
                    if (nvrDefault == null) {
                        dvrDefault = Utils.decodeResource(context,
                                R.drawable.dvr_default, mWidth, mHeight, true);
                        nvrDefault = Utils.decodeResource(context,
                                R.drawable.nvr_default, mWidth, mHeight, true);
                    }

                    int nVideoNum = cursor.getInt(cursor.getColumnIndex("VideoNum"));
                    // More than four channels: show the DVR default, and if the stored snapshot
                    // exists but none of the per-channel icons do, delete the snapshot so it is
                    // not loaded below. Errors during this cleanup are ignored.
                    if (nVideoNum > 4) {
                        holder.picture.setImageBitmap(dvrDefault);
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            try {
                                if (!findChildPic(id, nVideoNum)) {
                                    deleteFile(path);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        holder.picture.setImageBitmap(nvrDefault);
                    }
                } else {
                    
                    if(ipcDefault == null) {
                        ipcDefault = Utils.decodeResource(context,
                                R.drawable.list, mWidth, mHeight, true);
                    }
                    holder.picture.setImageBitmap(ipcDefault);
                }

                // The exists check runs again after the possible deletion above; a remaining
                // snapshot is passed to imageLoader over the default already set.
                if (!TextUtils.isEmpty(path)
                        && new File(path).exists()) {
                    try {
                        imageLoader.loadImage(path, holder.picture, mWidth, mHeight);
                    } catch (Exception e) {
                    }
                }
            }
            // The row's DeviceInfo is stored on the picture, so the touch handler reads the row
            // this recycled view was last bound to.
            holder.picture.setTag(R.id.pic, getDeviceInfo(cursor));
            holder.picture.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    int width = v.getWidth();
                    int height = v.getHeight();
                    DeviceInfo deviceInfo = (DeviceInfo) v.getTag(R.id.pic);
                    // VideoNum selects the grid; 1 and any count getChannel does not handle give
                    // channel 0.
                    int channel = getChannel(deviceInfo.VideoNum, width, height, x, y);
                    onTouchListener.onTatchListener(channel);
                    // Returning false leaves the event unconsumed, so other handlers on the view
                    // still receive it.
                    return false;
                }
            });
            
            if (MnewMeesage != null) {
                try {
                    // A missing id shows count 0; a value that is not an Integer throws on the
                    // cast and is caught below.
                    Integer num = (Integer) MnewMeesage.get(id);
                    if (num == null)
                        num = 0;
                    if (holder.mMsg_box != null) {
                        holder.mMsg_box.setMsgCount(num);
                        // The id is kept as the box's tag, so the click handler reports the device
                        // the box was last bound to.
                        holder.mMsg_box.setTag(id);
                        holder.mMsg_box.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String nDevicesId = (String) v.getTag();
                                if (mListener != null) {
                                    mListener.onClickListener(nDevicesId, 0);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves the adapter's cursor to position and builds a DeviceInfo from that row, leaving the
     * cursor there; returns null for a missing or closed cursor or a position that cannot be
     * reached.
     */
    public DeviceInfo getDeviceInfo(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        if (cursor.moveToPosition(position)) {
            return DeviceInfoAdapter.getDeviceInfo(cursor);
        }

        return null;
    }

    /**
     * Builds a DeviceInfo from whatever row the cursor is on, so the caller must position it
     * first. Integer flags become booleans by comparison with 1.
     */
    public static DeviceInfo getDeviceInfo(Cursor cursor) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceID = cursor.getString(cursor
                .getColumnIndex("deviceID"));
        deviceInfo.DeviceName = cursor.getString(cursor
                .getColumnIndex("DeviceName"));
        deviceInfo.DeviceType = cursor.getInt(cursor
                .getColumnIndex("DeviceType"));
        deviceInfo.VideoNum = cursor.getInt(cursor
                .getColumnIndex("VideoNum"));
        deviceInfo.SupportAudioTalk = cursor
                .getInt(cursor.getColumnIndex("SupportAudioTalk")) == 1;
        deviceInfo.SupportWifi = cursor
                .getInt(cursor.getColumnIndex("SupportWifi")) == 1;

        deviceInfo.ipaddr = cursor.getString(cursor
                .getColumnIndex("ipaddr"));
        deviceInfo.videoPort = cursor.getInt(cursor
                .getColumnIndex("videoPort"));
        deviceInfo.picPath = cursor.getString(cursor
                .getColumnIndex("pic_path"));
        deviceInfo.user = cursor.getString(cursor
                .getColumnIndex("user"));
        deviceInfo.password = cursor.getString(cursor
                .getColumnIndex("password"));
        deviceInfo.isOnline = cursor.getInt(cursor
                .getColumnIndex("isOnline")) == 1;
        // isAdd is true only when the stored isAdd value equals the current user id from
        // ZsightApp.
        deviceInfo.isAdd = cursor.getInt(cursor
                .getColumnIndex("isAdd")) == ZsightApp
                .getUserid();

        String alias = cursor.getString(cursor
                .getColumnIndex("alias"));
        // Unlike the device rows in bindView, an empty alias here falls back to the device id.
        if (TextUtils.isEmpty(alias)) {
            alias = deviceInfo.deviceID;
        }
        deviceInfo.alias = alias;

        deviceInfo.upnpTimeout = cursor.getLong(cursor
                .getColumnIndex("upnptimeout"));
        deviceInfo.mCache = cursor.getInt(cursor
                .getColumnIndex("mrecver"));
        deviceInfo.mIsOwner = cursor.getInt(cursor.getColumnIndex("isowner"));
        deviceInfo.mOwnerId = cursor.getString(cursor.getColumnIndex("owner_id"));

        deviceInfo.mFromMail = cursor.getString(cursor.getColumnIndex("from_email")); // FromMail
        // The Expand1, Expand2 and Expand3 columns fill the extended capacity, time zone and
        // aes_key fields.
        deviceInfo.DeviceExtendCapacity= cursor.getInt(cursor
                .getColumnIndex("Expand1"));

        deviceInfo.time_zone= cursor.getString(cursor
                .getColumnIndex("Expand2"));
        deviceInfo.aes_key =  cursor.getString(cursor
                .getColumnIndex("Expand3"));
        // ParseCache runs after mCache and the Expand fields are filled; parsePTZ runs last, after
        // HardWareVersion.
        deviceInfo.ParseCache();
         
        deviceInfo.HardWareVersion = cursor.getString(cursor
                .getColumnIndex("HardWareVersion"));
        deviceInfo.parsePTZ();
        return deviceInfo;
    }

    /**
     * Adds resver and, only when the cursor has that column, mac; getColumnIndex returns -1 for a
     * missing column, which leaves mac unset.
     */
    public static DeviceInfo getDevice(Cursor cursor) {
        DeviceInfo deviceInfo = DeviceInfoAdapter.getDeviceInfo(cursor);

        deviceInfo.resver = cursor.getInt(cursor
                .getColumnIndex("resver"));
        if (cursor.getColumnIndex("mac") >= 0) {
            deviceInfo.mac = cursor.getString(cursor
                    .getColumnIndex("mac"));
        }

        return deviceInfo;
    }

    /**
     * Checks per-channel icons named DIR_ICON + id + "-" + index + ".png" for indexes 0 to
     * videoNum - 1 and returns true at the first existing file; a videoNum of zero or less returns
     * false. Example: id abc with videoNum 8 checks abc-0.png through abc-7.png.
     */
    public boolean findChildPic(String id, int videoNum) {
        boolean find = false;
        for (int i = 0; i < videoNum; i++) {
            File file = new File(Utils.DIR_ICON + id + "-" + i + ".png");
            if (file.exists()) {
                find = true;
                break;
            }
        }

        return find;
    }
    
    /**
     * Returns true only when a non-empty path names an existing file that delete removed.
     */
    private boolean deleteFile(String path) {

        boolean deleteRe = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null && file.exists()) {
                deleteRe = file.delete();
            }
        }
        return deleteRe;
    }
    
    /**
     * Maps a touch at x, y inside a width by height view to a cell index in a grid chosen by
     * channel: 2x2 for 4, 3x3 for 8 and 4x4 for 16, numbered row by row from the top left. Channel
     * 1, any other count and points outside every cell return 0.
     */
    public int getChannel(int channel, int width, int height, int x, int y) {

        int returnIndex = 0;
        switch (channel) {
            case 1:
                break;
            case 4:
                // Example: a 400 by 300 view touched at 250, 100 lies in rect2, so the result is
                // 1. Rect.contains excludes the right and bottom edges.
                Rect rect1 = new Rect(0, 0, width / 2, height / 2);
                Rect rect2 = new Rect(width / 2, 0, width, height / 2);
                Rect rect3 = new Rect(0, height / 2, width / 2, height);
                Rect rect4 = new Rect(width / 2, height / 2, width, height);
                List<Rect> rectList = new ArrayList<Rect>();
                rectList.add(rect1);
                rectList.add(rect2);
                rectList.add(rect3);
                rectList.add(rect4);
                for (int i = 0; i < rectList.size(); i++) {
                    if (rectList.get(i).contains(x, y)) {
                        returnIndex = i;
                        break;
                    }
                }
                break;
            case 8:

                List<Rect> rectList8 = new ArrayList<Rect>();
                // Integer division can leave up to two pixels at the right and bottom outside
                // every cell; touches there return 0.
                int unitW = width / 3;
                int unitH = height / 3;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        Rect rect = new Rect(j * unitW, i * unitH, (j + 1)
                                * unitW, (i + 1) * unitH);
                        rectList8.add(rect);
                    }
                }
                // Only the first eight of the nine cells are tested, so a touch in the
                // bottom-right cell returns 0.
                for (int i = 0; i < 8; i++) {
                    if (rectList8.get(i).contains(x, y)) {
                        returnIndex = i;
                        break;
                    }
                }
                break;
            case 16:
                List<Rect> rectList16 = new ArrayList<Rect>();
                // Example: 400 by 300 gives 100 by 75 cells; a touch at 250, 160 falls in row 2,
                // column 2, which is index 10.
                int unitW16 = width / 4;
                int unitH16 = height / 4;
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        Rect rect = new Rect(j * unitW16, i * unitH16, (j + 1)
                                * unitW16, (i + 1) * unitH16);
                        rectList16.add(rect);
                    }
                }
                for (int i = 0; i < rectList16.size(); i++) {
                    if (rectList16.get(i).contains(x, y)) {
                        returnIndex = i;
                        break;
                    }
                }
                break;
        }
        return returnIndex;
    }
}
