/*
 * Stand-in for the app's cloud server: routing of <base>0/... and the account side (auth, password,
 * users/me, privacy, account removal, device registration and app privacy under dm/, push queues
 * under notifications/, profiles, follows, user search). The catalogue is in Catalog, files,
 * images and geocoding in Storage. Operations the app may send but this stand-in doesn't model
 * answer 200 with {}.
 */
package com.peltenor.stubserver;

import com.peltenor.stubserver.CloudServer.Call;
import com.peltenor.stubserver.CloudServer.Reply;
import com.peltenor.stubserver.State.Device;
import com.peltenor.stubserver.State.User;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {

	private static final String[] PROFILE_KEYS = { "fullname", "motto", "home_website", "about_me", "location",
			"gender", "status", "language", "timezone", "birthday", "geo", "avatar", "avatar_large" };

	private final State state;
	private final Catalog catalog;
	private final Storage storage;

	Api(State state) {
		this.state = state;
		this.catalog = new Catalog(state);
		this.storage = new Storage(state);
	}

	String recoveryCode(String email) {
		synchronized (state) {
			for (Map.Entry<String, Integer> entry : state.recovery.entrySet()) {
				User user = state.users.get(entry.getValue());
				if (user != null && user.email.equalsIgnoreCase(email)) return entry.getKey();
			}
			return null;
		}
	}

	Reply serve(Call c) throws Exception {
		synchronized (state) {
			if ("img".equals(c.seg(0))) return storage.image(c);
			if ("maps".equals(c.seg(0)) && "geocode".equals(c.seg(2))) return storage.geocode(c);
			if (!"0".equals(c.seg(0))) return Reply.error(404, "no such path");
			c.path.remove(0);
			Integer me = c.token == null ? null : state.tokens.get(c.token);
			if (me != null && !state.users.containsKey(me)) me = null;
			return route(c, me);
		}
	}

	private Reply route(Call c, Integer me) throws Exception {
		String op = c.seg(0);
		boolean get = "GET".equals(c.method), post = "POST".equals(c.method);
		if ("auth".equals(op) && post) return auth(c);
		if ("password".equals(op) && "recover".equals(c.seg(1)) && post) return recover(c);
		if ("appcurl".equals(op) || "apps".equals(op) || "app".equals(op)
				|| (c.path.size() == 3 && "comments".equals(c.seg(2)))) {
			return catalog.route(c, me);
		}
		if ("users".equals(op) && c.path.size() == 1 && post) return profiles(c, me);
		if ("users".equals(op) && !"me".equals(c.seg(1)) && get) return userInfo(c, me, c.seg(1));
		if ("search".equals(op) && "user".equals(c.seg(1)) && get) return searchUsers(c, me);
		if (me == null) {
			return Reply.error(401, "login needed");
		}
		// below: only with a login
		if ("password".equals(op) && "change".equals(c.seg(1)) && post) return changePassword(c, me);
		if ("users".equals(op) && c.path.size() >= 2) return myAccount(c, me);
		if ("dm".equals(op)) return device(c, me);
		if ("notifications".equals(op)) return notifications(c, me);
		if ("follow".equals(op) && c.path.size() == 2) return follow(c, me);
		if ("metadata".equals(op) || "files".equals(op)) return storage.files(c, me);
		return Reply.ok();
	}

	// ---- auth and password

	private Reply auth(Call c) throws Exception {
		JSONObject p = c.json();
		String method = p.optString("method", "login");
		String email = p.optString("email", "").trim(), username = p.optString("username", "").trim();
		String password = p.optString("password", "");
		if ("signup".equals(method)) {
			if (email.isEmpty() || username.isEmpty() || password.isEmpty()) return Reply.error(400, "username, email and password needed");
			if (byLogin(email) != null || byLogin(username) != null) return Reply.error(409, "username or email taken");
			return session(newUser(username, email, password), "registration");
		}
		User user = byLogin(email.isEmpty() ? username : email);
		if (!"google".equals(method) && !"facebook".equals(method)) {
			if (user == null || !user.password.equals(password)) return Reply.error(401, "invalid login");
			return session(user, "login");
		}
		// Google and Facebook: a token already tied to a user, else the account it names
		String ext = method + ":" + p.optString("accessToken", "");
		if (p.optString("accessToken", "").isEmpty()) return Reply.error(400, "accessToken needed");
		Integer linked = state.extTokens.get(ext);
		if (linked != null && state.users.containsKey(linked)) return session(state.users.get(linked), "login");
		String mode = "login";
		// Google vouches with the token for its account's e-mail, sent as the e-mail
		boolean vouched = user != null && "google".equals(method) && !email.isEmpty() && password.isEmpty();
		if (user != null && (vouched || !password.isEmpty())) {
			if (!vouched && !user.password.equals(password)) return Reply.error(401, "invalid login");
		} else if (user == null && !password.isEmpty() && email.contains("@")) {
			if (!username.isEmpty() && byLogin(username) != null) return Reply.error(409, "username taken");
			user = newUser(username.isEmpty() ? freeName(email.substring(0, email.indexOf('@'))) : username, email, password);
			mode = "registration";
		} else {
			JSONObject hint = new JSONObject();
			if (!email.isEmpty()) hint.put("email", email);
			String name = !username.isEmpty() ? username : email.contains("@") ? freeName(email.substring(0, email.indexOf('@'))) : "";
			if (!name.isEmpty()) hint.put("username", name);
			JSONObject error = new JSONObject().put("code", 404).put("message", "no account for this token").put("hint", hint);
			return new Reply(404, new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8), "application/json");
		}
		state.extTokens.put(ext, user.id);
		return session(user, mode);
	}

	private Reply session(User user, String mode) throws Exception {
		String token = state.newToken();
		state.tokens.put(token, user.id);
		return Reply.json(new JSONObject().put("token", token).put("method", mode));
	}

	private User newUser(String username, String email, String password) {
		User user = new User();
		user.id = state.nextUserId++;
		user.username = username;
		user.email = email;
		user.password = password;
		user.registered = System.currentTimeMillis();
		state.users.put(user.id, user);
		return user;
	}

	private User byLogin(String login) {
		for (User user : state.users.values()) {
			if (user.email.equalsIgnoreCase(login) || user.username.equalsIgnoreCase(login)) return user;
		}
		return null;
	}

	private String freeName(String name) {
		String free = name;
		for (int i = 2; byLogin(free) != null; i++) free = name + i;
		return free;
	}

	private Reply recover(Call c) throws Exception {
		JSONObject p = c.json();
		if (p.has("token")) {
			Integer id = state.recovery.get(p.getString("token").trim());
			if (id == null || !state.users.containsKey(id)) return Reply.error(401, "invalid code");
			if (p.optString("password", "").isEmpty()) return Reply.error(400, "password needed");
			state.recovery.remove(p.getString("token").trim());
			state.users.get(id).password = p.getString("password");
			return session(state.users.get(id), "login");
		}
		User user = byLogin(p.optString("email", "").trim());
		if (user == null || !user.email.equalsIgnoreCase(p.optString("email", "").trim())) return Reply.error(404, "no such e-mail");
		String code = state.newCode();
		state.recovery.put(code, user.id);
		System.out.println("Password recovery code for " + user.email + ": " + code);
		return Reply.ok();
	}

	private Reply changePassword(Call c, int me) throws Exception {
		JSONObject p = c.json();
		User user = state.users.get(me);
		if (!user.password.equals(p.optString("password", ""))) return Reply.error(401, "wrong password");
		if (p.optString("newPassword", "").isEmpty()) return Reply.error(400, "newPassword needed");
		user.password = p.getString("newPassword");
		return Reply.ok();
	}

	// ---- users

	private Reply profiles(Call c, Integer me) throws Exception {
		JSONArray ids = c.json().optJSONArray("ids");
		JSONArray result = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			User user = state.users.get(toInt(ids.optString(i)));
			if (user != null) result.put(state.userJson(user, c.base, me));
		}
		return Reply.json(new JSONObject().put("result", result));
	}

	private Reply userInfo(Call c, Integer me, String id) throws Exception {
		User user = state.users.get(toInt(id));
		if (user == null) return Reply.error(404, "no such user");
		String what = c.seg(2);
		if (what.isEmpty()) return Reply.json(state.userJson(user, c.base, me));
		if ("followers".equals(what)) return Reply.json(new JSONObject().put("result", new JSONArray(state.followersOf(user.id))));
		if ("following".equals(what)) return Reply.json(new JSONObject().put("result", new JSONArray(user.following)));
		if ("apps".equals(what)) {
			JSONArray ids = new JSONArray();
			for (int app : state.appsOf(user.id, me != null && me == user.id)) ids.put(app);
			return Reply.json(new JSONObject().put("appIDs", ids));
		}
		if ("devices".equals(what)) return devices(user.id);
		return Reply.ok();
	}

	private Reply devices(int user) throws Exception {
		JSONArray list = new JSONArray();
		for (Device device : state.devices.values()) {
			if (device.user == user) list.put(new JSONObject().put("platformType", device.platformType).put("model", device.model));
		}
		return Reply.json(new JSONObject().put("devices", list));
	}

	private Reply myAccount(Call c, int me) throws Exception {
		String id = c.seg(1);
		if (!"me".equals(id) && toInt(id) != me) {
			return "GET".equals(c.method) ? userInfo(c, me, id) : Reply.error(401, "not your account");
		}
		User user = state.users.get(me);
		String what = c.seg(2);
		if ("DELETE".equals(c.method) && what.startsWith("password=")) return removeAccount(user, what.substring(9));
		if ("social".equals(what)) return social(c, user);
		if ("avatar".equals(what) && "PUT".equals(c.method)) return storage.putAvatar(c, me);
		if (!what.isEmpty() || "GET".equals(c.method)) return userInfo(c, me, Integer.toString(me));
		if (!"POST".equals(c.method)) return Reply.ok();
		JSONObject p = c.json();
		for (String key : new String[] { "username", "email" }) {
			if (!p.has(key)) continue;
			String value = p.getString(key).trim();
			User other = byLogin(value);
			if (value.isEmpty() || ("email".equals(key) && !value.contains("@"))) return Reply.error(400, "bad " + key);
			if (other != null && other != user) return Reply.error(409, key + " taken");
		}
		if (p.has("username")) user.username = p.getString("username").trim();
		if (p.has("email")) user.email = p.getString("email").trim();
		if (p.has("birthdayDate") && !p.has("birthday")) {
			try {
				user.profile.put("birthday", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
						.parse(p.getString("birthdayDate")).getTime());
			} catch (ParseException e) {
				return Reply.error(400, "bad birthdayDate");
			}
		}
		for (String key : PROFILE_KEYS) {
			if (p.has(key)) user.profile.put(key, p.get(key));
		}
		return Reply.ok();
	}

	private Reply social(Call c, User user) throws Exception {
		if (user.social == null) {
			JSONObject facebook = new JSONObject();
			for (String key : new String[] { "first_sync", "install_apps", "like", "review" }) facebook.put(key, false);
			user.social = new JSONObject().put("facebook", facebook);
		}
		JSONObject sent = "POST".equals(c.method) ? c.json().optJSONObject("facebook") : null;
		for (Iterator<String> keys = sent == null ? Collections.<String>emptyIterator() : sent.keys(); keys.hasNext(); ) {
			String key = keys.next();
			user.social.getJSONObject("facebook").put(key, sent.optBoolean(key));
		}
		return Reply.json(user.social);
	}

	private Reply removeAccount(User user, String md5) throws Exception {
		// the app sends the MD5 of the password's ISO-8859-1 bytes as lower-case hex
		if (!Storage.md5(user.password.getBytes(StandardCharsets.ISO_8859_1)).equalsIgnoreCase(md5)) {
			return Reply.error(401, "wrong password");
		}
		int id = user.id;
		state.users.remove(id);
		state.tokens.values().removeAll(Collections.singleton(id));
		state.extTokens.values().removeAll(Collections.singleton(id));
		state.recovery.values().removeAll(Collections.singleton(id));
		for (User other : state.users.values()) other.following.remove(id);
		for (Iterator<Device> it = state.devices.values().iterator(); it.hasNext(); ) {
			if (it.next().user == id) it.remove();
		}
		for (Map<Integer, Integer> appVotes : state.votes.values()) appVotes.remove(id);
		for (Iterator<State.Feed> it = state.feeds.iterator(); it.hasNext(); ) {
			State.Feed feed = it.next();
			if (feed.user == id) it.remove();
			else for (Iterator<State.Comment> ct = feed.comments.iterator(); ct.hasNext(); ) {
				if (ct.next().user == id) ct.remove();
			}
		}
		storage.forget(id);
		return Reply.ok();
	}

	private Reply searchUsers(Call c, final Integer me) throws Exception {
		String q = c.param("q") == null ? "" : c.param("q").toLowerCase(Locale.US).trim();
		List<Integer> platforms = Catalog.ints(c.param("platforms"));
		List<Integer> categories = Catalog.ints(c.param("categories"));
		List<User> found = new ArrayList<User>();
		for (User user : state.users.values()) {
			String text = (user.username + " " + user.profile.optString("fullname") + " " + user.profile.optString("location")
					+ " " + user.profile.optString("motto") + " " + user.profile.optString("about_me")).toLowerCase(Locale.US);
			boolean match = true;
			for (String word : q.split("\\s+")) match &= text.contains(word);
			if (!platforms.isEmpty()) {
				boolean has = false;
				for (Device device : state.devices.values()) has |= device.user == user.id && platforms.contains(device.platformType);
				match &= has;
			}
			if (!categories.isEmpty()) {
				boolean has = false;
				for (int app : state.appsOf(user.id, false)) has |= catalog.inCategories(state.apps.get(app), categories);
				match &= has;
			}
			if (match) found.add(user);
		}
		final String order = c.param("order") == null ? "pi" : c.param("order").split("[+ ]")[0];
		Collections.sort(found, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				if ("register".equals(order)) return Long.compare(b.registered, a.registered);
				if ("alpha".equals(order)) return name(a).compareToIgnoreCase(name(b));
				if ("score".equals(order)) return state.score(b.id) - state.score(a.id);
				return state.followersOf(b.id).size() - state.followersOf(a.id).size();
			}
		});
		int size = c.intParam("size", 20), from = (Math.max(c.intParam("page", 1), 1) - 1) * size;
		JSONArray result = new JSONArray();
		for (int i = from; i < found.size() && i < from + size; i++) result.put(state.userJson(found.get(i), c.base, me));
		return Reply.json(new JSONObject().put("total", found.size()).put("result", result));
	}

	private static String name(User user) {
		String fullname = user.profile.optString("fullname", "");
		return fullname.isEmpty() ? user.username : fullname;
	}

	private Reply follow(Call c, int me) throws Exception {
		User target = state.users.get(toInt(c.seg(1)));
		User user = state.users.get(me);
		if (target == null) return Reply.error(404, "no such user");
		if ("DELETE".equals(c.method)) {
			return user.following.remove(target.id) ? Reply.ok() : Reply.error(404, "not followed");
		}
		if (target.id == me || user.following.contains(target.id)) return Reply.error(409, "already followed");
		user.following.add(target.id);
		return Reply.ok();
	}

	// ---- devices (dm/) and push (notifications/)

	/** The device with this id, registered to me when new (or null unless create); null when it is someone else's. */
	private Device myDevice(String uuid, int me, boolean create) {
		Device device = state.devices.get(uuid);
		if (device == null && !create) {
			return null;
		}
		if (device == null) {
			device = new Device();
			device.uuid = uuid;
			device.user = me;
			state.devices.put(uuid, device);
		}
		return device.user == me ? device : null;
	}

	private Reply device(Call c, int me) throws Exception {
		if (c.path.size() == 1) return devices(me);
		String what = c.seg(2);
		JSONObject p = "POST".equals(c.method) ? c.json() : new JSONObject();
		if ("register".equals(what)) {
			Device device = state.devices.get(c.seg(1));
			if (device != null && device.user != me) {
				// the phone now belongs to another account
				state.devices.remove(device.uuid);
			}
			device = myDevice(c.seg(1), me, true);
			device.model = p.optString("model", device.model);
			device.manufacturer = p.optString("manufacturer", device.manufacturer);
			device.firmware = p.optString("firmwareVersion", device.firmware);
			device.platformType = toInt(p.optString("platformType", Integer.toString(device.platformType)));
			device.store = toInt(p.optString("store", Integer.toString(device.store)));
			return Reply.ok();
		}
		Device device = myDevice(c.seg(1), me, "POST".equals(c.method));
		if (device == null && state.devices.containsKey(c.seg(1))) return Reply.error(404, "not your device");
		if (device == null) device = new Device();
		if ("applications".equals(what)) {
			JSONArray hidden = new JSONArray(), appIds = new JSONArray();
			for (int id : device.hidden) hidden.put(Integer.toString(id));
			for (int id : device.apps) appIds.put(Integer.toString(id));
			return Reply.json(new JSONObject().put("hiddenApps", hidden).put("appIDs", appIds));
		}
		if ("privacy".equals(what)) {
			for (int id : ints(p.optJSONArray("hiddenApps"))) device.hidden.add(id);
			for (int id : ints(p.optJSONArray("publicApps"))) device.hidden.remove(id);
			return Reply.ok();
		}
		if ("addAppByMarketID".equals(what)) return addApps(device, p.optJSONArray("marketIDs"));
		if ("deleteAppByAppID".equals(what)) {
			for (int id : ints(p.optJSONArray("appIDs"))) {
				device.apps.remove(id);
				device.hidden.remove(id);
			}
			return Reply.ok();
		}
		return Reply.ok();
	}

	/** Adds the known apps among the store ids, tells which app ids they are, and makes a feed item. */
	private Reply addApps(Device device, JSONArray marketIds) throws Exception {
		JSONArray result = new JSONArray();
		State.Feed feed = null;
		boolean first = device.apps.isEmpty();
		for (int i = 0; marketIds != null && i < marketIds.length(); i++) {
			for (JSONObject app : state.apps.values()) {
				if (!app.getString("marketId").equals(marketIds.getString(i))) continue;
				result.put(new JSONObject().put("id", app.getInt("id")).put("marketId", marketIds.getString(i)));
				if (device.apps.add(app.getInt("id"))) {
					if (feed == null) {
						feed = state.addFeed(first ? "first_sync" : "install_apps", device.user, 0, null, null, 0, System.currentTimeMillis());
					}
					feed.apps.add(app.getInt("id"));
				}
			}
		}
		return Reply.json(new JSONObject().put("result", result));
	}

	private Reply notifications(Call c, int me) throws Exception {
		if ("sendmessage".equals(c.seg(2))) return sendMessage(c, me);
		Device device = myDevice(c.seg(1), me, "POST".equals(c.method));
		if (device == null && state.devices.containsKey(c.seg(1))) return Reply.error(404, "not your device");
		if (device == null) device = new Device();
		String what = c.seg(2);
		if ("register".equals(what)) {
			device.pushId = c.json().optString("pushId", "");
			return Reply.ok();
		}
		if (what.isEmpty() && "DELETE".equals(c.method)) {
			device.pushId = null;
			return Reply.ok();
		}
		if (!"messages".equals(what)) return Reply.ok();
		String tx = c.seg(3);
		if (tx.isEmpty()) {
			JSONObject reply = new JSONObject().put("messages", new JSONArray(device.messages));
			if (!device.messages.isEmpty()) {
				tx = state.newToken();
				device.unconfirmed.put(tx, new ArrayList<JSONObject>(device.messages));
				device.messages.clear();
				reply.put("transactionId", tx);
			}
			return Reply.json(reply);
		}
		List<JSONObject> sent = "DELETE".equals(c.method) ? device.unconfirmed.remove(tx) : device.unconfirmed.get(tx);
		if (sent == null) return Reply.error(404, "no such transaction");
		return Reply.json(new JSONObject().put("transactionId", tx).put("messages", new JSONArray(sent)));
	}

	/** Queues a message for a device id, or for every device of a user id. */
	private Reply sendMessage(Call c, int me) throws Exception {
		JSONObject p = c.json();
		JSONObject message = new JSONObject().put("sender", Integer.toString(me)).put("cmd", p.optString("command", ""))
				.put("activate", p.optBoolean("activate", false)).put("issued", toLong(p.optString("sendTime", ""), System.currentTimeMillis()))
				.put("data", p.optString("data", "")).put("appId", p.optString("appId", ""));
		int queued = 0;
		for (Device device : state.devices.values()) {
			if (device.uuid.equals(c.seg(1)) || Integer.toString(device.user).equals(c.seg(1))) {
				device.messages.add(message);
				queued++;
			}
		}
		return queued == 0 ? Reply.error(404, "no such device") : Reply.ok();
	}

	// ---- helpers

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static long toLong(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static List<Integer> ints(JSONArray array) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; array != null && i < array.length(); i++) {
			int id = toInt(array.optString(i));
			if (id >= 0) list.add(id);
		}
		return list;
	}
}
