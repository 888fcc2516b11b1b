/*
 * Holds the key templates and readers for one preferences file of per-sid A/B statistics state.
 * Each template's %d takes a sid, so keys like switch_alive_5 keep every sid apart; each getter
 * returns 0 when its key is absent.
 */
package com.dortatix.abtestcenter.statics;

import android.content.Context;
import android.content.SharedPreferences;

public class RetentionConfig {

	private static final String FILE_NAME = "abtestcenter_switch_config";
	public static String cId = "cid_%d";
	public static String lastTime = "last_time_%d";
	public static String switchAlive = "switch_alive_%d";
	public static String switchRequest = "switch_request_%d";
	public static String abtestId = "abtest_id_%d";
	public static String filterId = "filter_id_%d";
	
	public static SharedPreferences getFile(Context context) {
		// Goes through the application context, so a service and any other caller open the same
		// named file.
		return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_APPEND);
	}

	public static int getHour(SharedPreferences file, int sid) {
		return file.getInt(String.format(switchAlive, sid), 0);
	}

	public static int getCId(SharedPreferences file, int sid) {
		return file.getInt(String.format(cId, sid), 0);
	}
	
	public static int getAbtestId(SharedPreferences file, int sid) {
		return file.getInt(String.format(abtestId, sid), 0);
	}
	
	public static int getFilterId(SharedPreferences file, int sid) {
		return file.getInt(String.format(filterId, sid), 0);
	}

}
