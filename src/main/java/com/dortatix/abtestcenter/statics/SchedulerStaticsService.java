/*
 * Started with a sid extra, this service reads that sid's saved cid, abtest and filter ids and
 * sends one retention record through AbtestStatics, whose insert listener later stops it.
 */
package com.dortatix.abtestcenter.statics;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class SchedulerStaticsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no sid to report, so nothing is uploaded and the service stops.
		if (intent == null) {
			stopSelf(startId);
			return super.onStartCommand(null, flags, startId);
		} else {
			
			
			SharedPreferences file = RetentionConfig.getFile(this);
			// A missing extra gives sid 0, so every value below is read as its default.
			int sId = intent.getIntExtra("sid", 0);
			int cid = RetentionConfig.getCId(file, sId);
			RetentionConfig.getHour(file, sId);
			int abtestId = RetentionConfig.getAbtestId(file, sId);
			int filterId = RetentionConfig.getFilterId(file, sId);
			// Ids equal to 0, the default for missing entries, are sent as empty fields.
			AbtestStatics.uploadMessageImmediately(this, cid == 0 ? "" : parseInt2String(cid) , AbtestStatics.AbOperationCode.RETENTION, sId == 0 ? "" : parseInt2String(sId)
					, abtestId == 0 ? "" : parseInt2String(abtestId), filterId == 0 ? "" : parseInt2String(filterId), "", "");
			return super.onStartCommand(intent, flags, startId);
		}
	}

	public String parseInt2String(int num) {
		return Integer.toString(num);
	}
}
