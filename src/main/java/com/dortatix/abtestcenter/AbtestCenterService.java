/*
 * Builds and sends an A/B test configuration request for an Android app. A Builder collects the
 * request parameters, and build() checks them before calling the private constructor, which fills
 * in the Android id when no aid is given and opens the disk cache. send() first asks getUrl() for
 * the full query URL, which throws a ParamException carrying a cached error message when
 * ErrorCache holds one for that URL. It then returns a body from NetCache if one is still fresh,
 * and otherwise sends an asynchronous GET; the reply is decrypted when isSafe is set and its JSON
 * status field is checked before it reaches the ResultCallback. getUrl() also overwrites the
 * static Url.PROTOCOL and DesUtil.key from app string resources, so those values stay changed for
 * later calls.
 */
package com.dortatix.abtestcenter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.base.http.Http;
import com.base.http.HttpCallback;
import com.base.http.HttpClient;
import com.base.http.call.AsyncCall;
import com.base.http.request.Request;
import com.base.http.response.Response;
import com.dortatix.abtestcenter.cache.ACache;
import com.dortatix.abtestcenter.cache.ErrorCache;
import com.dortatix.abtestcenter.cache.NetCache;
import com.dortatix.abtestcenter.exception.ParamException;
import com.dortatix.abtestcenter.statics.AbtestStatics;
import com.dortatix.abtestcenter.util.DesUtil;
import com.dortatix.abtestcenter.util.LogUtil;
import com.dortatix.abtestcenter.util.Url;
import com.cs.statistic.utiltool.Machine;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AbtestCenterService {
    /**
     * Comma-joined list of ids, set only through Builder.sid and sent both in the URL and as the
     * sid parameter.
     */
    private String sid;
    private int cid;
    private int cid2;
    private int cversion;
    private String local;
    private String utmSource = "";
    private int entrance;
    private int cdays;
    private String aid;
    private String productKey;
    private String accessKey;
    private int isupgrade;
    /**
     * Stays -1 in this class and is passed as the error code whenever no server status is
     * available: transport errors, decryption failures and bodies that are not JSON.
     */
    private int code = -1;
    /**
     * Last URL built by getUrl; the response callback reads this field when the reply arrives,
     * using it as the NetCache key and in error statistics.
     */
    private String url;
    /**
     * Sent as sdk_stat both inside the formatted URL and as a request parameter.
     */
    private static int sdkStat = 1;
    private Context mContext;
    private ACache mCache;
    private String mPackageName;
    private String userFrom = "";
    /**
     * When true, the response body is decrypted with DesUtil before its status is read.
     */
    private boolean isSafe = false;


    public static class Builder {
        private String sid;
        private int cid;
        private int cid2;
        private int cversion;
        private String local;
        private String utmSource = "";
        private int entrance;
        private int cdays;
        private int isupgrade;
        private String aid;
        private Context mContext;
        private String productKey;
        private String accessKey;
        private String userFrom = "";
        private boolean isSafe;

        public enum Entrance {
            MAIN_PACKAGE,   // 主包
            THEME,          // 主题
            TEST            // 测试包
        }

        /**
         * Joins the ids with commas and cuts the trailing comma, e.g. {101, 102} gives "101,102".
         * The array must hold at least one id, because the cut uses length - 1 as its end index.
         */
        public Builder sid(int[] sid) {
            StringBuilder builder = new StringBuilder();
            for (int temp : sid) {
                builder.append(temp).append(",");
            }
            String sids = builder.toString();
            this.sid = sids.substring(0, sids.length() - 1);
            return this;
        }

        public Builder cid(int cid) {
            this.cid = cid;
            return this;
        }

        public Builder cid2(int cid2) {
            this.cid2 = cid2;
            return this;
        }

        public Builder isSafe(boolean isSafe) {
            this.isSafe = isSafe;
            return this;
        }

        public Builder cversion(int cversion) {
            this.cversion = cversion;
            return this;
        }

        public Builder local(String local) {
            this.local = local;
            return this;
        }

        /**
         * Null or blank input becomes "" and other input is trimmed, so the URL encoding in getUrl
         * always receives a non-null string.
         */
        public Builder utm_source(String utm_source) {
            if (!TextUtils.isEmpty(utm_source)) {
                this.utmSource = utm_source.trim();
            } else {
                this.utmSource = "";
            }

            return this;
        }

        /**
         * Stored as a decimal string, e.g. 3 gives "3"; if this is never called the value stays
         * "".
         */
        public Builder user_from(int user_from) {
            this.userFrom = user_from + "";
            return this;
        }

        /**
         * Maps the enum to the numeric codes sent to the server: 1, 2 or 999. build() rejects an
         * entrance of 0, so this setter must be called.
         */
        public Builder entrance(Entrance en) {
            switch (en) {

                case MAIN_PACKAGE:
                    entrance = 1;
                    break;
                case THEME:
                    entrance = 2;
                    break;
                case TEST:
                    entrance = 999;
                    break;
            }

            return this;
        }

        public Builder cdays(int cdays) {
            this.cdays = cdays;
            return this;
        }

        public Builder aid(String aid) {
            this.aid = aid;
            return this;
        }

        public Builder productKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder isupgrade(int isupgrade) {
            this.isupgrade = isupgrade;
            return this;
        }

        /**
         * sid and local must be set, cversion, entrance and cdays must be positive, and cid and
         * cid2 must be positive. aid, the keys, utm_source and user_from are optional. The context
         * is attached only here, just before construction.
         */
        public AbtestCenterService build(Context context) {
            if (this.sid == null || this.local == null) {
                throw new IllegalArgumentException("sid || local cannot be null");
            }

            if (this.cversion <= 0 || this.entrance <= 0 || this.cdays <= 0) {
                throw new IllegalArgumentException("cversion || entrance || cdays must bigger than 0");
            }

            if (this.cid <= 0 || this.cid2 <= 0) {
                throw new IllegalArgumentException("cid or cid2 isn's defined");
            }

            mContext = context;
            return new AbtestCenterService(this);
        }
    }

    public interface ResultCallback {
        void onResponse(String body);

        void onError(String error, int code);
    }

    private AbtestCenterService(Builder builder) {
        this.sid = builder.sid;
        this.cid = builder.cid;
        this.cid2 = builder.cid2;
        this.cversion = builder.cversion;
        this.local = builder.local;
        this.utmSource = builder.utmSource;
        this.entrance = builder.entrance;
        this.cdays = builder.cdays;
        this.isupgrade = builder.isupgrade;
        this.mContext = builder.mContext;
        // android id, unless the caller gives an aid
        this.aid = TextUtils.isEmpty(builder.aid) ? Machine.getAndroidId(mContext) : builder.aid;
        this.productKey = builder.productKey;
        this.accessKey = builder.accessKey;
        // If the cache directory cannot be opened, mCache stays null and getUrl then skips its
        // cached-error check.
        try {
            mCache = ACache.get(mContext);
        } catch (FileNotFoundException e) {
        }
        this.userFrom = builder.userFrom;
        this.isSafe = builder.isSafe;

        // Sent as the pkgname parameter and encoded into the URL.
        mPackageName = mContext.getPackageName();
    }

    public String getSid() {
        return this.sid;
    }

    // 产品id
    public int getCid() {
        return this.cid;
    }

    // 产品id
    public int getCid2() {
        return this.cid2;
    }

    // app 版本号
    public int getCversion() {
        return this.cversion;
    }

    public String getLocal() {
        return this.local;
    }

    // 渠道号
    public String getUtmSource() {
        return this.utmSource;
    }

    // 应用场景
    public int getEntrance() {
        return this.entrance;
    }

    // 激活天数
    public int getCdays() {
        return this.cdays;
    }

    // 用户来源
    public String getUserFrom() {
        return this.userFrom;
    }

    /**
     * 构建请求地址
     * @param hostName 指定的主机，为空时使用配置的地址
     */
    public String getUrl(String hostName) throws ParamException {
        // getIdentifier returns 0 when the app defines no such string resource, and each override
        // below is skipped in that case.
        Resources resources = mContext.getResources();
        // 加密秘钥
        int id_key = resources.getIdentifier("cfg_commerce_ab_key", "string", mContext.getPackageName());
        // 正式 || 测试
        String protocol = null;
        if (!TextUtils.isEmpty(hostName)) {
            // An explicit host replaces the protocol prefix for this call only; Url.PROTOCOL is
            // left unchanged.
            protocol = String.format("http://%s/abtestcenter/cfg",hostName);
        } else {
            int id_protocol = resources.getIdentifier("cfg_commerce_ab_protocol", "string", mContext.getPackageName());
            if (id_protocol != 0) {
                String newProtocol = resources.getString(id_protocol);
                if (!TextUtils.isEmpty(newProtocol)) {
                    // Without a host, a non-empty cfg_commerce_ab_protocol resource replaces the
                    // shared prefix for all later calls.
                    Url.PROTOCOL = newProtocol;
                }
            }
        }

        // 加密秘钥
        if (id_key != 0) {
            String newKey = resources.getString(id_key);
            if (!TextUtils.isEmpty(newKey)) {
                DesUtil.key = newKey;
            }
        }

        // The argument order must match the placeholders in Url.queryString; string values are
        // URL-encoded and ints are inserted as they are.
        url = String.format((protocol == null ? Url.PROTOCOL : protocol) + Url.queryString, URLEncoder.encode(this.sid), this.cid, this.cversion, URLEncoder.encode(this.local),
                URLEncoder.encode(this.utmSource), this.entrance, this.cdays, this.isupgrade,
                URLEncoder.encode(this.aid),sdkStat,URLEncoder.encode(mPackageName),URLEncoder.encode(userFrom));

        // While ErrorCache holds an entry for this exact URL, the stored error message is thrown
        // instead of returning the URL, so send() makes no request.
        if (ErrorCache.isUrlCached(mContext,url) && mCache != null) {
            throw new ParamException(mCache.getAsString(url));
        }
        return url;
    }

    public int getIsupgrade() {
        return this.isupgrade;
    }

    public void send(ResultCallback resultCallback) throws ParamException {
        // Empty host and Host header values mean the configured prefix is used and no Host header
        // is added.
        send("","",resultCallback);
    }

    /**
     * 发送网络请求
     * @param resultCallback 请求状态回调接口
     *
     */
    public void send(String hostName,String hostValue,final ResultCallback resultCallback) throws ParamException {
        // A ParamException from getUrl propagates to the caller before any cache lookup or network
        // work.
        this.url = getUrl(hostName);
        String netCache = NetCache.getNetCache(this.mContext, url);
        // A body saved less than four hours ago for the same URL is delivered synchronously on the
        // caller's thread, with no request.
        if (!TextUtils.isEmpty(netCache)) {
            resultCallback.onResponse(netCache);
            return;
        }
        final Resources resources = mContext.getResources();
        // 设置product key
        int id_product_key = resources.getIdentifier("cfg_commerce_ad_request_product_key", "string", mContext.getPackageName());
        // Keys given to the builder take precedence; resources only fill an empty value, and the
        // result stays on this instance for later sends.
        if (TextUtils.isEmpty(this.productKey) && id_product_key != 0) {
            this.productKey =  resources.getString(id_product_key);
        }

        // 设置access key
        int id_access_key = resources.getIdentifier("cfg_commerce_ad_request_access_key", "string", mContext.getPackageName());
        if (TextUtils.isEmpty(this.accessKey) && id_access_key != 0) {
            this.accessKey =  resources.getString(id_access_key);
        }

        try {
            // The URL is parsed only for its scheme, authority and path; the query parameters are
            // added again one by one instead of reusing the formatted query string.
            URL u = new URL(url);
            Request.Builder builder = Http.get()
                    .url(u.getProtocol() + "://" + u.getAuthority())
                    .path(u.getPath())
                    .addParams("prodkey", productKey)
                    .addParams("gzip", "0")
                    .addParams("sid", this.sid)
                    .addParams("cid", "" + this.cid)
                    .addParams("cversion", "" + this.cversion)
                    .addParams("local", this.local)
                    .addParams("utm_source", this.utmSource)
                    .addParams("entrance", "" + this.entrance)
                    .addParams("cdays", "" + this.cdays)
                    .addParams("isupgrade", "" + this.isupgrade)
                    .addParams("aid", this.aid)
                    .addParams("sdk_stat",""+sdkStat)
                    .addParams("pkgname", this.mPackageName)
                    .addParams("user_from", this.userFrom);

            if (!TextUtils.isEmpty(hostValue)) {
                // Lets a caller reach a server by address (hostName) while sending a different
                // Host header.
                builder.addHeader("Host",hostValue);
            }

            if (!TextUtils.isEmpty(accessKey)) {
                // The request is signed into an X-Signature header only when an access key is
                // present, either from the builder or from resources.
                builder.sign(true,"X-Signature",accessKey);
            }

            if (!TextUtils.isEmpty(productKey)) {
                builder.addParams("prodkey",productKey);
            }

            Request request = builder.build();

            AsyncCall asyncCall = new AsyncCall(request, new HttpCallback() {
                @Override
                public void onComplete(Response response) {
                    String responseBody = response.getBody();
                    // If decryption fails, the callback gets the exception message with code -1
                    // and no statistics are recorded.
                    if (isSafe) {
                        try {
                            responseBody = DesUtil.decrypt(responseBody);
                        } catch (Exception e) {
                            LogUtil.d("Https","Exception : " + e.getMessage());
                            resultCallback.onError(e.getMessage(),code);
                            return;
                        }
                    }
                    try {
                        // A missing status field or a body that is not JSON throws JSONException
                        // and is handled by the catch below.
                        int status = getStatusOfResponseBody(responseBody);
                        // For a 2xx status, alive and switch statistics are saved and the body is
                        // delivered first; the body is then stored in NetCache with the current
                        // time, keyed by this.url.
                        if (isSuccessful(status)) {
                            AbtestStatics.saveAliveStat(mContext, AbtestCenterService.this.sid, responseBody);
                            AbtestStatics.saveRequestSwitchStatus(mContext, AbtestCenterService.this.sid, responseBody);
                            resultCallback.onResponse(responseBody);
                            NetCache.setNetCache(mContext,AbtestCenterService.this.url, responseBody, System.currentTimeMillis());
                        } else {
                            AbtestStatics.requestErrorStatics(mContext, AbtestCenterService.this.url,AbtestCenterService.this.cid2, AbtestCenterService.this.sid, responseBody,status+"",true);
                            resultCallback.onError(responseBody,status);
                        }
                    } catch (JSONException e) {
                        // For a body that could not be parsed, the statistics get code -1 and the
                        // flag false.
                        AbtestStatics.requestErrorStatics(mContext, AbtestCenterService.this.url, AbtestCenterService.this.cid2, AbtestCenterService.this.sid, responseBody,code+"",false);
                        resultCallback.onError(responseBody,code);
                    }
                }

                @Override
                public void onError(Exception e) {
                    resultCallback.onError(e.getMessage(),code);
                }
            });
            // The call is queued, so send() returns before the response arrives and the callback
            // runs later.
            HttpClient.getInstance().sendAsyncCall(asyncCall);
        } catch (MalformedURLException e) {
            resultCallback.onError(e.getMessage(),code);
        }
    }

    /**
     * 是否开启logcat日志
     * @param status
     */
    public static void enableLog(boolean status) {
        LogUtil.debug = status;
    }

    /**
     * 留存数据
     * @param context
     * @param cid 产品id
     * @param sid api请求sid
     * @param abtestid 实验号
     * @param filterid 过滤号
     */
    public static void retentionStatics(Context context, int cid, int sid, int abtestid, int filterid) {
        AbtestStatics.retentionStatics(context, cid, sid, abtestid, filterid);
    }

    /**
     * 多个sid的留存数据
     * @param context
     * @param cid 产品id
     * @param sids api请求sid
     */
    public static void retentionStatics(Context context, int cid, int[] sids, int[] abtestIds, int[] filterIds) {
        // The three arrays are matched by index, so sids[i] goes with abtestIds[i] and
        // filterIds[i]; a length mismatch throws before anything is recorded.
        if (sids.length == abtestIds.length && sids.length == filterIds.length) {
            AbtestStatics.retentionStatics(context, cid, sids, abtestIds, filterIds);
        } else {
            throw new IllegalArgumentException("sids' length can't match abtestIds' length or filterIds' length");
        }
    }

    /**
     * 释放资源
     */
    public static void destroy(Context context) {
        AbtestStatics.destroy(context);
    }

    /**
     * True for statuses 200 through 299 only: 204 is a success, 300 and 199 are not.
     */
    private boolean isSuccessful(int code) {
        if (code < 200 || code >= 300) {
            return false;
        }
        return true;
    }

    /**
     * Missing "status" or a value that cannot be read as an int throws JSONException.
     */
    private int getStatusOfResponseBody(String body) throws JSONException {
        return new JSONObject(body).getInt("status");
    }
}
