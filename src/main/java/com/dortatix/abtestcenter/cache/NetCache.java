/*
 * Keeps successful response bodies in the private SharedPreferences file "ab_net_cache", with one
 * entry per request URL. Each entry is JSON holding the body and its save time in milliseconds.
 * Entries four hours old or older read as "", and each write first removes every entry that reads
 * as empty.
 */
package com.dortatix.abtestcenter.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetCache {
    /**
     * Field names inside each per-URL JSON entry, not preference keys.
     */
    private static final String VALUE_KEY = "VALUE_KEY";
    private static final String TIME_KEY = "TIME_KEY";


    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences("ab_net_cache", Context.MODE_PRIVATE);
    }

    /**
     * Prunes first, then stores; if the JSON cannot be built, nothing is written. apply() writes
     * to disk asynchronously.
     */
    public static void setNetCache(Context context, String url, String value, Long time) {
        clearCache(context);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(VALUE_KEY, value);
            jsonObject.put(TIME_KEY, time);
            SharedPreferences netCache = getSp(context);
            netCache.edit().putString(url, jsonObject.toString()).apply();
        } catch (JSONException ignore) {
        }
    }

    public static String getNetCache(Context context, String url) {
        try {
            // A missing URL yields "", which fails to parse and so also returns "".
            String cache = getSp(context).getString(url, "");
            JSONObject jsonObject = new JSONObject(cache);
            // A missing time reads as 0, which is far older than four hours, so the entry counts
            // as expired.
            long time = jsonObject.optLong(TIME_KEY);
            if (!isValidity(time)) {
                return "";
            }
            return jsonObject.optString(VALUE_KEY);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Removes every key whose value reads as empty: expired, unparsable, or a stored empty body;
     * each removal uses its own editor.
     */
    private static void clearCache(Context context) {
        SharedPreferences netCache = getSp(context);
        for (String key : netCache.getAll().keySet()) {
            if (TextUtils.isEmpty(getNetCache(context, key))) {
                netCache.edit().remove(key).apply();
            }
        }
    }

    private static boolean isValidity(Long time) {
        // 4 * 60 * 60 * 1000 is 14,400,000 ms; because the comparison is strict, an entry saved 3
        // h 59 min ago is valid and one saved exactly 4 h ago is not.
        return System.currentTimeMillis() - time < 4 * 60 * 60 * 1000;
    }
}
