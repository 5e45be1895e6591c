/*
 * Stand-in for the app's cloud server: the catalogue. Categories, app search with filters, sort,
 * paging and facets, quick-search suggestions, a category's top tags, app details, apps by ids,
 * also-used, an app's users, feeds, like/dislike/share/review/ask and feed comments, all computed
 * from State.
 */
package com.peltenor.stubserver;

import com.peltenor.stubserver.CloudServer.Call;
import com.peltenor.stubserver.CloudServer.Reply;
import com.peltenor.stubserver.State.Feed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {

	private final State state;

	Catalog(State state) {
		this.state = state;
	}

	Reply route(Call c, Integer me) throws Exception {
		String op = c.seg(0);
		if ("appcurl".equals(op)) {
			if ("categories".equals(c.seg(1))) return Reply.json(new JSONObject().put("result", state.categoryTree));
			if ("search".equals(c.seg(1))) return search(c, me);
			if ("qs".equals(c.seg(1))) return quickSearch(c);
			return Reply.ok();
		}
		if ("apps".equals(op)) return "POST".equals(c.method) ? appsById(c, me) : Reply.ok();
		if (!"app".equals(op)) return comments(c, me);
		if ("category".equals(c.seg(1))) return topTags(c);
		if ("feeds".equals(c.seg(1)) || "mainfeeds".equals(c.seg(1))) return feeds(c, me, 0, c.seg(1));
		JSONObject app = state.apps.get(Api.toInt(c.seg(1)));
		if (app == null) return Reply.error(404, "no such app");
		int id = app.getInt("id");
		String what = c.seg(2);
		if ("full".equals(what)) return Reply.json(state.appFullJson(app, c.base, me));
		if ("feeds".equals(what) || "mainfeeds".equals(what)) return feeds(c, me, id, what);
		if ("users".equals(what)) return Reply.json(new JSONObject().put("userIDs", new JSONArray(state.usersOf(id))));
		if ("alsoUsed".equals(what)) return alsoUsed(c, id);
		if (!"POST".equals(c.method)) return Reply.ok();
		if (me == null) return Reply.error(401, "login needed");
		return action(c, me, id, what);
	}

	// ---- search

	static List<Integer> ints(String list) {
		List<Integer> ints = new ArrayList<Integer>();
		for (String s : list == null ? new String[0] : list.split(",")) {
			int i = Api.toInt(s);
			if (i >= 0) ints.add(i);
		}
		return ints;
	}

	private static List<String> words(String list, String separator) {
		List<String> words = new ArrayList<String>();
		for (String s : list == null ? new String[0] : list.toLowerCase(Locale.US).split(separator)) {
			if (!s.trim().isEmpty()) words.add(s.trim());
		}
		return words;
	}

	boolean inCategories(JSONObject app, List<Integer> categories) {
		JSONArray own = app == null ? null : app.optJSONArray("categories");
		for (int i = 0; own != null && i < own.length(); i++) {
			if (categories.contains(own.optInt(i)) || categories.contains(state.parentOf.get(own.optInt(i)))) return true;
		}
		return false;
	}

	private static List<String> tags(JSONObject app) {
		List<String> tags = new ArrayList<String>();
		JSONArray list = app.optJSONArray("tags");
		for (int i = 0; list != null && i < list.length(); i++) tags.add(list.optString(i).toLowerCase(Locale.US));
		return tags;
	}

	private static double price(JSONObject app) {
		try {
			return Double.parseDouble(app.getString("price"));
		} catch (Exception e) {
			return 0;
		}
	}

	/** The filter drawer sends the whole ratings it accepts, lowest first ("3,4,5"). */
	private static double minRating(String rating) {
		try {
			return Double.parseDouble(rating.split(",")[0].trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Whether the app passes the request's filters; the category filter only when asked. */
	private boolean matches(JSONObject app, Call c, boolean byCategory) throws Exception {
		StringBuilder text = new StringBuilder(app.getString("title")).append(' ').append(app.getString("description"))
				.append(' ').append(app.optString("developerName")).append(' ').append(tags(app));
		JSONArray categories = app.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) text.append(' ').append(state.categoryNames.get(categories.getInt(i)));
		for (String word : words(c.param("q"), "\\s+")) {
			if (!text.toString().toLowerCase(Locale.US).contains(word)) return false;
		}
		List<Integer> platforms = ints(c.param("platforms")), stores = ints(c.param("stores"));
		if (!platforms.isEmpty() && !platforms.contains(app.getInt("platform"))) return false;
		if (!stores.isEmpty() && !stores.contains(app.getInt("store"))) return false;
		List<String> price = words(c.param("price"), ",");
		if (price.contains("free") != price.contains("paid") && price.contains("free") != (price(app) <= 0)) return false;
		if (state.rating(app) < minRating(c.param("rating"))) return false;
		if (byCategory && !ints(c.param("categories")).isEmpty() && !inCategories(app, ints(c.param("categories")))) return false;
		return tags(app).containsAll(words(c.param("tags"), ","));
	}

	private List<JSONObject> match(Call c, boolean byCategory) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject app : state.apps.values()) {
			if (matches(app, c, byCategory)) found.add(app);
		}
		return found;
	}

	/** Sorts by "key+dir" (lta, pi, pdate, alpha, rating); no key sorts by popularity. */
	private void sort(List<JSONObject> apps, String order) throws Exception {
		String[] parts = order == null ? new String[] { "pi" } : order.split("[+ ]");
		final String key = parts[0];
		final int sign = parts.length > 1 ? ("asc".equalsIgnoreCase(parts[1]) ? 1 : -1) : ("alpha".equals(key) ? 1 : -1);
		final Map<JSONObject, Double> values = new HashMap<JSONObject, Double>();
		for (JSONObject app : apps) {
			values.put(app, "lta".equals(key) ? state.lastActivity(app)
					: "pdate".equals(key) ? State.parseDay(app.getString("published"))
					: "rating".equals(key) ? state.rating(app) : state.popularity(app));
		}
		Collections.sort(apps, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return sign * ("alpha".equals(key) ? a.optString("title").compareToIgnoreCase(b.optString("title"))
						: Double.compare(values.get(a), values.get(b)));
			}
		});
	}

	/** Tags of the apps by how many have them, the chosen ones too (every app has them). */
	private static JSONArray tagCounts(List<JSONObject> apps, int offset, int size) {
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		for (JSONObject app : apps) {
			for (String tag : tags(app)) {
				counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
			}
		}
		List<String> tags = new ArrayList<String>(counts.keySet());
		Collections.sort(tags, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a);
			}
		});
		JSONArray result = new JSONArray();
		for (int i = offset; i < tags.size() && i < offset + size; i++) result.put(tags.get(i));
		return result;
	}

	private Reply search(Call c, Integer me) throws Exception {
		List<JSONObject> found = match(c, true);
		sort(found, c.param("order"));
		int size = c.intParam("size", 20), from = (Math.max(c.intParam("page", 1), 1) - 1) * size;
		JSONArray result = new JSONArray();
		for (int i = from; i < found.size() && i < from + size; i++) {
			result.put(state.appJson(found.get(i), c.base, me, "true".equals(c.param("withLikes"))));
		}
		JSONObject reply = new JSONObject().put("total", found.size()).put("result", result);
		if ("true".equals(c.param("withFacets"))) {
			reply.put("tagsFacet", tagCounts(found, 0, 30));
			// category counts leave the category filter out; every category is listed, 0 where nothing matches
			Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
			for (JSONObject app : match(c, false)) {
				Set<Integer> ids = new LinkedHashSet<Integer>();
				JSONArray categories = app.getJSONArray("categories");
				for (int i = 0; i < categories.length(); i++) {
					ids.add(categories.getInt(i));
					if (state.parentOf.containsKey(categories.getInt(i))) ids.add(state.parentOf.get(categories.getInt(i)));
				}
				for (int id : ids) counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
			}
			JSONArray facet = new JSONArray();
			for (int id : state.categoryNames.keySet()) {
				facet.put(new JSONObject().put("id", id).put("c", counts.containsKey(id) ? counts.get(id) : 0));
			}
			reply.put("categoryFacet", facet);
		}
		return Reply.json(reply);
	}

	/** appcurl/qs?q&platforms&size: the apps with a title word starting with q, most popular first. */
	private Reply quickSearch(Call c) throws Exception {
		String q = " " + (c.param("q") == null ? "" : c.param("q").trim().toLowerCase(Locale.US));
		List<Integer> platforms = ints(c.param("platforms"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject app : state.apps.values()) {
			if ((" " + app.getString("title").toLowerCase(Locale.US)).contains(q)
					&& (platforms.isEmpty() || platforms.contains(app.getInt("platform")))) found.add(app);
		}
		sort(found, null);
		JSONArray result = new JSONArray();
		for (int i = 0; i < found.size() && i < c.intParam("size", 10); i++) result.put(state.appJson(found.get(i), c.base, null, false));
		return Reply.json(new JSONObject().put("result", result));
	}

	/** app/category/<id>/toptags?platform|store&price&size&offset */
	private Reply topTags(Call c) throws Exception {
		int category = Api.toInt(c.seg(2));
		if (!state.categoryNames.containsKey(category) || !"toptags".equals(c.seg(3))) return Reply.error(404, "no such category");
		List<Integer> platforms = ints(c.param("platform")), stores = ints(c.param("store"));
		List<String> price = words(c.param("price"), ",");
		List<JSONObject> apps = new ArrayList<JSONObject>();
		for (JSONObject app : state.apps.values()) {
			if (inCategories(app, Collections.singletonList(category))
					&& (platforms.isEmpty() || platforms.contains(app.getInt("platform")))
					&& (stores.isEmpty() || stores.contains(app.getInt("store")))
					&& (price.contains("free") == price.contains("paid") || price.contains("free") == (price(app) <= 0))) {
				apps.add(app);
			}
		}
		JSONArray tags = tagCounts(apps, Math.max(c.intParam("offset", 0), 0), c.intParam("size", 100));
		return Reply.json(new JSONObject().put("result", tags));
	}

	// ---- apps

	private Reply appsById(Call c, Integer me) throws Exception {
		JSONArray ids = c.json().optJSONArray("ids");
		JSONArray result = new JSONArray();
		Set<Integer> seen = new LinkedHashSet<Integer>();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject app = state.apps.get(Api.toInt(ids.optString(i)));
			if (app == null || !seen.add(app.getInt("id"))) continue;
			JSONObject json = state.appJson(app, c.base, me, "true".equals(c.param("withLikes")));
			if ("true".equals(c.param("withReview"))) json.put("reviews", state.appFullJson(app, c.base, me).get("reviews"));
			result.put(json);
		}
		return Reply.json(new JSONObject().put("result", result));
	}

	/** Apps the users of this app also use, most shared first. */
	private Reply alsoUsed(Call c, int id) throws Exception {
		final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int user : state.usersOf(id)) {
			for (int other : state.appsOf(user, false)) {
				if (other != id) counts.put(other, counts.containsKey(other) ? counts.get(other) + 1 : 1);
			}
		}
		List<JSONObject> apps = new ArrayList<JSONObject>();
		for (int other : counts.keySet()) {
			if (state.apps.containsKey(other)) apps.add(state.apps.get(other));
		}
		sort(apps, null);
		Collections.sort(apps, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return counts.get(b.optInt("id")) - counts.get(a.optInt("id"));
			}
		});
		int size = c.intParam("size", 8), from = (Math.max(c.intParam("page", 1), 1) - 1) * size;
		JSONArray result = new JSONArray();
		for (int i = from; i < apps.size() && i < from + size; i++) result.put(state.appJson(apps.get(i), c.base, null, false));
		return Reply.json(new JSONObject().put("result", result));
	}

	// ---- feeds

	/**
	 * mainfeeds pages by date (olderDate), feeds by id (older); byUser picks one user's items, and
	 * the general feed without it shows the logged-in user and whom the user follows.
	 */
	private Reply feeds(Call c, Integer me, int app, String kind) throws Exception {
		final boolean byDate = "mainfeeds".equals(kind);
		String byUser = c.param("byUser");
		List<String> types = words(c.param("filter"), ",");
		long older = byDate ? parseLong(c.param("olderDate")) : parseLong(c.param("older"));
		List<Feed> list = new ArrayList<Feed>();
		for (Feed feed : state.feeds) {
			if (app != 0 && feed.app != app && !feed.apps.contains(app)) continue;
			if (byUser != null && !byUser.isEmpty() && feed.user != Api.toInt(byUser)) continue;
			if ((byUser == null || byUser.isEmpty()) && !byDate && app == 0 && me != null && feed.user != me
					&& !state.users.get(me).following.contains(feed.user)) continue;
			if (!types.isEmpty() && !types.contains(feed.type)) continue;
			if (older > 0 && (byDate ? feed.date : feed.id) >= older) continue;
			list.add(feed);
		}
		Collections.sort(list, new Comparator<Feed>() {
			@Override
			public int compare(Feed a, Feed b) {
				return byDate ? Long.compare(b.date, a.date) : Long.compare(b.id, a.id);
			}
		});
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size() && i < c.intParam("size", 20); i++) result.put(state.feedJson(list.get(i), c.base));
		return Reply.json(new JSONObject().put("result", result));
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** POST app/<id>/like|dislike|share|review|ask */
	private Reply action(Call c, int me, int id, String what) throws Exception {
		long now = System.currentTimeMillis();
		JSONObject p = c.json();
		if ("like".equals(what) || "dislike".equals(what)) {
			if (state.myVote(id, me) != 0) return Reply.error(409, "already voted");
			state.vote(id, me, "like".equals(what) ? 1 : -1);
			if ("like".equals(what)) state.addFeed("like", me, id, null, "", 0, now);
			return Reply.ok();
		}
		if ("share".equals(what)) {
			Feed last = null;
			for (Feed feed : state.feedsOf(id, "share")) if (feed.user == me) last = feed;
			if (last != null && now - last.date < 3600000L) return Reply.error(409, "shared within the hour");
			state.addFeed("share", me, id, null, p.optString("comment", ""), 0, now);
			return Reply.ok();
		}
		if ("review".equals(what)) {
			if (state.find(id, "review", me) != null) return Reply.error(409, "already reviewed");
			double rating = Math.max(0, Math.min(5, p.optDouble("rating", 0)));
			state.addFeed("review", me, id, p.optString("title", ""), p.optString("text", ""), rating, now);
			return Reply.ok();
		}
		if ("ask".equals(what)) {
			if (p.optString("title", "").isEmpty() && p.optString("text", "").isEmpty()) return Reply.error(400, "empty question");
			state.addFeed("question", me, id, p.optString("title", ""), p.optString("text", ""), 0, now);
			return Reply.ok();
		}
		return Reply.ok();
	}

	/** <feedType>/<feedId>/comments: GET lists them, POST adds one (and a "comment" feed item). */
	private Reply comments(Call c, Integer me) throws Exception {
		Feed feed = null;
		for (Feed f : state.feeds) {
			if (f.id == Api.toInt(c.seg(1)) && f.type.equals(c.seg(0))) feed = f;
		}
		if (feed == null) return Reply.error(404, "no such feed item");
		if ("POST".equals(c.method)) {
			if (me == null) return Reply.error(401, "login needed");
			String text = c.json().optString("comment", "").trim();
			if (text.isEmpty()) return Reply.error(400, "empty comment");
			long now = System.currentTimeMillis();
			state.addComment(feed, me, text, now);
			state.addFeed("comment", me, feed.app, null, text, 0, now);
			return Reply.ok();
		}
		JSONArray result = new JSONArray();
		for (State.Comment comment : feed.comments) {
			result.put(new JSONObject().put("id", comment.id).put("userId", comment.user).put("comment", comment.text)
					.put("date", comment.date));
		}
		return Reply.json(new JSONObject().put("result", result));
	}
}
