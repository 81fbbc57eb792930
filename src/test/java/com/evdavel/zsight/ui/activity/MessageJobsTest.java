/*
 * Drives the alarm-message screens end to end. Each test seeds alarms on h.account with own(0) and
 * addMessage, starts the app, and opens the message box from the main screen. It then taps through
 * MessageActivity and MessageDetailActivity, using until to wait for the loads. Results are
 * checked on screen and on the server through messages(), which posts message/msgsearch. Pictures
 * are told apart only by width: jpeg(n) makes each one 16 * (n + 1) pixels wide, and pictureWidth
 * reads that width back from the gallery.
 */
package com.evdavel.zsight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.view.MHorizontalGroup;
import com.evdavel.zsight.ui.view.MyGallery;
import com.evdavel.zsight.ui.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The alarm message jobs: the list, the pictures, and the notification of a pushed alarm. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends JobRoute {

	@Test
	public void messageListPagesOnAndDeletesTheMessagesPicked() throws Exception {
		own(0);
		// Twelve alarms on one device, each with its own picture; ids keeps the server's ids in
		// the order added, so ids[11] and ids[10] are the two newest.
		String[] ids = new String[12];
		for (int i = 0; i < ids.length; i++)
			ids[i] = h.account.addMessage(ID, 1, 0, jpeg(i));
		startApp();
		main.findViewById(R.id.msg_box).performClick();
		final MessageActivity msgs = h.runUntil(MessageActivity.class, 5000);
		final XListView list = (XListView) msgs.findViewById(R.id.message_list);
		until(() -> msgs.mStartIndex == 10, 10000); // first page: ten newest
		assertEquals(1 + 5, adapterCount(list)); // a date header, then two alarms a row
		assertEquals(msgs.getString(R.string.xlistview_footer_hint_normal), list.getmFooterView().getmHintView().getText().toString());

		// The footer shows the normal hint while more pages remain, so tapping it asks for the
		// next page.
		list.getmFooterView().performClick(); // load more
		// The two older alarms arrive, giving 12 alarms in 6 rows under the one date header, and
		// the footer then says there are no more.
		until(() -> msgs.mStartIndex == 12, 10000);
		assertEquals(1 + 6, adapterCount(list));
		assertEquals(msgs.getString(R.string.xlistview_footer_hint_no_more), list.getmFooterView().getmHintView().getText().toString());

		msgs.findViewById(R.id.title_right_button).performClick(); // pick mode
		// The first alarm row holds the two newest alarms, so ticking its left and right halves
		// picks ids[11] and ids[10].
		View row = alarmRow(list);
		row.findViewById(R.id.layout_left).performClick();
		row.findViewById(R.id.layout_right).performClick();
		msgs.findViewById(R.id.message_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmed delete the list reloads from the start: ten alarms in five rows.
		until(() -> msgs.mStartIndex == 10 && adapterCount(list) == 1 + 5, 10000); // reloaded: 10 left
		JSONObject left = messages();
		assertEquals(10, left.getInt("addition"));
		// Searches the server's JSON for each picked id as an "id" value, so both must be gone.
		assertTrue(!left.toString().contains("\"id\":\"" + ids[11] + "\"") && !left.toString().contains("\"id\":\"" + ids[10] + "\""));
	}

	@Test
	public void alarmPicturesAreShownThenDeletedOneByOne() throws Exception {
		own(0);
		h.account.addMessage(ID, 1, 0, jpeg(1));
		h.account.addMessage(ID, 5, 2, jpeg(2)); // newer: video lost, channel 3
		startApp();
		main.findViewById(R.id.msg_box).performClick();
		final MessageActivity msgs = h.runUntil(MessageActivity.class, 5000);
		final XListView list = (XListView) msgs.findViewById(R.id.message_list);
		until(() -> msgs.mStartIndex == 2, 10000);
		alarmRow(list).findViewById(R.id.layout_left).performClick();
		final MessageDetailActivity detail = h.runUntil(MessageDetailActivity.class, 5000);
		final TextView channel = (TextView) detail.findViewById(R.id.ch);
		assertEquals(detail.getString(R.string.channel) + " 3", channel.getText().toString());
		// 48 is jpeg(2)'s width, 16 * 3.
		until(() -> pictureWidth(detail) == 48, 10000); // the newer alarm's picture, fetched from the server

		detail.findViewById(R.id.title_right_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 32 is jpeg(1)'s width, 16 * 2; after the delete the screen moves on to the older alarm
		// instead of closing.
		until(() -> channel.getText().toString().endsWith(" 1") && pictureWidth(detail) == 32, 10000); // the older alarm
		assertEquals(1, messages().getInt("addition"));
		detail.findViewById(R.id.title_right_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(detail::isFinishing, 10000); // none left
		assertEquals(0, messages().getInt("addition"));
	}

	@Test
	public void alarmWithFivePicturesPlaysThemInTurnUntilOneIsPicked() throws Exception {
		own(0);
		// One alarm with five pictures, 32, 48, 64, 80 and 96 pixels wide.
		h.account.addMessage(ID, 1, 0, jpeg(1), jpeg(2), jpeg(3), jpeg(4), jpeg(5));
		startApp();
		main.findViewById(R.id.msg_box).performClick();
		final MessageActivity msgs = h.runUntil(MessageActivity.class, 5000);
		until(() -> msgs.mStartIndex == 1, 10000);
		alarmRow((ListView) msgs.findViewById(R.id.message_list)).findViewById(R.id.layout_left).performClick();
		final MessageDetailActivity detail = h.runUntil(MessageDetailActivity.class, 5000);
		MHorizontalGroup strip = (MHorizontalGroup) detail.findViewById(R.id.myHorizontalGroup);
		assertEquals(5, strip.mContentView.getChildCount()); // the five thumbnails
		for (final int width : new int[] { 48, 64, 80, 96, 32 }) // each picture in turn, then the first again
			until(() -> pictureWidth(detail) == width, 10000);

		strip.mContentView.getChildAt(2).performClick(); // the third thumbnail stops the show on its picture
		// Lets 1.5 s pass, then checks that the gallery still shows 64, which is jpeg(3)'s width
		// (16 * 4).
		h.run(1500);
		assertEquals(64, pictureWidth(detail));
	}

	@Test
	public void deletingTheOldestAlarmWithFivePicturesShowsTheOneBefore() throws Exception {
		own(0);
		h.account.addMessage(ID, 1, 0, jpeg(1), jpeg(2), jpeg(3), jpeg(4), jpeg(5));
		h.account.addMessage(ID, 5, 2, jpeg(2)); // newer: one picture, channel 3
		startApp();
		main.findViewById(R.id.msg_box).performClick();
		final MessageActivity msgs = h.runUntil(MessageActivity.class, 5000);
		until(() -> msgs.mStartIndex == 2, 10000);
		alarmRow((ListView) msgs.findViewById(R.id.message_list)).findViewById(R.id.layout_right).performClick(); // the older one
		final MessageDetailActivity detail = h.runUntil(MessageDetailActivity.class, 5000);
		final TextView channel = (TextView) detail.findViewById(R.id.ch);
		until(() -> channel.getText().toString().equals(detail.getString(R.string.channel) + " 1"), 10000);

		detail.findViewById(R.id.title_right_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the older alarm falls back to the one left, the newer alarm: channel 3, with
		// jpeg(2)'s width of 48.
		until(() -> channel.getText().toString().endsWith(" 3") && pictureWidth(detail) == 48, 10000);
		// The remaining alarm has a single picture, so the thumbnail strip is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.myHorizontalGroup).getVisibility());
		assertEquals(1, messages().getInt("addition"));
	}

	@Test
	public void alarmPushedByTheDeviceIsNotifiedAndOpensItsMessages() throws Exception {
		own(0);
		h.account.addMessage(ID, 1, 0, jpeg(0)); // the alarm as the device reported it to the server
		startApp();
		final NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> { // once the app's P2P link is up, the device's push reaches it
			h.device.pushAlarm(1, 0);
			return shadowOf(nm).getNotification(0) != null;
		}, 10000);
		Notification n = shadowOf(nm).getNotification(0);
		// Inflates the notification's RemoteViews to read the text it would show; the title string
		// must be followed by " Porch".
		View shown = n.contentView.apply(h.app, null);
		assertEquals(h.app.getString(R.string.notify_title) + " Porch", ((TextView) shown.findViewById(R.id.text)).getText().toString());

		n.contentIntent.send(); // the user taps it
		final MessageActivity msgs = h.runUntil(MessageActivity.class, 10000);
		until(() -> msgs.mStartIndex == 1, 10000);
		// devId is private to MessageActivity, so it is read by reflection; the screen must have
		// opened for the pushed device's ID.
		assertEquals(ID, ReflectionHelpers.getField(msgs, "devId"));
		assertEquals(null, shadowOf(nm).getNotification(0));
	}

	/**
	 * Asks the server for up to 20 of the device's messages; the tests read its "addition" field
	 * as how many are left.
	 */
	JSONObject messages() {
		return post("message/msgsearch", "tokenid=" + ZsightApp.mTokenID + "&physical_id=" + ID + "&count=20");
	}

	/** The width of the picture the middle of the screen shows (0 while none is there). */
	static int pictureWidth(MessageDetailActivity detail) {
		MyGallery gallery = (MyGallery) detail.findViewById(R.id.gallery);
		View v = gallery.getSelectedView();
		// A missing selected view, or a drawable that is not yet a bitmap, gives 0, so until keeps
		// polling while a picture loads.
		Drawable d = v == null ? null : ((ImageView) v.findViewById(R.id.image_view)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	static int adapterCount(ListView list) {
		// Header and footer views are also counted by the adapter, so they are taken off to leave
		// the data rows: with ten alarms this gives 6, one date header and five rows of two.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The first row on screen that shows alarms (not a date header). */
	static View alarmRow(ListView list) {
		// Only children on screen are looked at, so a row is found only after the list has laid
		// out.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(R.id.item_content);
			if (v != null && v.isShown())
				return list.getChildAt(i);
		}
		throw new AssertionError("no alarm row shown");
	}

	/** A small grey JPEG picture whose width, 16 * (n + 1), tells it apart. */
	static byte[] jpeg(int n) throws Exception {
		// For example, jpeg(0) is 16 x 12 and jpeg(4) is 80 x 12; the encoded picture keeps that
		// width, which is all the tests compare.
		BufferedImage img = new BufferedImage(16 * (n + 1), 12, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < 12; y++)
				img.setRGB(x, y, 0x808080);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
