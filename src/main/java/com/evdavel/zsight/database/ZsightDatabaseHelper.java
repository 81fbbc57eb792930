/*
 * Keeps one shared SQLite helper for zsight.db and builds its media and deviceinfo tables, copying
 * device records from an older database file named zcode when the store is first created. onCreate
 * makes only the media table and raises isCreate. The onOpen call that follows sees the flag,
 * rebuilds deviceinfo and runs doUpdateDeviceInfoTable, which reads the old device table and hands
 * it to syncDatabase. syncDatabase picks one of two copy paths by the old table's column count: an
 * attached-database INSERT ... SELECT, or per-row statements built by buildSQL and quoted by
 * ensureString. Upgrades drop and rebuild deviceinfo, downgrades outside a few version pairs
 * rebuild both tables, and a successful sync deletes the old database files.
 */
package com.evdavel.zsight.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Database helper define your database and increasing the version number
 * 
 * @see #onUpgrade(SQLiteDatabase, int, int)
 */
public class ZsightDatabaseHelper extends SQLiteOpenHelper {

	/** 数据库：版本名字、版本号 */
	private static final String DATABASE_NAME = "zsight.db";
	/**
	 * A stored version below this makes SQLiteOpenHelper call onUpgrade, and one above it calls
	 * onDowngrade.
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static ZsightDatabaseHelper mInstance = null;
	/**
	 * Context from the first getInstance call, used to find the zcode file in the app's database
	 * directory.
	 */
	private Context mContext;
	/**
	 * Set by onCreate and cleared by onOpen, so deviceinfo is rebuilt and migrated once for each
	 * time the tables are created.
	 */
	private boolean isCreate = false;

	private ZsightDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Synchronized so concurrent first calls still create one helper; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized ZsightDatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ZsightDatabaseHelper(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// deviceinfo is not made here; onOpen builds it because of isCreate.
		createMediaTable(db, "media");
		isCreate = true;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLiteOpenHelper calls onOpen after onCreate, onUpgrade or onDowngrade has finished its
		// version transaction. The boolean from updateDeviceInfoTable is not checked, so a failed
		// migration leaves deviceinfo as it stands.
		if (isCreate) {
			updateDeviceInfoTable(db);
			isCreate = false;
		}
	}

