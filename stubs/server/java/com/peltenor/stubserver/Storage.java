/*
 * Stand-in for the app's cloud server: each user's file storage (metadata/, files/ with revisions,
 * conflicts and resumed uploads), uploaded avatars, the placeholder images (stubserver/*.png on the
 * class path) that icon, avatar and screenshot URLs point at, and a stand-in for Google's reverse
 * geocoding that names the nearest of the data file's places.
 */
package com.peltenor.stubserver;

import com.peltenor.stubserver.CloudServer.Call;
import com.peltenor.stubserver.CloudServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Storage {

	private static final class Entry {
		String path, mime, rev;
		byte[] data;
		long modified;
		boolean incomplete;
	}

	private final State state;
	private final Map<Integer, Map<String, Entry>> files = new HashMap<Integer, Map<String, Entry>>();
	/** Uploaded avatars by image name. */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private long nextRev = 1;

	Storage(State state) {
		this.state = state;
	}

	static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	// ---- images

	Reply image(Call c) throws Exception {
		String name = c.seg(1).endsWith(".png") ? c.seg(1).substring(0, c.seg(1).length() - 4) : "";
		byte[] png = uploads.get(name);
		InputStream in = name.matches("[A-Za-z0-9_-]+") ? Storage.class.getResourceAsStream("/stubserver/" + name + ".png") : null;
		if (png == null && in != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
			png = bytes.toByteArray();
		}
		if (in != null) in.close();
		if (png == null) return Reply.error(404, "no such image");
		boolean isPng = png.length > 3 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
		return new Reply(200, png, isPng ? "image/png" : "image/jpeg");
	}

	/** PUT users/me/avatar: keeps the picture and answers the URLs it is served at. */
	Reply putAvatar(Call c, int me) throws Exception {
		if (c.body.length == 0 || c.bodyCut) return Reply.error(400, "no picture");
		String name = "upload-u" + me + "-" + md5(c.body).substring(0, 8);
		uploads.put(name, c.body);
		String url = State.img(c.base, name);
		return Reply.json(new JSONObject().put("avatar", url).put("avatar_large", url));
	}

	// ---- files

	void forget(int user) {
		files.remove(user);
		for (Iterator<String> names = uploads.keySet().iterator(); names.hasNext(); ) {
			if (names.next().startsWith("upload-u" + user + "-")) names.remove();
		}
	}

	private static String date(long time) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static JSONObject meta(Entry entry) throws Exception {
		return new JSONObject().put("path", entry.path).put("rev", entry.rev).put("hash", md5(entry.data))
				.put("bytes", (long) entry.data.length).put("modified", date(entry.modified))
				.put("mime_type", entry.mime).put("is_dir", false).put("incomplete", entry.incomplete);
	}

	/** metadata/<path> and files/<path>, the path being one form-encoded segment. */
	Reply files(Call c, int me) throws Exception {
		StringBuilder joined = new StringBuilder(c.seg(1));
		for (int i = 2; i < c.path.size(); i++) joined.append('/').append(c.seg(i));
		String path = joined.toString();
		Map<String, Entry> mine = files.get(me);
		if (mine == null) files.put(me, mine = new LinkedHashMap<String, Entry>());
		Entry entry = mine.get(path);
		if ("metadata".equals(c.seg(0))) return "GET".equals(c.method) ? metadata(mine, path) : Reply.ok();
		String parentRev = c.param("parent_rev");
		if ("GET".equals(c.method)) {
			if (entry == null) return Reply.error(404, "no such file");
			Reply reply = new Reply(200, entry.data, entry.mime);
			reply.headers.put("x-peltenor-metadata", meta(entry).toString());
			return reply;
		}
		if ("DELETE".equals(c.method)) {
			if (entry == null) return Reply.error(404, "no such file");
			if (parentRev != null && !parentRev.isEmpty() && !parentRev.equals(entry.rev)) return Reply.error(409, "changed since");
			mine.remove(path);
			return Reply.ok();
		}
		if ("true".equals(c.param("resume"))) {
			// the rest of an upload that ended early, sent from the stored length on
			if (entry == null || !entry.incomplete || !entry.rev.equals(parentRev)) return Reply.error(409, "nothing to resume");
			byte[] whole = Arrays.copyOf(entry.data, entry.data.length + c.body.length);
			System.arraycopy(c.body, 0, whole, entry.data.length, c.body.length);
			c.body = whole;
		} else if (entry != null && !entry.incomplete) {
			boolean same = Arrays.equals(entry.data, c.body);
			if (parentRev == null || parentRev.isEmpty() ? !same : !parentRev.equals(entry.rev)) return Reply.error(409, "conflict");
			if (same) return Reply.json(meta(entry));
		}
		if (entry == null) {
			mine.put(path, entry = new Entry());
			entry.path = path;
		}
		entry.data = c.body;
		entry.incomplete = c.bodyCut;
		entry.rev = Long.toHexString(0x1000 + nextRev++);
		entry.modified = System.currentTimeMillis();
		entry.mime = c.contentType != null ? c.contentType.split(";")[0].trim() : "application/octet-stream";
		return Reply.json(meta(entry));
	}

	/** A file's metadata, or a folder's with its direct contents. */
	private Reply metadata(Map<String, Entry> mine, String path) throws Exception {
		if (mine.containsKey(path)) return Reply.json(meta(mine.get(path)));
		String prefix = path.endsWith("/") ? path : path + "/";
		JSONArray contents = new JSONArray();
		Set<String> folders = new LinkedHashSet<String>();
		for (Entry entry : mine.values()) {
			if (!entry.path.startsWith(prefix)) continue;
			String rest = entry.path.substring(prefix.length());
			if (rest.contains("/")) {
				folders.add(prefix + rest.substring(0, rest.indexOf('/')));
			} else {
				contents.put(meta(entry));
			}
		}
		for (String folder : folders) contents.put(new JSONObject().put("path", folder).put("is_dir", true).put("bytes", 0));
		if (contents.length() == 0) return Reply.error(404, "no such file or folder");
		return Reply.json(new JSONObject().put("path", path).put("is_dir", true).put("bytes", 0).put("contents", contents));
	}

	// ---- geocoding

	/** maps/api/geocode/json?latlng=<lat>,<lng>: the nearest place within 300 km, as Google shapes it. */
	Reply geocode(Call c) throws Exception {
		double lat, lng;
		try {
			String[] latlng = c.param("latlng").split(",");
			lat = Double.parseDouble(latlng[0].trim());
			lng = Double.parseDouble(latlng[1].trim());
		} catch (Exception e) {
			// A latlng that is missing or does not parse as two numbers gives INVALID_REQUEST with
			// empty results, but no API key is asked for here, so the REQUEST_DENIED that Google
			// gives without a key never comes from this stub.
			return Reply.json(new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST"));
		}
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (JSONObject place : state.places) {
			double distance = distanceKm(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		JSONArray results = new JSONArray();
		// Unlike Google, which can answer with street addresses and many more results, this stub
		// gives at most three results (locality, region and country) for the single nearest place
		// of the data file, and only when that place is at most 300 km away; farther points give
		// ZERO_RESULTS.
		if (nearest != null && best <= 300) {
			JSONObject city = component(nearest.getString("city"), nearest.getString("city"), "locality");
			JSONObject region = component(nearest.getString("region"), nearest.getString("region"), "administrative_area_level_1");
			JSONObject country = component(nearest.getString("country"), nearest.getString("code"), "country");
			results.put(result(nearest, nearest.getString("city") + ", " + nearest.getString("country"), "locality", city, region, country));
			results.put(result(nearest, nearest.getString("region") + ", " + nearest.getString("country"), "administrative_area_level_1", region, country));
			results.put(result(nearest, nearest.getString("country"), "country", country));
		}
		return Reply.json(new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS"));
	}

	private static JSONObject component(String longName, String shortName, String type) throws Exception {
		return new JSONObject().put("long_name", longName).put("short_name", shortName)
				.put("types", new JSONArray().put(type).put("political"));
	}

	private static JSONObject result(JSONObject place, String address, String type, JSONObject... components) throws Exception {
		JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
		// Each result carries only address_components, formatted_address, geometry.location and
		// types, leaving out the place_id and geometry.location_type that Google's results also
		// carry, and the location is the place's own point rather than the one asked about.
		return new JSONObject().put("address_components", new JSONArray(Arrays.asList(components)))
				.put("formatted_address", address).put("geometry", new JSONObject().put("location", location))
				.put("types", new JSONArray().put(type).put("political"));
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
