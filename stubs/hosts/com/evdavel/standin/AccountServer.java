/*
 * Stand-in for the account web server ("IDC") that the app reaches at Constants.HOST. It takes
 * HTTP form posts to the paths in com.evdavel.zsight.ui.activity.Constants and replies with JSON
 * objects that hold the keys the callers read. Every answer comes from what the app sent and what
 * the server stored earlier: users and their MD5 passwords, tokens, devices per user, shares,
 * schedules, alarm messages (their pictures are served by GET), device settings, the time-zone
 * table (taken from the JVM's zone data), cloud recordings, and firmware upgrades. It binds
 * 127.0.0.1 on a free port. Login hands out "127.0.0.1" and the P2P port set with setP2pPort, so
 * the app's P2P path reaches the device stand-in.
 */
package com.evdavel.standin;

import android.content.Context;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.ProfileUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class AccountServer {
	public static final String HOST = "127.0.0.1";

	// Result codes. The ones with a meaning in Utils.getErrorStr are used for that meaning; BAD
	// (an invalid value or a step the stored state does not allow) is shown as an unknown error.
	static final String OK = "ok", TOKEN_INVALID = "1002", NAME_EMPTY = "100000000", PWD_EMPTY = "100000001",
			NAME_OR_PWD = "100000003", EMAIL_EMPTY = "100000008", EMAIL_INVALID = "100000009",
			EMAIL_TAKEN = "100000011", OLD_PWD_EMPTY = "100000015", OLD_PWD_WRONG = "100000017",
			NAME_TAKEN = "100000021", NAME_BAD = "100000022", EMAIL_UNKNOWN = "100000024",
			PWD_SAME = "100000030", OWNED = "100100039", NOT_OWNER = "100100057", NO_DEVICE = "100100058",
			BAD = "100100001";
	static final Pattern EMAIL = Pattern.compile("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+");
	static final Pattern TIME = Pattern.compile("([01]?\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?");
	/** Paths that need a valid tokenid; any other path but the three user ones is answered 404. */
	static final Set<String> WITH_TOKEN = new HashSet<String>(Arrays.asList("user/modifypwd", "user/modifyname",
			"user/logout", "common/timezonelist", "common/gettimezone", "device/devlist", "device/devadd",
			"device/devbatchadd", "device/devdel", "device/devget", "device/devmodify", "device/devsetalarm",
			"device/set_mute", "device/devupdate", "device/devcheckupdate", "device/schedule_get",
			"device/schedule_set", "device/schedule_del", "device/share", "device/sharelist",
			"device/shareoperate", "message/msgsearch", "message/msgdelete", "device/storagelist",
			"device/recordlist", "device/playback"));
	/** Device values the owner sets, with the defaults a newly added device starts from. */
	static final String[][] DEFAULTS = { { "time_zone", "" }, { "notification", "1" }, { "mute", "0" },
			{ "alarm_interval", "900" }, { "device_on", "1" }, { "device_schedule", "0" }, { "notify_when", "3" },
			{ "sensitivity", "2" }, { "alarm_email", "" }, { "alarm_email_switch", "0" }, { "notify_schedule", "0" },
			{ "device_ioalarm", "0" }, { "device_mdalarm", "0" }, { "device_videolostalarm", "0" } };
	static final String[] INT_SETTINGS = { "notification", "notify_when", "device_on", "device_schedule", "notify_schedule" };
	/** Share states, sent as is_owner: 2 pending, 0 accepted, 3 refused, 4 blocked by the owner. */
	static final int PENDING = 2, ACTIVE = 0, REFUSED = 3, BLOCKED = 4;

	static class User { int id; String email, name, md5; }
	static class Device {
		int id, type, channels, capacity, online = 1;
		String pid, version, aesKey = "", upgradeTo;
		long upgradeDone;
		User owner;
		Map<String, String> set = new LinkedHashMap<String, String>();
	}
	static class Share { int id, state; Device d; User to; }
	static class Schedule { int id, flag, repeat; Device d; String off, on; }
	static class Msg { int id, type, channel; long time; Device d; List<byte[]> images; Set<User> read = new HashSet<User>(), gone = new HashSet<User>(); }
	static class Record { int channel, type; long start, end; Device d; }

	private static AccountServer sLast;
	private HttpServer mServer;
	private int mP2pPort, mNextId = 1;
	private long mUpgradeMillis = 2000;
	private String mFirmware, mFirmwareUrl;
	private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	private final Map<String, User> mTokens = new HashMap<String, User>();
	private final Map<String, Device> mDevices = new LinkedHashMap<String, Device>();
	private final List<Share> mShares = new ArrayList<Share>();
	private final List<Schedule> mSchedules = new ArrayList<Schedule>();
	private final List<Msg> mMsgs = new ArrayList<Msg>();
	private final List<Record> mRecords = new ArrayList<Record>();
	private final JsonArray mZones = new JsonArray();
	private String mZoneVersion;

	/** Starts a server on 127.0.0.1 on a free port. */
	public static AccountServer start() throws IOException {
		AccountServer s = new AccountServer();
		s.loadZones();
		s.mServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		s.mServer.createContext("/", exchange -> s.handle(exchange));
		s.mServer.start();
		sLast = s;
		return s;
	}

	public int port() { return mServer.getAddress().getPort(); }

	public String baseUrl() { return "http://" + HOST + ":" + port() + "/"; }

	public void stop() { mServer.stop(0); }

	/** The port login hands out with sip_address, where the device stand-in listens. */
	public synchronized void setP2pPort(int port) { mP2pPort = port; }

	/**
	 * Points the app at the server started last, the way IdcManagerDetailFragment.saveData does:
	 * "currIdc" in the "zsight_decode" profile, then Constants.init() once the app has its profile.
	 */
	public static void pointApp(Context c) {
		new ProfileUtils(c, "zsight_decode").AddStrItem("currIdc", sLast.baseUrl());
		if (ZsightApp.mProfileUtils != null) {
			Constants.init();
		}
	}

	/** Registers an account as user/add does; the password is the plain one. Returns the user id. */
	public synchronized int addUser(String email, String password) {
		return newUser(email, MD5Utils.MD5(password)).id;
	}

	/** A device known to the cloud, so that a user can add it (device_type 0 IPC, 1 NVR, else DVR). */
	public synchronized void addDevice(String physicalId, int deviceType, int channels, int extendCapacity, String version) {
		Device d = new Device();
		d.id = mNextId++;
		d.pid = physicalId;
		d.type = deviceType;
		d.channels = channels;
		d.capacity = extendCapacity;
		d.version = version;
		reset(d);
		mDevices.put(physicalId, d);
	}

	/** An alarm the device reports, with up to five JPEG pictures; returns the message id. */
	public synchronized String addMessage(String physicalId, int type, int channel, byte[]... jpegs) {
		Msg m = new Msg();
		m.id = mNextId++;
		m.d = device(physicalId);
		m.type = type;
		m.channel = channel;
		m.time = System.currentTimeMillis() / 1000;
		m.images = Arrays.asList(jpegs).subList(0, Math.min(5, jpegs.length));
		mMsgs.add(m);
		return String.valueOf(m.id);
	}

	/** A recording the device stored in the cloud (times in ms, record_type 0 or 1). */
	public synchronized void addCloudRecord(String physicalId, int channel, long startMs, long endMs, int recordType) {
		Record r = new Record();
		r.d = device(physicalId);
		r.channel = channel;
		r.start = startMs;
		r.end = endMs;
		r.type = recordType;
		mRecords.add(r);
	}

	/** Makes a firmware version available; an upgrade to it takes upgradeMillis. */
	public synchronized void publishFirmware(String version, String url, long upgradeMillis) {
		mFirmware = version;
		mFirmwareUrl = url;
		mUpgradeMillis = upgradeMillis;
	}

	/** Forgets every token handed out, so the next call with one gets "1002". */
	public synchronized void expireTokens() { mTokens.clear(); }

	private Device device(String pid) {
		Device d = mDevices.get(pid);
		if (d == null) {
			throw new IllegalArgumentException("unknown device " + pid);
		}
		return d;
	}

	private User newUser(String email, String md5) {
		User u = new User();
		u.id = mNextId++;
		u.email = email;
		u.md5 = md5.toLowerCase(Locale.ROOT);
		String name = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "");
		u.name = name.isEmpty() || byName(name) != null ? "user" + u.id : name;
		mUsers.put(u.id, u);
		return u;
	}

	private User byName(String name) {
		for (User u : mUsers.values()) {
			if (u.name.equals(name) || u.email.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	private void reset(Device d) {
		d.owner = null;
		d.upgradeTo = null;
		d.set.clear();
		for (String[] kv : DEFAULTS) {
			d.set.put(kv[0], kv[1]);
		}
	}

	/** One zone per standard offset, the JVM's default zone, and the version of that table. */
	private void loadZones() {
		Map<Integer, String> byOffset = new java.util.TreeMap<Integer, String>();
		for (String id : TimeZone.getAvailableIDs()) {
			int raw = TimeZone.getTimeZone(id).getRawOffset();
			if (id.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_]+") && !byOffset.containsKey(raw)) {
				byOffset.put(raw, id);
			}
		}
		List<String> ids = new ArrayList<String>(byOffset.values());
		if (!ids.contains(TimeZone.getDefault().getID())) {
			ids.add(TimeZone.getDefault().getID());
		}
		for (String id : ids) {
			TimeZone tz = TimeZone.getTimeZone(id);
			int abs = Math.abs(tz.getRawOffset()) / 60000;
			JsonObject z = new JsonObject();
			z.addProperty("timezone", id);
			z.addProperty("desc_zh", tz.getDisplayName(false, TimeZone.LONG, Locale.CHINESE));
			z.addProperty("desc_en", id.substring(id.indexOf('/') + 1).replace('_', ' '));
			z.addProperty("offset", String.format(Locale.ROOT, "%s%02d:%02d", tz.getRawOffset() < 0 ? "-" : "+", abs / 60, abs % 60));
			mZones.add(z);
		}
		mZoneVersion = Integer.toHexString(mZones.toString().hashCode());
	}

	/** A zone id the zone data knows (the table's, or any other a phone may send as its own). */
	private static boolean isZone(String id) {
		return !id.isEmpty() && TimeZone.getTimeZone(id).getID().equals(id);
	}

	private void handle(HttpExchange x) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			String path = x.getRequestURI().getPath().substring(1);
			if (path.startsWith("image/")) {
				body = image(path.split("/"));
				type = "image/jpeg";
			} else {
				Map<String, String> p = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JsonObject r;
				synchronized (this) {
					r = answer(path, p);
				}
				body = r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = null;
			status = 500;
		}
		if (body == null) {
			status = status == 200 ? 404 : status;
			body = new byte[0];
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = x.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> form(String q) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private synchronized byte[] image(String[] parts) {
		for (Msg m : mMsgs) {
			if (parts.length == 3 && String.valueOf(m.id).equals(parts[1])) {
				int n = Integer.parseInt(parts[2]);
				return n >= 1 && n <= m.images.size() ? m.images.get(n - 1) : null;
			}
		}
		return null;
	}

	private JsonObject answer(String path, Map<String, String> p) {
		if (path.equals("user/usrlogin")) {
			return login(p);
		} else if (path.equals("user/add")) {
			return register(p);
		} else if (path.equals("user/forgetpwd")) {
			String email = s(p, "email");
			return res(email.isEmpty() ? EMAIL_EMPTY : byEmail(email) == null ? EMAIL_UNKNOWN : OK);
		} else if (!WITH_TOKEN.contains(path)) {
			return null;
		}
		User u = mTokens.get(s(p, "tokenid"));
		if (u == null) {
			return res(TOKEN_INVALID);
		}
		if (path.startsWith("user/")) {
			return account(path, p, u);
		} else if (path.startsWith("common/")) {
			if (path.equals("common/timezonelist")) {
				JsonObject o = res(OK);
				o.addProperty("version", mZoneVersion);
				o.addProperty("addition", mZoneVersion);
				o.add("data", mZones);
				return o;
			}
			String zone = s(p, "time_zone");
			if (!isZone(zone)) {
				return res(BAD);
			}
			JsonObject o = res(OK);
			o.addProperty("offset_seconds", TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 1000);
			return o;
		} else if (path.equals("device/devlist")) {
			List<JsonObject> items = new ArrayList<JsonObject>();
			for (Device d : mDevices.values()) {
				if (d.owner == u) {
					items.add(item(d, u, null));
				}
			}
			for (Share sh : mShares) {
				if (sh.to == u) {
					items.add(item(sh.d, u, sh));
				}
			}
			return page(items, p);
		} else if (path.equals("device/devadd")) {
			Device d = mDevices.get(s(p, "physical_id"));
			if (d == null) {
				return res(NO_DEVICE);
			} else if (d.owner != null) {
				return res(OWNED);
			}
			d.owner = u;
			for (String k : new String[] { "device_name", "device_description", "device_scene", "time_zone" }) {
				if (p.containsKey(k)) {
					d.set.put(k, p.get(k));
				}
			}
			JsonObject o = res(OK);
			o.add("data", item(d, u, null));
			return o;
		} else if (path.equals("device/devbatchadd")) {
			return batchAdd(u, s(p, "data"));
		} else if (path.equals("device/devdel")) {
			Device d = mDevices.get(s(p, "id"));
			Share sh = d == null ? null : share(d, u);
			if (d != null && d.owner == u) {
				release(d);
			} else if (sh != null) {
				mShares.remove(sh);
			} else {
				return res(NO_DEVICE);
			}
			return res(OK);
		} else if (path.startsWith("device/share")) {
			return shares(path, p, u);
		} else if (path.startsWith("message/")) {
			return messages(path, p, u);
		}
		Device d = mDevices.get(s(p, "physical_id"));
		if (d == null || (d.owner != u && (share(d, u) == null || share(d, u).state != ACTIVE))) {
			return res(NO_DEVICE);
		}
		advance(d);
		if (path.equals("device/devget")) {
			JsonObject data = new JsonObject();
			for (Map.Entry<String, String> e : d.set.entrySet()) {
				data.addProperty(e.getKey(), e.getValue());
			}
			boolean newer = mFirmware != null && !mFirmware.equals(current(d));
			data.addProperty("last_version", newer ? mFirmware : "");
			data.addProperty("update_url", newer ? mFirmwareUrl : "");
			data.addProperty("device_online", d.online);
			data.addProperty("device_extend_capacity", d.capacity);
			data.addProperty("device_version", d.version);
			data.addProperty("device_upgrade", d.upgradeTo != null ? "1" : "0");
			JsonObject o = res(OK);
			o.add("data", data);
			return o;
		} else if (path.equals("device/devcheckupdate")) {
			JsonObject o = res(OK), data = new JsonObject();
			data.addProperty("state", d.upgradeTo != null ? 1 : mFirmware == null || mFirmware.equals(current(d)) ? 0 : 2);
			o.add("data", data);
			return o;
		} else if (path.equals("device/schedule_get")) {
			JsonArray list = new JsonArray();
			for (Schedule sc : mSchedules) {
				if (sc.d == d && sc.flag == num(p, "flag", 0)) {
					list.add(schedule(sc));
				}
			}
			JsonObject o = res(OK);
			o.add("data", list);
			o.addProperty("addition", list.size());
			return o;
		} else if (path.equals("device/storagelist") || path.equals("device/recordlist")) {
			return records(path, p, d);
		} else if (path.equals("device/playback")) {
			int ch = num(p, "channel_id", -1);
			if (records(d, ch, "").isEmpty()) {
				return res(BAD);
			}
			JsonObject o = res(OK);
			o.addProperty("ip", HOST);
			o.addProperty("port", String.valueOf(mP2pPort));
			o.addProperty("stream_id", d.pid + "_" + ch);
			o.addProperty("code", MD5Utils.MD5(s(p, "tokenid") + ":" + d.pid + "_" + ch));
			return o;
		} else if (d.owner != u) {
			return res(NOT_OWNER);
		}
		return ownerChange(path, p, d);
	}

	private JsonObject login(Map<String, String> p) {
		String name = s(p, "username"), pwd = s(p, "password");
		if (name.isEmpty()) {
			return res(NAME_EMPTY);
		} else if (pwd.isEmpty()) {
			return res(PWD_EMPTY);
		}
		User u = byName(name);
		if (u == null || !u.md5.equalsIgnoreCase(pwd)) {
			return res(NAME_OR_PWD);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, u);
		JsonObject o = res(OK), data = new JsonObject();
		data.addProperty("username", u.name);
		data.addProperty("id", String.valueOf(u.id));
		data.addProperty("email", u.email);
		o.add("data", data);
		o.addProperty("addition", token);
		o.addProperty("port", String.valueOf(mP2pPort));
		o.addProperty("sip_address", HOST);
		o.addProperty("timezone_version", mZoneVersion);
		return o;
	}

	private JsonObject register(Map<String, String> p) {
		String email = s(p, "email"), pwd = s(p, "password");
		if (email.isEmpty()) {
			return res(EMAIL_EMPTY);
		} else if (!EMAIL.matcher(email).matches()) {
			return res(EMAIL_INVALID);
		} else if (pwd.isEmpty()) {
			return res(PWD_EMPTY);
		} else if (byEmail(email) != null) {
			return res(EMAIL_TAKEN);
		}
		JsonObject o = res(OK);
		o.addProperty("addition", newUser(email, pwd).name);
		return o;
	}

	private JsonObject account(String path, Map<String, String> p, User u) {
		if (path.equals("user/logout")) {
			mTokens.remove(s(p, "tokenid"));
			return res(OK);
		} else if (path.equals("user/modifyname")) {
			String name = s(p, "username");
			User other = byName(name);
			String r = name.isEmpty() ? NAME_EMPTY : name.contains("@") ? NAME_BAD : other != null && other != u ? NAME_TAKEN : OK;
			if (r == OK) {
				u.name = name;
			}
			return res(r);
		}
		String old = s(p, "oldpassword"), pwd = s(p, "password");
		String r = old.isEmpty() ? OLD_PWD_EMPTY : pwd.isEmpty() ? PWD_EMPTY : !old.equalsIgnoreCase(u.md5) ? OLD_PWD_WRONG
				: pwd.equalsIgnoreCase(old) ? PWD_SAME : OK;
		if (r == OK) {
			u.md5 = pwd.toLowerCase(Locale.ROOT);
		}
		return res(r);
	}

	private JsonObject batchAdd(User u, String data) {
		String r = OK;
		try {
			for (JsonElement e : com.google.gson.JsonParser.parseString(data).getAsJsonArray()) {
				JsonObject item = e.getAsJsonObject();
				Device d = item.has("physical_id") ? mDevices.get(item.get("physical_id").getAsString()) : null;
				if (d == null || (d.owner != null && d.owner != u)) {
					r = d == null ? NO_DEVICE : OWNED;
					continue;
				}
				d.owner = u;
				for (String k : new String[] { "device_name", "device_scene", "device_description", "access_name", "access_password" }) {
					if (item.has(k)) {
						d.set.put(k, item.get(k).getAsString());
					}
				}
			}
		} catch (RuntimeException e) {
			r = BAD;
		}
		return res(r);
	}

	/** Settings only the owner changes: devmodify, devsetalarm, set_mute, devupdate, schedule_set/del. */
	private JsonObject ownerChange(String path, Map<String, String> p, Device d) {
		Map<String, String> change = new HashMap<String, String>();
		if (path.equals("device/devmodify")) {
			if (p.containsKey("time_zone")) {
				// The time-zone group also carries access_name=1 and dev_type=1; only the zone counts.
				if (!isZone(p.get("time_zone"))) {
					return res(BAD);
				}
				change.put("time_zone", p.get("time_zone"));
			} else if (p.containsKey("device_name")) {
				for (String k : new String[] { "device_name", "access_name", "access_password" }) {
					if (p.containsKey(k)) {
						change.put(k, p.get(k));
					}
				}
			}
			for (String k : INT_SETTINGS) {
				if (p.containsKey(k)) {
					if (!p.get(k).matches("\\d+")) {
						return res(BAD);
					}
					change.put(k, p.get(k));
				}
			}
		} else if (path.equals("device/devsetalarm")) {
			for (String k : new String[] { "device_ioalarm", "device_mdalarm", "device_videolostalarm", "alarm_email_switch", "alarm_interval" }) {
				if (p.containsKey(k) && !p.get(k).matches("\\d{1,10}")) {
					return res(BAD);
				}
			}
			for (String k : new String[] { "device_ioalarm", "device_mdalarm", "device_videolostalarm", "alarm_email_switch", "alarm_interval", "sensitivity", "alarm_email" }) {
				if (p.containsKey(k)) {
					change.put(k, p.get(k));
				}
			}
			if (change.containsKey("sensitivity") && !change.get("sensitivity").matches("[123]")
					|| change.containsKey("alarm_interval") && Long.parseLong(change.get("alarm_interval")) <= 0) {
				return res(BAD);
			}
			if (change.containsKey("alarm_email")) {
				for (String mail : change.get("alarm_email").split(",")) {
					if (!mail.isEmpty() && !EMAIL.matcher(mail).matches()) {
						return res(EMAIL_INVALID);
					}
				}
			}
		} else if (path.equals("device/set_mute")) {
			if (!s(p, "mute").matches("[01]")) {
				return res(BAD);
			}
			change.put("mute", s(p, "mute"));
		} else if (path.equals("device/devupdate")) {
			if (mFirmware == null || !mFirmware.equals(s(p, "version_latest")) || !mFirmwareUrl.equals(s(p, "update_url"))
					|| mFirmware.equals(current(d)) || d.upgradeTo != null || d.online != 1) {
				return res(BAD);
			}
			d.upgradeTo = mFirmware;
			d.upgradeDone = System.currentTimeMillis() + mUpgradeMillis;
			return res(OK);
		} else if (path.equals("device/schedule_set")) {
			return setSchedule(p, d);
		} else if (path.equals("device/schedule_del")) {
			for (Iterator<Schedule> it = mSchedules.iterator(); it.hasNext();) {
				Schedule sc = it.next();
				if (sc.d == d && String.valueOf(sc.id).equals(s(p, "schedule_id"))) {
					it.remove();
					return res(OK);
				}
			}
			return res(BAD);
		}
		if (change.isEmpty()) {
			return res(BAD);
		}
		d.set.putAll(change);
		return res(OK);
	}

	private JsonObject setSchedule(Map<String, String> p, Device d) {
		String off = s(p, "off_at"), on = s(p, "on_at");
		int repeat = num(p, "repeat_day", -1), flag = num(p, "flag", 0);
		if (!TIME.matcher(off).matches() || !TIME.matcher(on).matches() || repeat < 0 || repeat > 127) {
			return res(BAD);
		}
		Schedule sc = null;
		int count = 0;
		for (Schedule o : mSchedules) {
			count += o.d == d && o.flag == flag ? 1 : 0;
			if (o.d == d && p.containsKey("schedule_id") && String.valueOf(o.id).equals(p.get("schedule_id"))) {
				sc = o;
			}
		}
		if (sc == null) {
			if (p.containsKey("schedule_id") || count >= 5) {
				return res(BAD);
			}
			sc = new Schedule();
			sc.id = mNextId++;
			sc.d = d;
			sc.flag = flag;
			mSchedules.add(sc);
		}
		sc.off = off;
		sc.on = on;
		sc.repeat = repeat;
		JsonObject o = res(OK), data = new JsonObject();
		data.addProperty("schedule_id", String.valueOf(sc.id));
		o.add("data", data);
		return o;
	}

	private JsonObject shares(String path, Map<String, String> p, User u) {
		if (path.equals("device/shareoperate")) {
			Share sh = null;
			for (Share o : mShares) {
				sh = String.valueOf(o.id).equals(s(p, "id")) ? o : sh;
			}
			int t = num(p, "type", 0);
			if (sh == null || (t == 3 || t == 4 ? sh.to : sh.d.owner) != u) {
				return res(sh == null ? BAD : NOT_OWNER);
			}
			int from = t == 2 ? ACTIVE : t == 5 ? BLOCKED : t == 3 || t == 4 ? PENDING : -1;
			if (t != 1 && sh.state != from) {
				return res(BAD);
			}
			if (t == 1) {
				mShares.remove(sh);
			} else {
				sh.state = t == 2 ? BLOCKED : t == 4 ? REFUSED : ACTIVE;
			}
			return res(OK);
		}
		Device d = mDevices.get(s(p, "physical_id"));
		if (path.equals("device/sharelist")) {
			if (d != null && d.owner != u) {
				return res(NOT_OWNER);
			}
			List<JsonObject> items = new ArrayList<JsonObject>();
			for (Share sh : mShares) {
				if (sh.d.owner == u && (d == null || sh.d == d)) {
					JsonObject o = new JsonObject();
					o.addProperty("id", String.valueOf(sh.id));
					o.addProperty("physical_id", sh.d.pid);
					o.addProperty("from_email", u.email);
					o.addProperty("to_email", sh.to.email);
					o.addProperty("user_id", String.valueOf(sh.to.id));
					o.addProperty("is_owner", sh.state);
					items.add(o);
				}
			}
			return page(items, p);
		}
		User to = byEmail(s(p, "to_email"));
		if (d == null || d.owner != u) {
			return res(d == null ? NO_DEVICE : NOT_OWNER);
		} else if (to == null || to == u) {
			return res(to == null ? EMAIL_UNKNOWN : BAD);
		}
		Share sh = share(d, to);
		if (sh == null) {
			sh = new Share();
			sh.id = mNextId++;
			sh.d = d;
			sh.to = to;
			mShares.add(sh);
		} else if (sh.state != PENDING && sh.state != REFUSED) {
			return res(BAD);
		}
		sh.state = PENDING;
		return res(OK);
	}

	private JsonObject messages(String path, Map<String, String> p, User u) {
		String pid = s(p, "physical_id");
		List<Msg> seen = new ArrayList<Msg>();
		for (int i = mMsgs.size() - 1; i >= 0; i--) {
			Msg m = mMsgs.get(i);
			Share sh = share(m.d, u);
			if ((m.d.owner == u || sh != null && sh.state == ACTIVE) && !m.gone.contains(u) && (pid.isEmpty() || pid.equals(m.d.pid))) {
				seen.add(m);
			}
		}
		if (path.equals("message/msgdelete")) {
			List<Msg> del = new ArrayList<Msg>();
			for (String id : s(p, "id").split("-")) {
				for (Msg m : seen) {
					if (String.valueOf(m.id).equals(id)) {
						del.add(m);
					}
				}
			}
			if (del.isEmpty() || del.size() != s(p, "id").split("-").length) {
				return res(BAD);
			}
			for (Msg m : del) {
				m.gone.add(u);
			}
			return res(OK);
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Msg m : seen) {
			JsonObject o = new JsonObject(), urls = new JsonObject();
			StringBuilder list = new StringBuilder();
			for (int n = 1; n <= m.images.size(); n++) {
				list.append(n > 1 ? "," : "").append(baseUrl()).append("image/").append(m.id).append('/').append(n);
			}
			if (list.length() > 0) {
				urls.addProperty("1", list.toString());
			}
			o.addProperty("id", String.valueOf(m.id));
			o.addProperty("type", String.valueOf(m.type));
			o.addProperty("channel", String.valueOf(m.channel));
			o.addProperty("create_time", String.valueOf(m.time));
			o.addProperty("from_id", m.d.pid);
			o.addProperty("video_file_name", "");
			o.addProperty("url", "");
			o.addProperty("if_read", m.read.contains(u) ? "1" : "0");
			o.addProperty("image_url", urls.toString());
			items.add(o);
		}
		JsonObject r = page(items, p);
		// Listing a message marks it read for this user (no_read_num in devlist counts the rest).
		int start = Math.max(0, num(p, "start", 0));
		for (int i = start; i < Math.min(seen.size(), start + num(p, "count", 10)); i++) {
			seen.get(i).read.add(u);
		}
		return r;
	}

	private JsonObject records(String path, Map<String, String> p, Device d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		boolean storage = path.equals("device/storagelist");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Record r : records(d, storage ? -1 : num(p, "channel_id", 0), storage ? "" : s(p, "record_date"))) {
			JsonObject o = new JsonObject();
			o.addProperty("channel_id", r.channel);
			o.addProperty("start_time", f.format(new Date(r.start)));
			o.addProperty("end_time", f.format(new Date(r.end)));
			o.addProperty("record_type", r.type);
			items.add(o);
		}
		if (storage) {
			return page(items, p);
		}
		JsonObject o = res(OK);
		JsonArray data = new JsonArray();
		for (JsonObject item : items) {
			data.add(item);
		}
		o.addProperty("time_zone", d.set.get("time_zone"));
		o.add("data", data);
		o.addProperty("total", data.size());
		return o;
	}

	/** The device's cloud recordings, oldest first; channel -1 is every channel, date "yyyy-MM-dd" (UTC) or "" any day. */
	private List<Record> records(Device d, int channel, String date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Record> list = new ArrayList<Record>();
		for (Record r : mRecords) {
			if (r.d == d && (channel < 0 || r.channel == channel) && (date.isEmpty() || date.equals(f.format(new Date(r.start))))) {
				list.add(r);
			}
		}
		list.sort((a, b) -> Long.compare(a.start, b.start));
		return list;
	}

	private JsonObject item(Device d, User u, Share sh) {
		advance(d);
		JsonObject o = new JsonObject();
		StringBuilder to = new StringBuilder();
		for (Share s : mShares) {
			if (s.d == d && sh == null) {
				to.append(to.length() > 0 ? "," : "").append(s.to.email);
			}
		}
		int unread = 0;
		for (Msg m : mMsgs) {
			unread += m.d == d && !m.read.contains(u) && !m.gone.contains(u) ? 1 : 0;
		}
		o.addProperty("id", String.valueOf(sh == null ? d.id : sh.id));
		o.addProperty("physical_id", d.pid);
		for (String k : new String[] { "device_name", "device_description", "device_scene", "access_name", "access_password", "time_zone" }) {
			if (d.set.containsKey(k)) {
				o.addProperty(k, d.set.get(k));
			}
		}
		o.addProperty("device_channel", d.channels);
		o.addProperty("device_type", d.type);
		o.addProperty("device_version", d.version);
		o.addProperty("device_online", d.online);
		o.addProperty("device_extend_capacity", d.capacity);
		o.addProperty("device_upgrade", d.upgradeTo != null ? 1 : 0);
		o.addProperty("aes_key", d.aesKey);
		o.addProperty("owner_id", String.valueOf(d.owner.id));
		o.addProperty("is_owner", sh == null ? 1 : sh.state);
		o.addProperty("from_email", d.owner.email);
		o.addProperty("to_email", sh == null ? to.toString() : u.email);
		o.addProperty("no_read_num", unread);
		return o;
	}

	private static JsonObject schedule(Schedule sc) {
		JsonObject o = new JsonObject();
		o.addProperty("schedule_id", String.valueOf(sc.id));
		o.addProperty("repeat_day", String.valueOf(sc.repeat));
		o.addProperty("off_at", sc.off);
		o.addProperty("on_at", sc.on);
		return o;
	}

	/** Ends an upgrade whose time is up: the new version joins the ";" list of versions. */
	private static void advance(Device d) {
		if (d.upgradeTo != null && System.currentTimeMillis() >= d.upgradeDone) {
			d.version = d.version == null || d.version.isEmpty() ? d.upgradeTo : d.version + ";" + d.upgradeTo;
			d.upgradeTo = null;
		}
	}

	private static String current(Device d) {
		String[] v = String.valueOf(d.version).split(";");
		return v[v.length - 1];
	}

	/** The owner gives the device up: its shares, schedules and messages go, its settings return to defaults. */
	private void release(Device d) {
		for (Iterator<Share> it = mShares.iterator(); it.hasNext();) {
			if (it.next().d == d) {
				it.remove();
			}
		}
		for (Iterator<Schedule> it = mSchedules.iterator(); it.hasNext();) {
			if (it.next().d == d) {
				it.remove();
			}
		}
		for (Iterator<Msg> it = mMsgs.iterator(); it.hasNext();) {
			if (it.next().d == d) {
				it.remove();
			}
		}
		reset(d);
	}

	private Share share(Device d, User u) {
		for (Share sh : mShares) {
			if (sh.d == d && sh.to == u) {
				return sh;
			}
		}
		return null;
	}

	private User byEmail(String email) {
		for (User u : mUsers.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** The start/count slice of the items as "data", with their total as "addition". */
	private static JsonObject page(List<JsonObject> items, Map<String, String> p) {
		int start = Math.max(0, num(p, "start", 0)), count = Math.max(0, num(p, "count", 10));
		JsonArray data = new JsonArray();
		for (int i = start; i < Math.min(items.size(), start + count); i++) {
			data.add(items.get(i));
		}
		JsonObject o = res(OK);
		o.add("data", data);
		o.addProperty("addition", items.size());
		return o;
	}

	private static JsonObject res(String result) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		return o;
	}

	private static String s(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	private static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(s(p, key));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
