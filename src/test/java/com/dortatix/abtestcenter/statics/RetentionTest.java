/*
 * Drives the retention statistics through AbtestCenterService.retentionStatics and AbtestStatics,
 * then reads back what the statistics SDK stored in statistics.db. Started services are taken from
 * Robolectric's shadow of the app and run by hand, so a test can see whether a service started and
 * which sid it carried. After each test the keyboard flag and logging are turned off and the
 * client destroyed, because these settings are held statically and would carry into the next test.
 */
package com.dortatix.abtestcenter.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortatix.abtestcenter.AbtestCenterService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RetentionTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void release() {
		AbtestStatics.isKeyboard(false);
		AbtestCenterService.enableLog(false);
		AbtestCenterService.destroy(app);
	}

	/** The records in the statistics SDK's database: log id, function id and text. */
	public static List<String> records(Context context) {
		List<String> records = new ArrayList<>();
		// Opens the database read-only by its path, apart from the SDK's own handle;
		// try-with-resources closes both the cursor and the database.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("statistics.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("SELECT log_id, fun_id, data FROM statistics", null)) {
			while (cursor.moveToNext()) {
				// Each row is joined as log_id|fun_id|data, for example
				// 104|534|534||3||ab_retention||....
				records.add(cursor.getInt(0) + "|" + cursor.getInt(1) + "|" + cursor.getString(2));
			}
		}
		return records;
	}

	/** Runs the next started service as Android would; returns its sid, or -1 when none was started. */
	private int runStartedService() {
		// Takes the oldest started-service intent that has not been taken yet; null when none is
		// left.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return -1;
		}
		assertEquals(SchedulerStaticsService.class.getName(), intent.getComponent().getClassName());
		// Plays Android's lifecycle: create, then startCommand with flags 0 and start id 1.
		Robolectric.buildService(SchedulerStaticsService.class, intent).create().startCommand(0, 1);
		return intent.getIntExtra("sid", 0);
	}

	@Test
	public void aNewUsersRetentionIsStored() {
		AbtestStatics.init(app, 12);
		// init switched sid 12 on, so this should start the service for sid 12 and store one
		// ab_retention record with 100 and 200.
		AbtestCenterService.retentionStatics(app, 3, 12, 100, 200);
		assertEquals(12, runStartedService());
		assertEquals(List.of("104|534|534||3||ab_retention||1||12||100||200||||||"), records(app));
		assertEquals(SchedulerStaticsService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// restarted by Android with no intent, it stops at once
		SchedulerStaticsService restarted = Robolectric.buildService(SchedulerStaticsService.class).create().get();
		// A null intent is what Android passes when it restarts a service; the service should then
		// stop itself.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void startsOnlyWhenSwitchedOnAndDue() {
		// Sid 20 was never initialised, so no service should start.
		AbtestCenterService.retentionStatics(app, 3, 20, 100, 200);
		assertEquals(-1, runStartedService());

		AbtestStatics.init(app, 12);
		AbtestCenterService.retentionStatics(app, 3, 12, 100, 200);
		assertEquals(12, runStartedService());
		// A second call right away is not due, so no service starts, yet abtest id 101 should
		// still be stored.
		AbtestCenterService.retentionStatics(app, 3, 12, 101, 201);
		assertEquals(-1, runStartedService());
		assertEquals(101, RetentionConfig.getAbtestId(RetentionConfig.getFile(app), 12));
		// Moving last_time_12 back nine hours makes sid 12 due again.
		RetentionConfig.getFile(app).edit().putLong("last_time_12", System.currentTimeMillis() - 9 * 3600 * 1000L).commit();
		AbtestCenterService.retentionStatics(app, 3, 12, 101, 201);
		assertEquals(12, runStartedService());
		assertEquals("104|534|534||3||ab_retention||1||12||101||201||||||", records(app).get(1));

		AbtestStatics.init(app, 13);
		AbtestStatics.init(app, 14);
		// In the array form each sid has one entry at the same index, and a service starts for
		// each sid in order.
		AbtestCenterService.retentionStatics(app, 3, new int[] {13, 14}, new int[] {1, 2}, new int[] {3, 4});
		assertEquals(13, runStartedService());
		assertEquals(14, runStartedService());
		// Arrays of different lengths are refused.
		assertThrows(IllegalArgumentException.class,
				() -> AbtestCenterService.retentionStatics(app, 3, new int[] {13, 14}, new int[] {1}, new int[] {3, 4}));
	}

	@Test
	public void keyboardRecordsStartWithTheTime() {
		// In keyboard mode the record should carry the current time in milliseconds as its third
		// field, ahead of 534.
		AbtestStatics.isKeyboard(true);
		long before = System.currentTimeMillis();
		AbtestStatics.uploadMessageImmediately(app, "3", AbtestStatics.AbOperationCode.RETENTION, "12", "100", "200", "", "");
		String record = records(app).get(0);
		assertTrue(record, record.matches("104\\|534\\|\\d+\\|\\|534\\|\\|3\\|\\|ab_retention\\|\\|1\\|\\|12.*"));
		assertTrue(Long.parseLong(record.split("\\|")[2]) >= before);
	}

	@Test
	public void aRecordAfterDestroyIsStillStored() {
		AbtestStatics.uploadMessageImmediately(app, "3", AbtestStatics.AbOperationCode.RETENTION, "12", "", "", "", "");
		// A record made after destroy should still be stored.
		AbtestCenterService.destroy(app);
		AbtestStatics.uploadMessageImmediately(app, "3", AbtestStatics.AbOperationCode.RETENTION, "13", "", "", "", "");
		assertEquals(2, records(app).size());
	}

	@Test
	public void logsOnlyWhenEnabled() {
		AbtestCenterService.enableLog(false);
		AbtestStatics.uploadMessageImmediately(app, "3", AbtestStatics.AbOperationCode.RETENTION, "12", "", "", "", "");
		// With logging off, nothing is logged under the tag retention.
		assertTrue(ShadowLog.getLogsForTag("retention").isEmpty());
		AbtestCenterService.enableLog(true);
		AbtestStatics.uploadMessageImmediately(app, "3", AbtestStatics.AbOperationCode.RETENTION, "12", "", "", "", "");
		// With logging on, the record should be logged at error level.
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("retention").get(0).type);
	}
}
