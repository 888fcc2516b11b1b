/*
 * Builds A/B-test statistics lines and sends them through StatisticsManager, keeping per-sid
 * switches and ids in the RetentionConfig preferences file. Server bodies feed saveAliveStat and
 * saveRequestSwitchStatus, which store each sid's retention interval in hours and its
 * request-error level. requestErrorStatics reads that level to decide how a failed request is
 * reported. retentionStatics stores the latest ids and, for a new user or once the interval has
 * passed, starts SchedulerStaticsService, which reads them back and uploads a retention record
 * whose insert listener stops the service.
 */
package com.dortatix.abtestcenter.statics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dortatix.abtestcenter.cache.ErrorCache;
import com.dortatix.abtestcenter.util.LogUtil;
import com.cs.statistic.OnInsertDBListener;
import com.cs.statistic.StatisticsManager;
import com.cs.statistic.beans.OptionBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AbtestStatics {

	public enum AbOperationCode {
		REQUEST, RETENTION
	};

	private static final String SEPERATOR = "||";
	private static final String AB_REQUEST_CODE = "ab_request";
	private static final String AB_RETENTION_CODE = "ab_retention";
	private static final int DEFAULT_TIME = 8;
	/**
	 * Static flag shared by every upload; when set, each message begins with the current time in
	 * milliseconds.
	 */
	private static boolean isKeyboard = false;

	public static void init(Context context, int sid) {
		// 尚未保存上报间隔时，写入默认间隔
		if (!RetentionConfig.getFile(context).contains(String.format(RetentionConfig.switchAlive, sid))) {
			// With no interval saved yet, the default of 8 hours is written for this sid; a saved 0
			// (retention off) stays.
			RetentionConfig.getFile(context).edit().putInt(String.format(RetentionConfig.switchAlive, sid), DEFAULT_TIME).apply();

		}
	}

	public static void isKeyboard(boolean isKeyboard) {
		AbtestStatics.isKeyboard = isKeyboard;
	}

	/**
	 * Joins the fields with "||" in a fixed order; exceptionMsg must not be null. Example with the
	 * flag off, cid "12", REQUEST, sid "5", status "200" and other fields empty:
	 * "534||12||ab_request||1||5||||||200||||".
	 */
	public static void uploadMessageImmediately(final Context context, String cid, AbOperationCode operationCode, String sId, String abtestId, String filterId, String statusCode, String exceptionMsg) {

		if (operationCode == null) {
			throw new IllegalArgumentException("operationCode is null");
		}

		// sdk
		int sdkVersion = 1;

		// Turns any "||" in the message into "," so the text cannot be read as extra fields.
		exceptionMsg = exceptionMsg.replaceAll("\\|\\|", ",");

		StringBuilder builder = new StringBuilder();

		if(isKeyboard) {
			// time
			builder.append(System.currentTimeMillis()).append(SEPERATOR);
		}

		// caller
		builder.append(534).append(SEPERATOR);
		// channelId
		builder.append(cid).append(SEPERATOR);

		if (operationCode == AbOperationCode.REQUEST) {
			builder.append(AB_REQUEST_CODE).append(SEPERATOR);
		}

		if (operationCode == AbOperationCode.RETENTION) {
			builder.append(AB_RETENTION_CODE).append(SEPERATOR);
		}

		// sdk version
		builder.append(sdkVersion).append(SEPERATOR);
		// sId
		builder.append(sId).append(SEPERATOR);
		// abtest
		builder.append(abtestId).append(SEPERATOR);
		// filter
		builder.append(filterId).append(SEPERATOR);
		// statusCode
		builder.append(statusCode).append(SEPERATOR);
		// url
		builder.append("").append(SEPERATOR);
		// msg
		builder.append(exceptionMsg);
		String message = builder.toString();
		LogUtil.e("retention", message);
		StatisticsManager.getInstance(context).uploadStaticDataForOptions(
				104,
				534, message,
				new OnInsertDBListener() {
					@Override
					public void onBeforeInsertToDB() {
					}

					// Ends a retention run once its record is stored; for request reports
					// stopService has no effect if the service is not running.
					@Override
					public void onInsertToDBFinish() {
						Intent intent = new Intent(context, SchedulerStaticsService.class);
						context.stopService(intent);
					}
				}, new OptionBean(3, true)
				);
	}

	/**
	 * sid may hold several comma-separated integers; any exception, such as bad JSON or a
	 * non-numeric id, ends the method quietly, with earlier ids already reported.
	 */
	public static void requestErrorStatics(final Context context, String url, int cid, String sid, String error, String statusCode, boolean isServerError) {
		try {

			// The raw server body is cached first, then replaced by its "message" field, or "" if
			// absent.
			if (isServerError) {
				ErrorCache.cache(context, url, sid, error);
				error = (new JSONObject(error)).optString("message");
			}
			String[] sids = sid.split(",");
			for (String s : sids) {
				final int requestStatus = getRequestSwitchStatus(context, Integer.parseInt(s));
				LogUtil.d("errorUpload", "requestStatus = " + requestStatus);
				// Stored level per sid: 0 (also the default) sends nothing, 1 sends only the
				// status code, 2 adds the error text; other values send nothing.
				switch (requestStatus) {
				case 0:
					break;
				case 1:
					uploadMessageImmediately(context, cid + "", AbOperationCode.REQUEST, s, "", "", statusCode, "");
					LogUtil.e("errorUpload", statusCode);
					break;
				case 2:
					uploadMessageImmediately(context, cid + "", AbOperationCode.REQUEST, s, "", "", statusCode, error);
					LogUtil.e("errorUpload", statusCode);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 上报留存数据
	 * 
	 * @param cid
	 * @param sids
	 * @param abtestIds
	 * @param filterIds
	 */
	public static void retentionStatics(Context context, int cid, int[] sids, int[] abtestIds, int[] filterIds) {
		// abtestIds and filterIds are read at the same index as sids, so they must be at least as
		// long.
		for (int i = 0; i < sids.length; i++) {
			retentionStatics(context, cid, sids[i], abtestIds[i], filterIds[i]);
		}
	}

	/**
	 * 上报留存信息
	 * 
	 * @param context
	 * @param cid
	 * @param sid
	 * @param abtestId
	 * @param filterId
	 */
	// 留存开关为 0 时不上报，否则按开关值（小时）作为上报间隔
	public static void retentionStatics(Context context, int cid, int sid, int abtestId, int filterId) {
		int status = RetentionConfig.getFile(context).getInt(String.format(RetentionConfig.switchAlive, sid), 0);
		switch (status) {
		case 0:
			break;
		default:
			// A stored cid of 0 counts as new, so the first call always uploads and records the
			// upload time later checks rely on.
			if (!userIsNew(context, sid)) { 
				// 老用户：到了上报间隔才上传
				if (isTimeToUpload(context, sid)) {
					saveInstance(context, cid, sid, abtestId, filterId, true);
					// statics
					startStaticsScheduler(context, sid);
				} else {
					// Between uploads the ids are refreshed but lastTime stays, so the interval
					// keeps counting from the last upload.
					saveInstance(context, cid, sid, abtestId, filterId, false);
				}
			} else {
				// 本地没有存储时视为新用户，立即上传一次
				saveInstance(context, cid, sid, abtestId, filterId, true);
				// statics
				startStaticsScheduler(context, sid);
			}
			break;
		}

	}

	/** 保存AB接口服务器返回的留存开关信息 */
	public static void saveAliveStat(Context context, String sid, String body) {
		// Each part must parse as an integer; a missing or malformed entry stores 0, turning
		// retention off and replacing the default from init.
		String[] sids = sid.split(",");

		for (String s : sids) {
			int aliveSwitchStatus = getAliveSwitchStatus(Integer.parseInt(s), body);
			SharedPreferences file = RetentionConfig.getFile(context);
			SharedPreferences.Editor edit = file.edit();
			edit.putInt(String.format(RetentionConfig.switchAlive, Integer.parseInt(s)), aliveSwitchStatus);
			edit.apply();
		}
	}

	private static void startStaticsScheduler(Context context, int sid) {
		// start a service
		Intent intent = new Intent(context, SchedulerStaticsService.class);
		intent.putExtra("sid", sid);
		try {
			// A failed start is ignored, so no record is sent even though lastTime was already
			// written.
			context.startService(intent);
		} catch (Exception e) {

		}
	}

	/**
	 * One apply() writes the ids together; lastTime is written only when an upload is about to
	 * start.
	 */
	private static void saveInstance(Context context, int cid, int sid, int abtestId, int filterId, boolean isStatics) {

		SharedPreferences file = RetentionConfig.getFile(context);
		SharedPreferences.Editor edit = file.edit();

		edit.putInt(String.format(RetentionConfig.cId, sid), cid);
		edit.putInt(String.format(RetentionConfig.abtestId, sid), abtestId);
		edit.putInt(String.format(RetentionConfig.filterId, sid), filterId);
		if (isStatics) {
			edit.putLong(String.format(RetentionConfig.lastTime, sid), System.currentTimeMillis());
		}
		edit.apply();
	}

	private static boolean userIsNew(Context context, int sid) {
		SharedPreferences file = RetentionConfig.getFile(context);
		int cid = file.getInt(String.format(RetentionConfig.cId, sid), 0);

		// 没有保存过cid
		return cid == 0;
	}

	private static boolean isTimeToUpload(Context context, int sid) {
		SharedPreferences file = RetentionConfig.getFile(context);
		int status = file.getInt(String.format(RetentionConfig.switchAlive, sid), -1);
		long time = file.getLong(String.format(RetentionConfig.lastTime, sid), 0);
		if (status == -1 || time == 0) {
			return false;
		} else {

			// 距上次上传的小时数达到上报间隔时，到了上传的时候
			double hour = (System.currentTimeMillis() - time) / 3600 / 1000;

			// Whole-number division drops partial hours: 9 hours since the last upload gives 9,
			// passing an interval of 8, while 7 h 59 min gives 7.
			if (hour >= status) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Expects datas, then sdk_stat_<sid>, then switch_alive; any missing level or non-integer
	 * value yields 0.
	 */
	private static int getAliveSwitchStatus(int sId, String body) {
		try {
			return new JSONObject(body).getJSONObject("datas").getJSONObject("sdk_stat_" + sId).getInt("switch_alive");
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Same path for switch_request, but -1 when absent so it differs from a stored 0.
	 */
	private static int getSwitchRequestStatus(int sId, String body) {
		try {
			return new JSONObject(body).getJSONObject("datas").getJSONObject("sdk_stat_" + sId).getInt("switch_request");
		} catch (JSONException e) {
			return -1;
		}
	}

	public static void saveRequestSwitchStatus(Context context, String sid, String body) {
		String[] sids = sid.split(",");

		for (String s : sids) {
			int switchRequestStatus = getSwitchRequestStatus(Integer.parseInt(s), body);
			// The first sid without a value ends the loop, so later sids keep their stored levels.
			if (switchRequestStatus == -1) {
				break;
			}
			SharedPreferences file = RetentionConfig.getFile(context);
			SharedPreferences.Editor edit = file.edit();
			edit.putInt(String.format(RetentionConfig.switchRequest, Integer.parseInt(s)), switchRequestStatus);
			edit.apply();
		}
	}

	private static int getRequestSwitchStatus(Context context, int sId) {
		SharedPreferences file = RetentionConfig.getFile(context);
		return file.getInt(String.format(RetentionConfig.switchRequest, sId), 0);
	}

	public static void destroy(Context context) {
		StatisticsManager.getInstance(context.getApplicationContext()).destory();
	}

}
