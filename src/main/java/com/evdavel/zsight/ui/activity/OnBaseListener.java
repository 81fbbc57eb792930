/*
 * Callbacks to show a detail fragment with its arguments, or a toast from text or a resource id.
 */
package com.evdavel.zsight.ui.activity;

import android.os.Bundle;

public interface OnBaseListener {
	/**展示Fragment*/
	void showDetailFragment(int resShowId, Bundle thisDetailArgs);
	/**展示吐司*/
	void showToast(String msg);
	/**展示吐司*/
	void showToast(int msgId);
}
