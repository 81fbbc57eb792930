package com.evdavel.zsight.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.activity.NotificationActivity;

import java.util.List;

/**
 * shows and cancels the app's notification; when it is clicked, it will jump to the NotificationActivity;
 *
 */
public class NotificationExtend {
    private Context context;

    public NotificationExtend(Context context) {
        this.context = context;
    }

    /**
     * the method of showing the notification bar
     *
     * @param aTitle     the tittle of device
     * @param aMsg       notification content
     * @param aDevicesId the id of device
     * @param imageid    icon
     * @param aTime      the time of notification
     */
    public void showNotification(String aTitle, CharSequence aMsg, String aDevicesId, int imageid, long aTime) {

        Intent nNt = new Intent(context, NotificationActivity.class);
        nNt.putExtra("deviceid", aDevicesId);
        nNt.putExtra("Notification", 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification overwrites the deviceid extra of the previous one.
        PendingIntent nPIntent = PendingIntent.getActivity(context, 0, nNt, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification ntf = new Notification();
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.notification);

        mView.setImageViewResource(R.id.image, imageid);
        mView.setTextViewText(R.id.text, aMsg);

        String time = Utils.formatTime(aTime);
        mView.setTextViewText(R.id.tv_time, time);
        ntf.contentView = mView;

        ntf.icon = R.drawable.msg_icon;
        ntf.defaults = Notification.DEFAULT_VIBRATE;
        ntf.contentIntent = nPIntent;

        NotificationManager nNotManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so a new notification replaces the one shown, and cancelNotification
        // removes it.
        nNotManager.notify(0, ntf);
    }

    /**
     * to confirm whether the process is running
     *
     * @return the result
     */
    @SuppressWarnings("deprecation")
    public boolean isRunningApp() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return result;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly after the package counts, and only while it is in the
            // foreground. A null process list gives false.
            if (appProcess.processName.equals(context.getPackageName())
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * cancel the notification
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }
}
