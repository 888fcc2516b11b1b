// Stand-in for the outside statistics SDK com.cs.statistic, which can't be had: it stores each
// record in the app's SQLite database "statistics.db" and uploads nothing.
package com.cs.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cs.statistic.beans.OptionBean;

public class StatisticsManager {

	private static StatisticsManager instance;

	private final SQLiteDatabase db;

	private StatisticsManager(Context context) {
		db = context.openOrCreateDatabase("statistics.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS statistics (log_id INTEGER, fun_id INTEGER, data TEXT)");
	}

	public static synchronized StatisticsManager getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticsManager(context.getApplicationContext());
		}
		return instance;
	}

	public void uploadStaticDataForOptions(int logId, int funId, String data, OnInsertDBListener listener, OptionBean option) {
		listener.onBeforeInsertToDB();
		ContentValues values = new ContentValues();
		values.put("log_id", logId);
		values.put("fun_id", funId);
		values.put("data", data);
		db.insert("statistics", null, values);
		listener.onInsertToDBFinish();
	}

	public void destory() {
		synchronized (StatisticsManager.class) {
			db.close();
			instance = null;
		}
	}
}
