/*
 * Shows a share list with one row per ShareListBean: the recipient email and a status icon chosen
 * from its is_owner value. Rows are recycled through a ViewHolder stored in the view's tag, so
 * view lookups run once per inflated row. The list is a public field holding the caller's own
 * list, so callers that change it must then notify the adapter.
 */
package com.evdavel.zsight.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.ShareListBean;

import java.util.List;

/****************************************************
 * 功能：分享列表的适配器 
 * 
 ****************************************************/
public class ShareAdapter extends BaseAdapter {

	/**
	 * Must not be null, since getCount and getView index it without a check.
	 */
	public List<ShareListBean> mShareList;
	public Context mContext;

	/****************************************************
	 * 静态类
	 ****************************************************/
	private static class ViewHolder {
		public TextView mEmail;
		public ImageView mImage;
	}

	/****************************************************
	 * 功能：构造函数
	 * 
	 * @param aContext
	 *            是上下文
	 * @param list
	 *            是分享列表
	 ****************************************************/
	public ShareAdapter( Context aContext, List<ShareListBean> list ) {
		mContext = aContext;
		mShareList = list;
	}

	/****************************************************
	 * 功能：返回一共有多少项
	 * 
	 * @return 返回分享列表中的项目数
	 ****************************************************/
	public int getCount() {
		return mShareList.size();
	}

	/****************************************************
	 * 功能：返回item
	 * 
	 * @param position
	 *            是要获得的那项item的索引
	 * @return 返回索引为position 的那项item的值
	 ****************************************************/
	public Object getItem(int position) {
		// Positions out of range give null here, while getView indexes the list directly.
		if ((position >= 0) && (position < mShareList.size())) {
			return mShareList.get(position);
		}
		return null;
	}

	/****************************************************
	 * 功能：返回position 
	 * 
	 * @param position
	 * @return 返回position
	 ****************************************************/
	public long getItemId(int position) {
		return position;
	}

	/****************************************************
	 * 功能：返回列表项视图
	 *****************************************************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A holder is built only when a new row is inflated; recycled rows reuse the one in their
		// tag.
		if (convertView == null) {
			convertView = LinearLayout.inflate(mContext, R.layout.shareitem, null);
			holder = new ViewHolder();
			holder.mEmail = (TextView) convertView.findViewById(R.id.email);
			holder.mImage = (ImageView) convertView.findViewById(R.id.img_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShareListBean nBean = mShareList.get(position);

		if (holder.mEmail != null) {
			holder.mEmail.setText(nBean.to_email);
			//2:pending 3:refused 4:block 其他:active
			if( nBean.is_owner == 2){
				 
				holder.mImage.setImageResource(R.drawable.share_pending);
			}else if(nBean.is_owner ==3){
				
				holder.mImage.setImageResource(R.drawable.share_refuse);
			}else if(nBean.is_owner == 4){
				
				holder.mImage.setImageResource(R.drawable.share_block);
			}else{
				
				// Any is_owner value other than 2, 3 or 4, including 0 and 1, shows the active
				// icon.
				holder.mImage.setImageResource(R.drawable.share_active);
			}
		}

		return convertView;
	}
}
