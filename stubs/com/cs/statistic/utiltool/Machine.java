// Stand-in for the outside statistics SDK com.cs.statistic, which can't be had.
package com.cs.statistic.utiltool;

import android.content.Context;
import android.provider.Settings;

public class Machine {

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
