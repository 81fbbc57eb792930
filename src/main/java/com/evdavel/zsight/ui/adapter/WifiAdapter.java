/*
 * Lists Wi-Fi access points. Each row shows the name decoded from the raw bytes and trimmed, a
 * lock or unlock icon chosen by the encryption flag, a 0 to 4 signal level set on that icon, and a
 * connected label when connectStatus is nonzero. changeData swaps in a new list and refreshes the
 * view.
 */
package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.WIFIAp;

import java.util.List;

public class WifiAdapter extends BaseAdapter{

    private Context mContext;
    private List<WIFIAp> listAps;
    
    public WifiAdapter(Context context, List<WIFIAp> list){
        mContext = context;
        listAps = list;
    }

    /**
     * A different list makes the old one cleared in place, so anyone still holding it sees it
     * empty; passing the same list only refreshes.
     */
    public void changeData(List<WIFIAp> list) {
        if(listAps != null && listAps != list){
            listAps.clear();
            listAps = null;
        }
        listAps = list;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return listAps == null ? 0 : listAps.size();
    }

    @Override
    public Object getItem(int position) {
        return listAps == null ? null : listAps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = RelativeLayout.inflate(mContext, R.layout.wifi_list_item, null);
        }
        WIFIAp wifiInfo = listAps.get(position);
        TextView apName = (TextView) convertView.findViewById(R.id.tv_ap_name);
        TextView connectState = (TextView) convertView.findViewById(R.id.tv_isconnect);
        // The bytes are decoded with the platform default charset; trim drops leading and trailing
        // spaces and control characters, including zero bytes.
        apName.setText(new String(wifiInfo.routeDeviceName).trim());
        ImageView wifi_Signal = (ImageView) convertView.findViewById(R.id.image_wifi_signal);
        if(wifiInfo.encryptionProtocol == 0){
            wifi_Signal.setImageResource(R.drawable.wifi_lev_unlock);
        } else {
            wifi_Signal.setImageResource(R.drawable.wifi_lev_lock);
        }
        // signal level is an unsigned byte; map it to a 0..100 scale
        int signal = wifiInfo.signalLevel;
        if (signal <0){
            signal = signal +256;
        }
        // Byte -56 becomes 200, and 200*100/255 = 78 gives level 4; a byte of 10 gives 3 and level
        // 1; 0 stays level 0; 255 gives 100 and level 4.
        int lev = signal*100/255;
        if (lev == 0) {
            wifi_Signal.setImageLevel(0);
        } else if(lev < 25){
            wifi_Signal.setImageLevel(1);
        } else if(lev < 50){
            wifi_Signal.setImageLevel(2);
        } else if(lev < 75){
            wifi_Signal.setImageLevel(3);
        } else if(lev <= 100){
            wifi_Signal.setImageLevel(4);
        }
        // Any nonzero connect status shows the label; GONE removes its space when the network is
        // not connected.
        if(wifiInfo.connectStatus != 0){
            connectState.setVisibility(View.VISIBLE);
        } else {
            connectState.setVisibility(View.GONE);
        }
        return convertView;
    }

}
