/*
 * Stores a server error message in ACache, keyed by request URL, for a duration read from the
 * error body, and reports whether a URL has such an entry. AbtestCenterService.getUrl calls
 * isUrlCached and then reads the message from its own ACache to throw it. Both public methods
 * reopen ACache and keep it in one shared static field.
 */
package com.dortatix.abtestcenter.cache;

import android.content.Context;

import com.dortatix.abtestcenter.util.LogUtil;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCache {

    private static ACache mCache;

    /**
     * The "message" field is required and throws when absent. With several sids, the first one
     * with a non-zero cache_time sets the duration, and nothing is stored if none has one; e.g.
     * "3,7" with no sdk_stat_3 and cache_time 600 under sdk_stat_7 stores for 600. A single sid is
     * stored even when its time is 0.
     */
    public static void cache(Context context, String url, String sid, String errorResultBody) throws JSONException {
        try {
            mCache = ACache.get(context);
        } catch (FileNotFoundException e) {
            return;
        }
        // 直接返回的错误信息
        String errorMsg = new JSONObject(errorResultBody).getString("message");

        String[] sids = sid.split(",");
        if (sids.length != 1) { // 多sid，根据是否有缓存时长进行判断

            int cacheTime = 0;
            for (String id : sids) {
                int temp;
                if ((temp = getCacheTime(errorResultBody, id)) != 0) {
                    cacheTime = temp;
                    break;
                }
            }

            if (cacheTime != 0) {
                mCache.put(url, errorMsg, cacheTime);
                LogUtil.e("errorCache", errorMsg);
            }
            return;
        }

        int cacheTime = getCacheTime(errorResultBody, sid);
        mCache.put(url,errorMsg,cacheTime);
        LogUtil.e("errorCache", errorMsg);
    }

    public static boolean isUrlCached(Context context,String url) {
        try {
            mCache = ACache.get(context);
        } catch (FileNotFoundException e) {
            return false;
        }
        // Any string still returned by ACache for the URL counts as cached; a cache that cannot be
        // opened counts as not cached.
        return (mCache.getAsString(url) != null);
    }

    // 获取单SID缓存时长
    private static int getCacheTime(String errorResultBody, String sid) {
        int cacheTime;
        try {
            JSONObject sdkStat = new JSONObject(errorResultBody).getJSONObject("datas").getJSONObject("sdk_stat_" + sid);
            cacheTime = sdkStat.getInt("cache_time");
        } catch (JSONException e) {
            cacheTime = 0;
        }
        return cacheTime;
    }
}
