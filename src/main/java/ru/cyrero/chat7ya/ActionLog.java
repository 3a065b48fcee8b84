/*
 * Keeps a bounded diagnostic log of app events (screens, taps, app state, websocket, crashes,
 * network calls and connectivity) as JSON objects, kept in memory and saved to a file. Each
 * recorder builds an object with ev, adds cleaned fields, and passes it to add. Under one shared
 * lock, add appends the object, trims the log to MAX and writes the whole log to disk either at
 * once or after 8 unsaved events. init must run first: it loads the saved array and sets the
 * context that file() and flushLocked need, so nothing is saved before it. Network outcomes also
 * notify the registered hooks.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActionLog {
	/**
	 * Listeners for network outcomes: onNetOk runs on every netOk call, including quiet polling
	 * GETs, and onNetIoErr runs only when netErr gets a code of zero or less.
	 */
	interface Hook {
		void onNetOk();

		void onNetIoErr();
	}

	private static final String FILE = "action_log.json";
	/**
	 * Cap on the events kept in memory and on disk; the oldest are dropped first.
	 */
	static final int MAX = 200;

	/**
	 * Guards events, dirty, lastNet, lastVpn and the file writes; hooks is a copy-on-write list,
	 * so firing hooks needs no lock.
	 */
	private static final Object lock = new Object();
	private static Context app;

	private static final ArrayDeque<JSONObject> events = new ArrayDeque<>();
	/**
	 * Counts events added since the last successful write; add forces a write once this reaches 8.
	 */
	private static int dirty;

	/**
	 * The last reported network type and VPN flag, so that maybeNetType logs only changes; both
	 * are null until the first report and again after clear.
	 */
	private static String lastNet;
	private static Boolean lastVpn;

	private static final CopyOnWriteArrayList<Hook> hooks = new CopyOnWriteArrayList<>();

	/**
	 * Null hooks and hooks already in the list are ignored, so each hook fires once per event.
	 */
	static void addHook(Hook h) {
		if (h == null) return;
		if (!hooks.contains(h)) hooks.add(h);
	}

	static void removeHook(Hook h) {
		hooks.remove(h);
	}

	private ActionLog() {}

	/**
	 * Replaces the in-memory log with the saved one. A malformed file throws before any event is
	 * added, which leaves the log empty. If the file held more than MAX events, only the newest
	 * are kept, and dirty is reset because memory now matches disk.
	 */
	static void init(Context ctx) {
		if (ctx == null) return;
		synchronized (lock) {
			app = ctx.getApplicationContext();
			events.clear();
			try {
				File f = file();
				if (f.isFile()) {
					byte[] raw = readAll(f);
					if (raw.length > 0) {
						JSONArray a = new JSONArray(new String(raw, StandardCharsets.UTF_8));
						for (int i = 0; i < a.length(); i++) {
							JSONObject o = a.optJSONObject(i);
							if (o != null) events.addLast(o);
						}
						while (events.size() > MAX) events.removeFirst();
					}
				}
			} catch (Exception ignored) {}
			dirty = 0;
		}
	}

	/**
	 * Also forgets the last network state, so the next maybeNetType call logs again even if
	 * nothing changed.
	 */
	static void clear() {
		synchronized (lock) {
			events.clear();
			dirty = 0;
			lastNet = null;
			lastVpn = null;
			try {
				File f = file();
				if (f != null && f.isFile()) f.delete();
			} catch (Exception ignored) {}
		}
	}

	static void screen(boolean open, String name) {
		JSONObject o = ev(open ? "screen_open" : "screen_close");
		put(o, "screen", safeName(name));
		add(o, false);
	}

	static void tap(String action) {
		JSONObject o = ev("tap");
		put(o, "action", safeName(action));
		add(o, false);
	}

	static void appState(String state) {
		JSONObject o = ev("app");
		// Any value other than "bg", including null, is recorded as "fg".
		put(o, "state", "bg".equals(state) ? "bg" : "fg");
		add(o, true);
	}

	static void ws(String state, Throwable err) {
		JSONObject o = ev("ws");
		put(o, "state", safeName(state));
		if (err != null) put(o, "err", errClass(err));
		add(o, true);
	}

	static void crash(String summary) {
		JSONObject o = ev("crash");
		// Null becomes an empty string, and longer summaries are cut to 800 characters.
		put(o, "summary", summary == null ? "" : summary.length() > 800 ? summary.substring(0, 800) : summary);
		add(o, true);
	}

	/**
	 * The returned elapsedRealtime start is meant to be passed back to netOk or netErr for the
	 * "ms" field; quiet polling GETs still get a start time but no event.
	 */
	static long netStart(String method, String path) {
		long t0 = SystemClock.elapsedRealtime();
		if (quietGet(method, path)) return t0;
		JSONObject o = ev("net_start");
		put(o, "method", safeMethod(method));
		put(o, "path", safePath(path));
		add(o, false);
		return t0;
	}

	static void netOk(String method, String path, int code, long t0) {
		// Runs before the quiet check, so hooks hear of success even for requests that are not
		// logged.
		fireOk();
		if (quietGet(method, path)) return;
		JSONObject o = ev("net_ok");
		put(o, "method", safeMethod(method));
		put(o, "path", safePath(path));
		try {
			o.put("code", code);
			o.put("ms", ms(t0));
		} catch (Exception ignored) {}
		add(o, false);
	}

	static void netErr(String method, String path, int code, long t0, Throwable err) {
		// a non-positive code means no HTTP response was received
		if (code <= 0) fireIoErr();
		// Errors are never treated as quiet, and add(o, true) writes them to disk at once.
		JSONObject o = ev("net_err");
		put(o, "method", safeMethod(method));
		put(o, "path", safePath(path));
		try {
			o.put("code", code);
			o.put("ms", ms(t0));
		} catch (Exception ignored) {}
		if (err != null) put(o, "err", errClass(err));
		add(o, true);
	}

	static void netBanner(boolean show) {
		JSONObject o = ev(show ? "net_banner_on" : "net_banner_off");
		add(o, true);
	}

	private static void fireOk() {
		for (Hook h : hooks) {
			try {
				h.onNetOk();
			} catch (Exception ignored) {}
		}
	}

	private static void fireIoErr() {
		for (Hook h : hooks) {
			try {
				h.onNetIoErr();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * VPN is reported if the network has VPN transport or lacks the NOT_VPN capability. Ethernet
	 * counts as "wifi", and so does any other transport with internet access; no active network
	 * gives "none".
	 */
	static void maybeNetType(Context ctx) {
		try {
			Context c = ctx != null ? ctx : app;
			if (c == null) return;
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			String type = "none";
			boolean vpn = false;
			if (cm != null) {
				Network n = cm.getActiveNetwork();
				NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
				if (caps != null) {
					if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpn = true;
					if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) vpn = true;
					if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "wifi";
					else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "mobile";
					else if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) type = "wifi";
				}
			}
			synchronized (lock) {
				// Comparing and updating inside the lock keeps them together; for example, two
				// "wifi" reports with the same VPN flag log only the first, and a later "mobile"
				// report logs again.
				if (type.equals(lastNet) && lastVpn != null && lastVpn == vpn) return;
				lastNet = type;
				lastVpn = vpn;
			}
			JSONObject o = ev("net_type");
			put(o, "type", type);
			try {
				o.put("vpn", vpn);
			} catch (Exception ignored) {}
			add(o, false);
		} catch (Exception ignored) {}
	}

	/**
	 * Forces a write even when dirty is zero, then returns the current events in a new array.
	 */
	static JSONArray snapshot() {
		synchronized (lock) {
			flushLocked(true);
			JSONArray a = new JSONArray();
			for (JSONObject e : events) a.put(e);
			return a;
		}
	}

	static String errClass(Throwable e) {
		if (e == null) return null;
		String n = e.getClass().getSimpleName();
		// Anonymous classes have an empty simple name, so the full class name is used instead.
		if (n == null || n.isEmpty()) n = e.getClass().getName();
		return n.length() > 80 ? n.substring(0, 80) : n;
	}

	// strip query/fragment, collapse numeric and uuid/long-hex ID segments.
	static String safePath(String path) {
		if (path == null) return "";
		int q = path.indexOf('?');
		if (q >= 0) path = path.substring(0, q);
		int h = path.indexOf('#');
		if (h >= 0) path = path.substring(0, h);
		// For example, "/users/42/messages?x=1" becomes "/users/{id}/messages"; the lookahead
		// leaves a segment such as "/123abc" unchanged, so leading digits of a hex segment are not
		// replaced on their own.
		path = path.replaceAll("/[0-9]+(?![0-9a-fA-F-])", "/{id}");
		path = path.replaceAll("/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", "/{id}");
		// Hex runs of 16 or more characters, such as long tokens, are collapsed as well.
		path = path.replaceAll("/[0-9a-fA-F]{16,}", "/{id}");
		return path.length() > 160 ? path.substring(0, 160) : path;
	}

	static String versionLabel(Context ctx) {
		try {
			Context c = ctx != null ? ctx : app;
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return pi.versionName + " (" + pi.versionCode + ")";
		} catch (Exception e) {
			// Also reached when both contexts are null, because the null context throws.
			return "?";
		}
	}

	static String deviceLabel() {
		// Characters outside the listed set are removed and the model is cut to 40 characters; an
		// empty result gives, for example, "device android 33".
		String model = Build.MODEL != null ? Build.MODEL.replaceAll("[^A-Za-z0-9._\\- ]", "").trim() : "";
		if (model.length() > 40) model = model.substring(0, 40);
		return (model.isEmpty() ? "device" : model) + " android " + Build.VERSION.SDK_INT;
	}

	private static boolean quietGet(String method, String path) {
		if (method == null || !"GET".equalsIgnoreCase(method.trim())) return false;
		String p = safePath(path);
		// The match runs on the cleaned path, so "GET /chats/5/messages?after=9" becomes
		// "/chats/{id}/messages" and counts as quiet.
		return "/online".equals(p) || "/messages".equals(p) || p.endsWith("/messages") || "/contacts".equals(p) || p.endsWith("/online");
	}

	private static JSONObject ev(String e) {
		JSONObject o = new JSONObject();
		try {
			o.put("t", System.currentTimeMillis());
			o.put("e", e);
		} catch (Exception ignored) {}
		return o;
	}

	private static void put(JSONObject o, String k, String v) {
		if (v == null) return;
		try {
			o.put(k, v);
		} catch (Exception ignored) {}
	}

	private static String safeMethod(String m) {
		if (m == null) return "";
		String u = m.trim().toUpperCase();
		// The method is cut to 8 characters before non-letters are removed.
		if (u.length() > 8) u = u.substring(0, 8);
		return u.replaceAll("[^A-Z]", "");
	}

	private static String safeName(String s) {
		if (s == null) return "";
		String t = s.replaceAll("[^A-Za-z0-9._\\-]", "");
		return t.length() > 64 ? t.substring(0, 64) : t;
	}

	private static long ms(long t0) {
		long d = SystemClock.elapsedRealtime() - t0;
		// Clamped to zero in case t0 is later than now.
		return d >= 0 ? d : 0;
	}

	private static void add(JSONObject o, boolean flushNow) {
		synchronized (lock) {
			events.addLast(o);
			while (events.size() > MAX) events.removeFirst();
			dirty++;
			// Without flushNow a write happens every eighth event: seven taps stay in memory, and
			// the eighth triggers a write.
			if (flushNow || dirty >= 8) flushLocked(flushNow);
		}
	}

	/**
	 * Callers must hold lock. The log is written to a .tmp file, synced, then renamed over the
	 * target, so an interrupted write leaves the previous file in place. If writing throws, dirty
	 * keeps its count, so a later add tries again.
	 */
	private static void flushLocked(boolean force) {
		if (!force && dirty <= 0) return;
		if (app == null) return;
		try {
			JSONArray a = new JSONArray();
			for (JSONObject e : events) a.put(e);
			File f = file();
			if (f == null) return;
			File tmp = new File(f.getPath() + ".tmp");
			byte[] bytes = a.toString().getBytes(StandardCharsets.UTF_8);
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				out.write(bytes);
				out.flush();
				out.getFD().sync();
			}
			if (!tmp.renameTo(f)) {
				// fallback if rename cannot replace the existing file
				//noinspection ResultOfMethodCallIgnored
				f.delete();
				tmp.renameTo(f);
			}
			dirty = 0;
		} catch (Exception ignored) {}
	}

	private static File file() {
		if (app == null) return null;
		return new File(app.getFilesDir(), FILE);
	}

	private static byte[] readAll(File f) throws Exception {
		long n = f.length();
		// An empty file, or one over 512,000 bytes, gives an empty array, which init treats as
		// having no saved log.
		if (n <= 0 || n > 512_000) return new byte[0];
		byte[] b = new byte[(int) n];
		try (FileInputStream in = new FileInputStream(f)) {
			int off = 0;
			while (off < b.length) {
				int r = in.read(b, off, b.length - off);
				if (r < 0) break;
				off += r;
			}
		}
		return b;
	}
}
