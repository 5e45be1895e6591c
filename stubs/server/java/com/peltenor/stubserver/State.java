/*
 * Stand-in for the app's cloud server: its state in memory, seeded once from stubserver/data.json
 * (categories, apps, users with devices and follows, feed items with comments, places for the
 * geocoding stand-in) and then changed only by requests. Counts (likes, reviews, shares, rating,
 * popularity) are computed from this state when asked, and the JSON shapes are the ones the
 * app's readers take apart. Callers hold the State's lock.
 */
package com.peltenor.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class State {

	static final class User {
		int id;
		String username, email, password;
		long registered;
		/** Profile fields as the app sends and reads them (fullname, motto, avatar, birthday, ...). */
		final JSONObject profile = new JSONObject();
		final Set<Integer> following = new LinkedHashSet<Integer>();
		JSONObject social;
	}

	static final class Device {
		String uuid, model, manufacturer, firmware, pushId;
		int user, platformType, store;
		final Set<Integer> apps = new LinkedHashSet<Integer>();
		final Set<Integer> hidden = new LinkedHashSet<Integer>();
		/** Push messages not fetched yet, and fetched ones waiting for their confirmation. */
		final List<JSONObject> messages = new ArrayList<JSONObject>();
		final Map<String, List<JSONObject>> unconfirmed = new LinkedHashMap<String, List<JSONObject>>();
	}

	static final class Feed {
		long id, date;
		String type, title, text;
		int user, app;
		double rating;
		final List<Integer> apps = new ArrayList<Integer>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	static final class Comment {
		long id, date;
		int user;
		String text;
	}

	final Map<Integer, String> categoryNames = new LinkedHashMap<Integer, String>();
	/** Subcategory id to its parent; top-level ids are absent. */
	final Map<Integer, Integer> parentOf = new HashMap<Integer, Integer>();
	final Map<Integer, JSONObject> apps = new LinkedHashMap<Integer, JSONObject>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Google and Facebook tokens already tied to a user. */
	final Map<String, Integer> extTokens = new HashMap<String, Integer>();
	/** Password recovery codes to user ids. */
	final Map<String, Integer> recovery = new HashMap<String, Integer>();
	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	final List<Feed> feeds = new ArrayList<Feed>();
	/** App id to (user id to +1 for a like, -1 for "it sucks"). */
	final Map<Integer, Map<Integer, Integer>> votes = new HashMap<Integer, Map<Integer, Integer>>();
	final List<JSONObject> places = new ArrayList<JSONObject>();
	JSONArray categoryTree;
	int nextUserId = 1;
	long nextFeedId = 1, nextCommentId = 1;
	private final SecureRandom random = new SecureRandom();

	static State load() throws IOException {
		InputStream in = State.class.getResourceAsStream("/stubserver/data.json");
		if (in == null) {
			throw new IllegalStateException("stubserver/data.json is not on the class path");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		State state = new State();
		try {
			state.seed(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException("stubserver/data.json: " + e, e);
		}
		return state;
	}

	private void seed(JSONObject data) throws Exception {
		long now = System.currentTimeMillis();
		categoryTree = data.getJSONArray("categories");
		for (int i = 0; i < categoryTree.length(); i++) {
			JSONObject category = categoryTree.getJSONObject(i);
			categoryNames.put(category.getInt("id"), category.getString("name"));
			JSONArray subs = category.optJSONArray("subcategories");
			for (int j = 0; subs != null && j < subs.length(); j++) {
				categoryNames.put(subs.getJSONObject(j).getInt("id"), subs.getJSONObject(j).getString("name"));
				parentOf.put(subs.getJSONObject(j).getInt("id"), category.getInt("id"));
			}
		}
		JSONArray appList = data.getJSONArray("apps");
		for (int i = 0; i < appList.length(); i++) {
			apps.put(appList.getJSONObject(i).getInt("id"), appList.getJSONObject(i));
		}
		JSONArray userList = data.getJSONArray("users");
		for (int i = 0; i < userList.length(); i++) {
			JSONObject seed = userList.getJSONObject(i);
			User user = new User();
			user.id = seed.getInt("id");
			user.username = seed.getString("username");
			user.email = seed.getString("email");
			user.password = seed.getString("password");
			user.registered = parseDay(seed.getString("registered"));
			for (String key : new String[] { "fullname", "avatar", "location", "motto", "about_me", "home_website",
					"gender", "status", "language", "timezone" }) {
				user.profile.put(key, seed.optString(key, ""));
			}
			user.profile.put("avatar_large", seed.optString("avatar", ""));
			if (seed.optString("birthday", "").length() > 0) {
				user.profile.put("birthday", parseDay(seed.getString("birthday")));
			}
			addAll(user.following, seed.optJSONArray("following"));
			JSONArray sucks = seed.optJSONArray("sucks");
			for (int j = 0; sucks != null && j < sucks.length(); j++) {
				vote(sucks.getInt(j), user.id, -1);
			}
			JSONArray seedDevices = seed.optJSONArray("devices");
			for (int j = 0; seedDevices != null && j < seedDevices.length(); j++) {
				JSONObject d = seedDevices.getJSONObject(j);
				Device device = new Device();
				device.uuid = d.getString("uuid");
				device.user = user.id;
				device.model = d.optString("model", "");
				device.manufacturer = d.optString("manufacturer", "");
				device.platformType = d.optInt("platformType", 0);
				device.store = d.optInt("store", 0);
				addAll(device.apps, d.optJSONArray("apps"));
				addAll(device.hidden, d.optJSONArray("hiddenApps"));
				devices.put(device.uuid, device);
			}
			users.put(user.id, user);
			nextUserId = Math.max(nextUserId, user.id + 1);
		}
		JSONArray feedList = data.getJSONArray("feeds");
		for (int i = 0; i < feedList.length(); i++) {
			JSONObject seed = feedList.getJSONObject(i);
			long date = now - seed.getLong("minutesAgo") * 60000L;
			Feed feed = addFeed(seed.getString("type"), seed.getInt("user"), seed.optInt("app", 0),
					seed.optString("title", null), seed.optString("text", null), seed.optDouble("rating", 0), date);
			addAll(feed.apps, seed.optJSONArray("apps"));
			if ("like".equals(feed.type)) {
				vote(feed.app, feed.user, 1);
			}
			JSONArray comments = seed.optJSONArray("comments");
			for (int j = 0; comments != null && j < comments.length(); j++) {
				JSONObject c = comments.getJSONObject(j);
				addComment(feed, c.getInt("user"), c.getString("text"), now - c.getLong("minutesAgo") * 60000L);
			}
		}
		JSONArray placeList = data.getJSONArray("places");
		for (int i = 0; i < placeList.length(); i++) {
			places.add(placeList.getJSONObject(i));
		}
	}

	private static void addAll(Collection<Integer> set, JSONArray ids) throws Exception {
		for (int i = 0; ids != null && i < ids.length(); i++) {
			set.add(ids.getInt(i));
		}
	}

	static long parseDay(String day) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(day).getTime();
	}

	String newToken() {
		return new BigInteger(130, random).toString(32);
	}

	String newCode() {
		return String.format(Locale.US, "%06d", random.nextInt(1000000));
	}

	Feed addFeed(String type, int user, int app, String title, String text, double rating, long date) {
		Feed feed = new Feed();
		feed.id = nextFeedId++;
		feed.type = type;
		feed.user = user;
		feed.app = app;
		feed.title = title;
		feed.text = text;
		feed.rating = rating;
		feed.date = date;
		feeds.add(feed);
		return feed;
	}

	Comment addComment(Feed feed, int user, String text, long date) {
		Comment comment = new Comment();
		comment.id = nextCommentId++;
		comment.user = user;
		comment.text = text;
		comment.date = date;
		feed.comments.add(comment);
		return comment;
	}

	void vote(int app, int user, int value) {
		Map<Integer, Integer> appVotes = votes.get(app);
		if (appVotes == null) {
			votes.put(app, appVotes = new HashMap<Integer, Integer>());
		}
		appVotes.put(user, value);
	}

	int myVote(int app, Integer user) {
		Map<Integer, Integer> appVotes = votes.get(app);
		Integer value = appVotes == null || user == null ? null : appVotes.get(user);
		return value == null ? 0 : value;
	}

	int countVotes(int app, int value) {
		int count = 0;
		Map<Integer, Integer> appVotes = votes.get(app);
		if (appVotes != null) {
			for (int v : appVotes.values()) {
				if (v == value) count++;
			}
		}
		return count;
	}

	List<Feed> feedsOf(int app, String type) {
		List<Feed> list = new ArrayList<Feed>();
		for (Feed feed : feeds) {
			if (feed.app == app && (type == null || type.equals(feed.type))) list.add(feed);
		}
		return list;
	}

	Feed find(int app, String type, Integer user) {
		for (Feed feed : feedsOf(app, type)) {
			if (user != null && feed.user == user) return feed;
		}
		return null;
	}

	/** The store rating, with every review's rating counted in. */
	double rating(JSONObject app) {
		double sum = app.optDouble("rating", 0) * app.optInt("ratingCount", 0);
		int count = app.optInt("ratingCount", 0);
		for (Feed review : feedsOf(app.optInt("id"), "review")) {
			if (review.rating > 0) {
				sum += review.rating;
				count++;
			}
		}
		return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
	}

	/** The apps on a user's devices; hidden ones only for the user. */
	Set<Integer> appsOf(int user, boolean withHidden) {
		Set<Integer> list = new LinkedHashSet<Integer>();
		Set<Integer> hidden = new LinkedHashSet<Integer>();
		for (Device device : devices.values()) {
			if (device.user == user) {
				list.addAll(device.apps);
				hidden.addAll(device.hidden);
			}
		}
		if (!withHidden) list.removeAll(hidden);
		return list;
	}

	List<Integer> usersOf(int app) {
		List<Integer> list = new ArrayList<Integer>();
		for (User user : users.values()) {
			if (appsOf(user.id, false).contains(app)) list.add(user.id);
		}
		return list;
	}

	List<Integer> followersOf(int user) {
		List<Integer> list = new ArrayList<Integer>();
		for (User other : users.values()) {
			if (other.following.contains(user)) list.add(other.id);
		}
		return list;
	}

	/** Popularity: users, votes, reviews, shares and store downloads. */
	double popularity(JSONObject app) {
		int id = app.optInt("id");
		return usersOf(id).size() * 10 + countVotes(id, 1) * 5 - countVotes(id, -1) * 5
				+ feedsOf(id, "review").size() * 3 + feedsOf(id, "share").size() * 2
				+ Math.log10(app.optDouble("downloadsCount", 0) + 1);
	}

	/** Time of the latest activity on the app, else its publishing date. */
	long lastActivity(JSONObject app) throws Exception {
		long last = parseDay(app.getString("published"));
		for (Feed feed : feeds) {
			if (feed.app == app.optInt("id") || feed.apps.contains(app.optInt("id"))) last = Math.max(last, feed.date);
		}
		return last;
	}

	/** A user's activity score and the rank shown for it. */
	int score(int user) {
		int score = followersOf(user).size() * 2;
		for (Feed feed : feeds) {
			if (feed.user == user) score++;
		}
		return score;
	}

	static String img(String base, String nameOrUrl) {
		return nameOrUrl == null || nameOrUrl.isEmpty() || nameOrUrl.contains("://") ? nameOrUrl
				: base + "img/" + nameOrUrl + ".png";
	}

	JSONArray categoryRefs(JSONArray ids) throws Exception {
		JSONArray refs = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			refs.put(new JSONObject().put("id", ids.getInt(i)).put("name", categoryNames.get(ids.getInt(i))));
		}
		return refs;
	}

	/** An app as search results, app lists and tiles read it. */
	JSONObject appJson(JSONObject app, String base, Integer viewer, boolean withLikes) throws Exception {
		int id = app.getInt("id");
		int reviews = feedsOf(id, "review").size();
		JSONObject json = new JSONObject()
				.put("id", id)
				.put("title", app.getString("title"))
				.put("icon", img(base, app.getString("icon")))
				.put("platform", Integer.toString(app.getInt("platform")))
				.put("store", app.getInt("store"))
				.put("marketId", app.getString("marketId"))
				.put("price", app.getString("price"))
				.put("categories", categoryRefs(app.getJSONArray("categories")))
				.put("rating", rating(app))
				.put("reviewCounts", reviews)
				.put("reviewCount", reviews)
				.put("description", app.getString("description"));
		if (withLikes) {
			json.put("likes", new JSONObject().put("totalLikes", countVotes(id, 1))
					.put("totalSucks", countVotes(id, -1)).put("my", myVote(id, viewer)));
		}
		return json;
	}

	/** An app as app/<id>/full gives it: the list form with details, reviews and shares. */
	JSONObject appFullJson(JSONObject app, String base, Integer viewer) throws Exception {
		int id = app.getInt("id");
		JSONObject json = appJson(app, base, viewer, true);
		JSONObject reviews = new JSONObject().put("totalReview", feedsOf(id, "review").size());
		Feed mine = find(id, "review", viewer);
		if (mine != null) {
			reviews.put("myRating", mine.rating);
		}
		JSONArray screenshots = new JSONArray();
		JSONArray shots = app.getJSONArray("screenshots");
		for (int i = 0; i < shots.length(); i++) {
			screenshots.put(img(base, shots.getString(i)));
		}
		for (String key : new String[] { "version", "size", "downloadsCount", "developerName", "softwarePlatform",
				"hardwarePlatform", "whatsNew" }) {
			json.put(key, app.optString(key, ""));
		}
		return json.put("reviews", reviews)
				.put("shares", new JSONObject().put("totalShare", feedsOf(id, "share").size()))
				.put("screenshots", screenshots)
				.put("tags", app.getJSONArray("tags"));
	}

	/** A user's profile; the e-mail only for the user. */
	JSONObject userJson(User user, String base, Integer viewer) throws Exception {
		JSONObject json = new JSONObject().put("id", user.id).put("username", user.username);
		for (Iterator<String> keys = user.profile.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = user.profile.get(key);
			json.put(key, key.startsWith("avatar") ? img(base, (String) value) : value);
		}
		if (viewer != null && viewer == user.id) {
			json.put("email", user.email);
		}
		Set<Integer> platforms = new LinkedHashSet<Integer>();
		for (Device device : devices.values()) {
			if (device.user == user.id) platforms.add(device.platformType);
		}
		int score = score(user.id);
		return json.put("totalApps", appsOf(user.id, viewer != null && viewer == user.id).size())
				.put("hasDevicesWithTypes", new JSONArray(platforms))
				.put("userRank", score >= 10 ? "Expert" : score >= 4 ? "Regular" : "Newcomer");
	}

	/** A feed item as the feed lists and the message screen read it. */
	JSONObject feedJson(Feed feed, String base) throws Exception {
		User user = users.get(feed.user);
		JSONObject json = new JSONObject().put("id", feed.id).put("type", feed.type).put("date", feed.date)
				.put("userId", feed.user);
		if (user != null) {
			json.put("username", user.username).put("fullname", user.profile.optString("fullname"))
					.put("userIcon", img(base, user.profile.optString("avatar")));
		}
		JSONObject app = apps.get(feed.app);
		if (app != null) {
			json.put("appId", feed.app).put("appName", app.getString("title")).put("appIcon", img(base, app.getString("icon")));
		}
		if (feed.title != null) json.put("title", feed.title);
		if ("review".equals(feed.type)) {
			json.put("review", feed.text).put("rating", feed.rating);
		} else if ("question".equals(feed.type)) {
			json.put("comment", feed.text);
		} else if (feed.text != null) {
			json.put("text", feed.text);
		}
		if ("review".equals(feed.type) || "question".equals(feed.type)) {
			json.put("commentsCount", feed.comments.size());
		}
		if (!feed.apps.isEmpty()) {
			JSONArray list = new JSONArray();
			for (int id : feed.apps) {
				if (apps.containsKey(id)) list.put(new JSONObject().put("id", id).put("title", apps.get(id).getString("title")));
			}
			json.put("apps", list);
		}
		return json;
	}
}
