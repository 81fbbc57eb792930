/*
 * Tests the content provider through the application's ContentResolver under Robolectric,
 * collecting every change URI that observers receive in one list so each test can count
 * notifications after inserts, updates and deletes. One test covers media rows: an insert, a
 * repeated insert that returns null, a query that checks the time stamp and notification URI, and
 * deletes by id. The other inserts and updates device rows, reads one back through
 * DeviceInfoAdapter.getDevice, then deletes all of them with an empty selection.
 */
package com.evdavel.zsight.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evdavel.zsight.database.ProviderConstants.DeviceInfoDB;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The provider as the app reaches it: through the resolver, the URIs ZsightApp set up. */
@RunWith(RobolectricTestRunner.class)
public class ZsightProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in both tests.
	 */
	private final List<Uri> changes = new ArrayList<Uri>();

	private void observe(Uri uri) {
		// Registering with notifyForDescendants true and a null handler means onChange is not
		// posted through a Handler; the counts asserted straight after each resolver call depend
		// on it having already run.
		resolver.registerContentObserver(uri, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri changed) {
				changes.add(changed);
			}
		});
	}

	@Test
	public void mediaInsertIsStampedQueriedAndDeleted() {
		observe(ProviderConstants.Media.CONTENT_URI);
		ContentValues values = new ContentValues();
		values.put("deviceID", "1308000312");
		values.put("channel", 0);
		values.put("type", 1);
		values.put("picture", "/sdcard/zsight/photo/a.jpg");
		// Taken before the insert, and the values carry no time, so a stored time of at least this
		// value shows the provider stamped it during the insert.
		long before = System.currentTimeMillis();
		assertNotNull(resolver.insert(ProviderConstants.Media.CONTENT_URI, values));
		assertEquals(1, changes.size());
		// the same picture again breaks its UNIQUE rule: nothing stored, nobody told
		assertNull(resolver.insert(ProviderConstants.Media.CONTENT_URI, values));
		assertEquals(1, changes.size());

		Cursor c = resolver.query(ProviderConstants.Media.CONTENT_URI, new String[] { "_id", "type", "picture",
				"video", "time" }, null, null, null);
		assertEquals(1, c.getCount());
		// Cursors from this query are set to watch the media URI, so the changes counted here
		// would reach them as well.
		assertEquals(ProviderConstants.Media.CONTENT_URI, c.getNotificationUri());
		c.moveToFirst();
		assertTrue(c.getLong(c.getColumnIndex("time")) >= before);
		String id = c.getString(0);
		c.close();

		// The first delete removes one row and adds a second notification; the repeat matches
		// nothing, returns 0 and leaves the count at 2.
		assertEquals(1, resolver.delete(ProviderConstants.Media.CONTENT_URI, "_id =?", new String[] { id }));
		assertEquals(2, changes.size());
		assertEquals(0, resolver.delete(ProviderConstants.Media.CONTENT_URI, "_id =?", new String[] { id }));
		assertEquals(2, changes.size());
	}

	@Test
	public void deviceRowsAreReadAsTheAdapterReadsThem() {
		observe(DeviceInfoDB.CONTENT_URI);
		ContentValues values = new ContentValues();
		values.put("deviceID", "1308000312");
		values.put("alias", "Door");
		resolver.insert(DeviceInfoDB.CONTENT_URI, values);
		values.put("deviceID", "1308000313");
		resolver.insert(DeviceInfoDB.CONTENT_URI, values);
		ContentValues online = new ContentValues();
		online.put("isOnline", 1);
		assertEquals(1, resolver.update(DeviceInfoDB.CONTENT_URI, online, "deviceID =?", new String[] { "1308000313" }));
		// Two inserts and one update give three notifications.
		assertEquals(3, changes.size());

		Cursor c = resolver.query(DeviceInfoDB.CONTENT_URI, DeviceInfoDB.sProject, "deviceID =?",
				new String[] { "1308000313" }, null);
		assertTrue(c.moveToFirst());
		DeviceInfo device = DeviceInfoAdapter.getDevice(c);
		c.close();
		assertEquals("Door", device.alias);
		assertTrue(device.isOnline);
		// The values never set user, so this value comes from the stored row or from getDevice.
		assertEquals("admin", device.user);

		// logging out deletes every row with an empty selection
		assertEquals(2, resolver.delete(DeviceInfoDB.CONTENT_URI, "", null));
		// After the delete-all, a query with no selection finds no row.
		c = resolver.query(DeviceInfoDB.CONTENT_URI, DeviceInfoDB.sProjection, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
	}
}
