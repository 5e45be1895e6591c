/*
 * Static helpers for splitting and joining separated strings, membership checks over arrays,
 * collections and JSON, hex-encoded digests of files and strings, and hiding the soft keyboard.
 * The helpers share no state. splitToMap and parseIntSet turn a separated string into a set of
 * keys, and joinMapKeys and joinIntKeys write such keys back out. The split side treats the
 * separator as a regular expression, while the join side writes a plain char.
 */
package com.peltenor.service.prefs;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

    public final static Date EPOCH_DATE = new Date(0L);
    /**
     * Matches a local part of 1 to 256 allowed characters, an @, a first domain label starting
     * with a letter or digit, and one or more further dot-separated labels.
     */
    public final static Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public static String streamToString(final InputStream inputStream, final String lineSep) throws IOException {
        final int maxLen = 2 * 1024 * 1024;//2M for input stream
        final StringBuilder text = new StringBuilder();
        final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);
        // Every kept line gets lineSep appended, the last one included: "a" and "b" with "\n" give
        // "a\nb\n". The length check runs after each readLine, so once the text reaches 2M chars
        // one more line is read and dropped, and the text can pass the limit by the last appended
        // line. A single line of 2M chars or more is skipped.
        for (String line; (line = r.readLine()) != null && text.length() < maxLen;) {
            if (line != null && line.length() < maxLen) {
                text.append(line).append(lineSep);
            }
        }
        Log.v("streamToString", "Length: " + text.length());
        return text.toString();
    }

    public static Map splitToMap(String list, String separator) {
        Map items = new HashMap();
        if (list != null) {
            // String.split takes a regex and drops trailing empty strings. Each piece is both key
            // and value, so duplicates collapse: "a,b,a" with "," gives keys a and b.
            for (String s : list.split(separator))
                items.put(s, s);
        }
        return items;
    }

    public static String joinMapKeys(Map map, char separator) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Object i : map.keySet()) {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(i.toString());
            }
        }
        return sb.toString();
    }

    public static SparseBooleanArray parseIntSet(String list, String separator) {
        SparseBooleanArray items;
        if (list != null) {
            String[] lst = list.split(separator);
            // A string made only of separators splits into zero pieces, so a default capacity of
            // 10 is used and the set stays empty. Each piece must parse as an int, or
            // Integer.parseInt throws NumberFormatException to the caller.
            items = new SparseBooleanArray(lst.length > 0 ? lst.length : 10);
            for (String s : lst)
                items.put(Integer.parseInt(s), true);
        } else {
            items = new SparseBooleanArray();
        }
        return items;
    }

    public static String joinIntKeys(SparseBooleanArray array, char separator) {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                if (sb.length() > 0)
                    sb.append(separator);
                // SparseBooleanArray keeps its keys in ascending order, and each key is written
                // whatever its boolean value: keys 7 and 3 with ',' give "3,7".
                sb.append(Integer.valueOf(array.keyAt(i)).toString());
            }
        }
        return sb.toString();
    }

    public static boolean jsonArrayContains(JSONArray array, String name) {
        try {
            if (name != null && array != null) {
                boolean found = false;
                for (int i = 0; i < array.length(); i++) {
                    found = name.equals(array.getString(i));
                    if (found)
                        break;
                }
                return found;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean containsJsonValue(ArrayList<JSONObject> objects, String name, String uuid) {
        try {
            if (objects != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(uuid)) {
                for (JSONObject obj : objects) {
                    // has() is checked first because getString throws for a missing name; any
                    // JSONException ends the search with false.
                    if (obj.has(name) && uuid.equals(obj.getString(name))) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Requires a non-null arr, and a non-null name unless arr is empty.
     */
    public static boolean arrayContains(String[] arr, String name) {
        boolean found = false;
        for (String item : arr) {
            found = name.equals(item);
            if (found)
                break;
        }
        return found;
    }

    public static String joinArray(String[] arr, char separator) {
        StringBuilder sb = new StringBuilder("");
        if (arr != null) {
            for (String item : arr) {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static String joinCollection(Collection arr, char separator) {
        StringBuilder sb = new StringBuilder("");
        if (arr != null) {
            for (Object item : arr) {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(item.toString());
            }
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing in 0x100 forces three hex digits, so substring(1,3) keeps two digits with a
            // leading zero: byte 0x0A gives "10a" and then "0a", and byte -1 gives "1ff" and then
            // "ff".
            buff.append(Integer.toHexString(bytes[i] & 0xFF | 0x100).substring(1, 3));
        }
        return buff.toString();
    }

    public static String fileDigest(String filePath, String algorithm) throws IOException, NoSuchAlgorithmException {
        // A null algorithm defaults to MD5; an unknown one throws NoSuchAlgorithmException after
        // the file has been opened, and finally still closes it.
        if (algorithm == null)
            algorithm = "MD5";
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath));
            MessageDigest m = MessageDigest.getInstance(algorithm);
            byte[] data = new byte[1024];
            int read = 0;
            while ((read = stream.read(data)) != -1) {
                if (read > 0)
                    m.update(data, 0, read);
            }
            return new String(toHex(m.digest()));
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ex) {
                throw ex;
            }
        }
    }

    public static String md5(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        // ISO-8859-1 encodes one byte per char, so input.length() equals the byte count passed to
        // update.
        m.update(input.getBytes("iso-8859-1"), 0, input.length());
        return new String(toHex(m.digest()));
    }

    public static boolean isNullOrEpoch(Date date) {
        return date == null || date.equals(EPOCH_DATE);
    }

    public static boolean collectionContains(Collection arr, String name) {
        if (name != null) {
            // Each item is cast to String, so any other element type throws ClassCastException;
            // arr must be non-null when name is non-null.
            for (Object i : arr)
                if (name.equals((String) i))
                    return true;
        }
        return false;
    }

    public static int addAllJsonStrings(JSONArray jsonArray, Collection target) throws JSONException {
        int cnt = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(jsonArray.getString(i));
            // cnt counts add calls, not changes to target, so a set that ignores a duplicate still
            // counts it; if getString throws midway, earlier items stay added.
            cnt++;
        }
        return cnt;
    }

    /**
     * Hides the soft keyboard shown for the activity's focused view, if any.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