	/**
	 * Every column except _id and deviceID has a default, so partial inserts such as the
	 * nine-column one in syncDatabase still give full rows. A duplicate deviceID rolls back the
	 * surrounding transaction, which is why the copy statements guard with NOT EXISTS. Only
	 * SQLiteDoneException is caught; other SQL errors reach the caller.
	 */
	private void createDeviceInfoTable(SQLiteDatabase db, String table) {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ");
			builder.append(table);
			builder.append("("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "deviceID TEXT NOT NULL UNIQUE ON CONFLICT ROLLBACK,"
					+ "chNum INTEGER DEFAULT -1,"
					+ "DeviceType INTEGER DEFAULT 0,"
					+ "DeviceName TEXT DEFAULT \"\","
					+ "SerialNumber TEXT DEFAULT \"\","
					+ "HardWareVersion TEXT DEFAULT \"\","
					+ "SoftWareVersion TEXT DEFAULT \"\","
					+ "VideoNum INTEGER DEFAULT 1,"
					+ "AudioNum INTEGER DEFAULT 0,"
					+ "AlarmInNum INTEGER DEFAULT 0,"
					+ "AlarmOutNum INTEGER DEFAULT 0,"
					+ "SupportAudioTalk INTEGER DEFAULT 0,"
					+ "SupportStore INTEGER DEFAULT 0,"
					+ "SupportWifi INTEGER DEFAULT 0,"
					+ "resver INTEGER DEFAULT 0,"
					+ "webPort INTEGER DEFAULT 80,"
					+ "videoPort INTEGER DEFAULT 8000,"
					+ "phonePort INTEGER DEFAULT 9000,"
					+ "mrecver INTEGER DEFAULT 0," + "ipaddr TEXT DEFAULT \"\","
					+ "gateway TEXT DEFAULT \"\"," + "submask TEXT DEFAULT \"\","
					+ "mac TEXT DEFAULT \"\"," + "upnptimeout INTEGER DEFAULT 0,"
					+ "pic_path TEXT DEFAULT \"\"," + "user TEXT DEFAULT admin,"
					+ "password TEXT DEFAULT 111111,"
					+ "isOnline INTEGER DEFAULT 0," + "isAdd INTEGER DEFAULT 0, "
					+ "isowner INTEGER DEFAULT -1," + "owner_id TEXT DEFAULT \"\","
					+ "from_email TEXT DEFAULT \"\"," + "to_email TEXT DEFAULT \"\","
					+ "Expand TEXT DEFAULT \"\"," + "Expand1 TEXT DEFAULT \"\","
					+ "Expand2 TEXT DEFAULT \"\"," + "Expand3 TEXT DEFAULT \"\","
					+ "Expand4 TEXT DEFAULT \"\"," + "Expand5 TEXT DEFAULT \"\","
					+ "alias TEXT DEFAULT \"\"" + " )");
			db.execSQL(builder.toString());
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		}
	}

	/**
	 * picture and video must each be unique, and a repeat rolls back the transaction; time is NOT
	 * NULL, so every insert must supply it.
	 */
	private void createMediaTable(SQLiteDatabase db, String table) {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ");
			builder.append(table);
			builder.append("(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name TEXT," + "deviceID TEXT," + "channel INTEGER DEFAULT 0,"
					+ "size INTEGER," + "time INTEGER NOT NULL,"
					+ "type INTEGER DEFAULT 0,"
					+ "picture TEXT UNIQUE ON CONFLICT ROLLBACK,"
					+ "video TEXT UNIQUE ON CONFLICT ROLLBACK " + " )");

			db.execSQL(builder.toString());
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by onDowngrade before onCreate recreates the schema.
	 */
	private void dropAllTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS deviceinfo;");
		db.execSQL("DROP TABLE IF EXISTS media;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.w(true, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ".");

		// Rows in deviceinfo are lost on upgrade, while media and its rows are kept. No zcode
		// migration runs here because isCreate stays false.
		db.execSQL("DROP TABLE IF EXISTS deviceinfo;");
		createDeviceInfoTable(db, "deviceinfo");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.w(true, "onDowngrade database from version " + oldVersion + " to "
				+ newVersion + ".");

		// Going from 9 to 8 or from 7 to 6 keeps both tables. Going from 11 to 8, or any other
		// pair, drops both tables and calls onCreate, whose flag makes the next onOpen rebuild
		// deviceinfo and rerun the zcode migration.
		switch (newVersion) {
		case 6:
		case 7:
		case 8:
			if (oldVersion == 7 || oldVersion == 8 || oldVersion == 9)
				break;
			// other old versions fall through and rebuild the tables
		default:
			dropAllTable(db);
			onCreate(db);
		}
	}

	private void updateMediaTable(SQLiteDatabase db) {
		LogUtils.d(true, "Upgrading media table... ");
		// Renaming first lets createMediaTable's IF NOT EXISTS make a fresh table. The copy then
		// maps the old path and cache_path columns to picture and video, and a repeated value in
		// either one fails the copy.
		String sql = "ALTER TABLE media RENAME TO mediatemp;";
		db.execSQL(sql);
		createMediaTable(db, "media");
		sql = "INSERT INTO media(name, deviceID, channel, size, time, type, picture, video) "
				+ "SELECT name, deviceID, channel, size, time, type, path, cache_path FROM mediatemp;";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS mediatemp;";
		db.execSQL(sql);
	}

	private boolean updateDeviceInfoTable(SQLiteDatabase db) {
		// Dropping first leaves the new table empty, so the first row copied by the per-row path
		// takes the VALUES form.
		db.execSQL("DROP TABLE IF EXISTS deviceinfo;");
		createDeviceInfoTable(db, "deviceinfo");
		return doUpdateDeviceInfoTable(db);
	}

	/**
	 * 将ZCode版本的老数据库 同步到 ZSight新数据库中
	 */
	private boolean doUpdateDeviceInfoTable(SQLiteDatabase db) {
		// Returns true when there is no such file, and false only when an exception is thrown.
		File file = mContext.getDatabasePath("zcode");
		if (file.exists() && file.canRead()) {
			String oldPath = file.getPath();
			SQLiteDatabase oldDb = null;

			Cursor c = null;
			boolean isOldVersion = false;
			boolean ret = false;
			try {
				oldDb = SQLiteDatabase.openDatabase(oldPath, null,
						SQLiteDatabase.OPEN_READWRITE);
				c = oldDb.query("device", null, null, null, null, null, null);
				// An empty old device table skips the sync, so ret stays false and the old file is
				// kept.
				if (null != c && c.moveToFirst()) {
					// 13 or fewer columns selects the attached-database copy; wider tables are
					// copied row by row through buildSQL.
					isOldVersion = c.getColumnCount() <= 13;

					ret = syncDatabase(db, oldPath, c, isOldVersion);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (null != c && !c.isClosed()) {
					c.close();
				}

				if (null != oldDb && oldDb.isOpen()) {
					oldDb.close();
				}
			}

			// Old files are deleted only after syncDatabase returned true, once the cursor and
			// connection above are closed.
			if (ret) {
				deleteOldDatabase(file);
			}
		}
		return true;
	}

	private boolean syncDatabase(SQLiteDatabase db, String oldPath, Cursor cursor,
			boolean isOldVersion) throws Exception {
		if (isOldVersion) {
			// 当前的新版本数据库
			String newPath = db.getPath();

			// Both files are attached under fixed names so one statement can read zcode.device and
			// write zsight.deviceinfo. This is done before beginTransaction because SQLite refuses
			// ATTACH inside a transaction.
			db.execSQL(" ATTACH DATABASE '" + newPath + "' AS \"zsight\";");
			db.execSQL(" ATTACH DATABASE '" + oldPath + "' AS \"zcode\";");

			// Maps qr to deviceID, localip to ipaddr, localport to videoPort, ch_num to chNum and
			// type to DeviceType; the other columns take their defaults. NOT EXISTS skips a qr
			// already present, so the ROLLBACK constraint is not hit.
			db.execSQL(" INSERT INTO zsight.deviceinfo("
					+ "deviceID,ipaddr,videoPort,mac,chNum,DeviceType,user,password,upnptimeout)"
					+ " SELECT qr,localip,localport,mac,ch_num,type,user,password,upnptimeout"
					+ " FROM zcode.device"
					+ " AS device WHERE NOT EXISTS(SELECT deviceID"
					+ " FROM zsight.deviceinfo"
					+ " AS info WHERE info.deviceID=device.qr);");

			db.execSQL(" DETACH DATABASE \"zsight\";");
			db.execSQL(" DETACH DATABASE \"zcode\";");

			db.beginTransaction();
			try {
				// The cursor is still on the first row from doUpdateDeviceInfoTable, so the
				// do-while visits every old row. An icon found in Utils.DIR is moved to DIR_ICON.
				do {
					String qr = cursor.getString(cursor.getColumnIndexOrThrow("qr"));
					if (!TextUtils.isEmpty(qr)) {
						File oldIcon = new File(Utils.DIR + qr + ".png");
						if (oldIcon.exists()) {
							File dir = new File(Utils.DIR_ICON);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							oldIcon.renameTo(new File(Utils.DIR_ICON + qr + ".png"));
						}
						// The icon path is written even when no icon file was found, but only into
						// rows whose pic_path is still empty.
						String sql = "UPDATE deviceinfo SET pic_path=? WHERE deviceID=? AND length(pic_path)=0;";
						db.execSQL(sql, new Object[] { Utils.DIR_ICON + qr + ".png", qr });

						sql = "UPDATE deviceinfo SET isAdd=1 WHERE deviceID=?;";
						db.execSQL(sql, new Object[] { qr });
					}
				} while (cursor.moveToNext());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else {
			db.beginTransaction();

			Cursor newCursor = null;
			StringBuilder builder = new StringBuilder();
			try {
				newCursor = db.query("deviceinfo", new String[] { "_id" }, null,
						null, null, null, null);

				// an empty table takes a plain VALUES insert for the first row
				boolean isAppend = (newCursor.getCount() == 0);

				// Each pass clears the shared builder, inserts one row, then turns isAppend off
				// because the table now holds a row. Example with an empty table and old rows A,
				// B, A: A goes in by VALUES, B by SELECT DISTINCT over the one-row table, and the
				// second A yields no row because NOT EXISTS finds it.
				do {
					builder.delete(0, builder.length());
					String sql = buildSQL(builder, cursor, isAppend);
					isAppend = false;
					db.execSQL(sql);

					String deviceID = cursor.getString(cursor
							.getColumnIndexOrThrow("deviceID"));

					sql = "UPDATE deviceinfo SET pic_path=? WHERE deviceID=? AND length(pic_path)=0;";
					db.execSQL(sql, new Object[] { Utils.DIR_ICON + deviceID + ".png", deviceID });

					sql = "UPDATE deviceinfo SET isAdd=1 WHERE deviceID=?;";

					db.execSQL(sql, new Object[] { deviceID });
				} while (cursor.moveToNext());
				// Any exception skips this, so endTransaction rolls back every statement of this
				// branch and the caller returns false.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();

				builder.delete(0, builder.length());
				if (null != newCursor && !newCursor.isClosed()) {
					newCursor.close();
				}
			}
		}
		return true;
	}

	/**
	 * Builds one INSERT for the cursor's current row, appending values in the same order as the
	 * 27-column list, so a new column must go in both places at the same position. The SELECT
	 * DISTINCT form repeats the literals once per existing row, and DISTINCT collapses them to one
	 * row or to none when NOT EXISTS fails. An empty table gives zero rows, which is why the first
	 * row uses VALUES.
	 */
	private String buildSQL(StringBuilder builder, Cursor cursor, boolean isAppend) {
		builder.append("INSERT INTO ");
		builder.append("deviceinfo(deviceID, chNum, DeviceType, DeviceName, SerialNumber, "
				+ "HardWareVersion, SoftWareVersion, VideoNum, AudioNum, AlarmInNum, "
				+ "AlarmOutNum, SupportAudioTalk, SupportStore, SupportWifi, resver, "
				+ "ipaddr, gateway, submask, mac, webPort, videoPort, phonePort, "
				+ "mrecver, upnptimeout, pic_path, user, password) ");
		if (isAppend) {
			builder.append("VALUES(");
		} else {
			builder.append("SELECT DISTINCT ");
		}

		// Quoted once here, then reused as-is inside the NOT EXISTS clause; an empty ID becomes
		// ''.
		String deviceID = cursor.getString(cursor.getColumnIndexOrThrow("deviceID"));
		deviceID = ensureString(deviceID);
		builder.append(deviceID + ",");

		String str = null;

		int number = cursor.getInt(cursor.getColumnIndexOrThrow("chNum"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("DeviceType"));
		builder.append(number + ",");

		// Blob columns hold GBK bytes and are decoded to text before quoting.
		byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("DeviceName"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("SerialNumber"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("HardWareVersion"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("SoftWareVersion"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("VideoNum"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("AudioNum"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("AlarmInNum"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("AlarmOutNum"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("SupportAudioTalk"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("SupportStore"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("SupportWifi"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("resver"));
		builder.append(number + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("ipaddr"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("gateway"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("submask"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		data = cursor.getBlob(cursor.getColumnIndexOrThrow("mac"));
		str = bytesToString(data);
		str = ensureString(str);
		builder.append(str + ",");

		// Ports are read as int, so a stored 40000 keeps its value.
		number = cursor.getInt(cursor.getColumnIndexOrThrow("webPort"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("videoPort"));
		builder.append(number + ",");

		number = cursor.getInt(cursor.getColumnIndexOrThrow("phonePort"));
		builder.append(number + ",");

		// Read with getShort and widened into the int variable.
		number = cursor.getShort(cursor.getColumnIndexOrThrow("mrecver"));
		builder.append(number + ",");

		long longValue = cursor.getLong(cursor.getColumnIndexOrThrow("upnptimeout"));
		builder.append(longValue + ",");

		str = cursor.getString(cursor.getColumnIndexOrThrow("pic_path"));
		str = ensureString(str);
		builder.append(str + ",");

		str = cursor.getString(cursor.getColumnIndexOrThrow("user"));
		str = ensureString(str);
		builder.append(str + ",");

		str = cursor.getString(cursor.getColumnIndexOrThrow("password"));
		str = ensureString(str);
		builder.append(str + " ");

		if (isAppend) {
			builder.append(")");
		} else {
			builder.append("FROM deviceinfo"
					+ " WHERE NOT EXISTS "
					+ "(SELECT deviceID FROM deviceinfo WHERE deviceID="
					+ deviceID
					+ ");");
		}

		return builder.toString();
	}

	private String bytesToString(byte[] bytes) {
		return DataUtils.bytesToString(bytes, "GBK");
	}

	/** Quotes a value as an SQL string literal, or '' when empty. */
	private String ensureString(String str) {
		// Example: null or "" gives ''; " a'b " is trimmed to a'b, its quote doubled, and returned
		// as 'a''b'.
		return TextUtils.isEmpty(str) ? "''" : "'" + str.trim().replace("'", "''") + "'";
	}

	/**
	 * For a file named zcode this removes zcode plus its -journal, -shm and -wal siblings, then
	 * any sibling whose name begins with zcode-mj.
	 */
	private void deleteOldDatabase(File oldDB) {
		oldDB.delete();

		new File(oldDB.getPath() + "-journal").delete();
		new File(oldDB.getPath() + "-shm").delete();
		new File(oldDB.getPath() + "-wal").delete();

		File directory = oldDB.getParentFile();
		if (directory != null) {
			final String prefix = oldDB.getName() + "-mj";
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File candidate) {
					return candidate.getName().startsWith(prefix);
				}
			};

			for (File masterJournal : directory.listFiles(filter)) {
				masterJournal.delete();
			}
		}
	}

	/**
	 * Adds alias with default Camera, then copies DeviceName into alias wherever the name is not
	 * empty.
	 */
	private void updateDeviceInfoAlias(SQLiteDatabase db) {
		LogUtils.d(true, "Upgrading deviceInfo alias... ");
		String defaultValue = "Camera";
		String sql = "ALTER TABLE deviceinfo ADD alias TEXT DEFAULT "
				+ defaultValue + ";";
		db.execSQL(sql);

		sql = "UPDATE deviceinfo SET alias=DeviceName WHERE length(DeviceName)>0;";
		db.execSQL(sql);
	}

	/**
	 * Replaces any alias still equal to Camera with DeviceName.
	 */
	private void updateDeviceInfoAlias2(SQLiteDatabase db) {
		LogUtils.d(true, "Upgrading deviceInfo alias2... ");
		String defaultValue = "Camera";
		String sql = "UPDATE deviceinfo SET alias=DeviceName WHERE alias='"
				+ defaultValue + "';";
		db.execSQL(sql);
	}

	/**
	 * Rename, create and copy give deviceinfo the current column layout. SELECT * copies by
	 * position, so deviceinfotemp must have exactly the new table's column count in the same
	 * order. Aliases still equal to Camera are then reset to DeviceName.
	 */
	private void updateDeviceInfoAlias3(SQLiteDatabase db) {
		LogUtils.d(true, "Upgrading deviceInfo alias3... ");
		String sql = "ALTER TABLE deviceinfo RENAME TO deviceinfotemp;";
		db.execSQL(sql);

		createDeviceInfoTable(db, "deviceinfo");

		sql = "INSERT INTO deviceinfo SELECT * FROM deviceinfotemp;";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS deviceinfotemp;";
		db.execSQL(sql);

		String defaultValue = "Camera";
		sql = "UPDATE deviceinfo SET alias=DeviceName WHERE alias='"
				+ defaultValue + "';";
		db.execSQL(sql);
	}

	/**
	 * The same rebuild as updateDeviceInfoAlias3, without resetting aliases.
	 */
	private void updateDeviceInfoAlias9(SQLiteDatabase db) {
		String sql = "ALTER TABLE deviceinfo RENAME TO deviceinfotemp;";
		db.execSQL(sql);

		createDeviceInfoTable(db, "deviceinfo");

		sql = "INSERT INTO deviceinfo SELECT * FROM deviceinfotemp;";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS deviceinfotemp;";
		db.execSQL(sql);

	}
}
