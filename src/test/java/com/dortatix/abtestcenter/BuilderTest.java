/*
 * Checks AbtestCenterService.Builder under Robolectric. A full set of values from good() should
 * build a client whose getters give them back, and a missing or non-positive value should be
 * refused with IllegalArgumentException.
 */
package com.dortatix.abtestcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.provider.Settings;

import com.dortatix.abtestcenter.AbtestCenterService.Builder.Entrance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuilderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setAndroidId() {
		// Sets a known Android id before each test; the built client sends it as aid, as SendTest
		// checks.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-android-id");
	}

	static AbtestCenterService.Builder good() {
		// SendTest uses this too. The channel is padded with spaces so the test can check that it
		// is trimmed to store.
		return new AbtestCenterService.Builder().sid(new int[] {12, 13}).cid(3).cid2(4).cversion(5)
				.local("zh_CN").utm_source("  store  ").entrance(Entrance.THEME).cdays(6).user_from(7);
	}

	@Test
	public void buildsAClientFromGoodValues() {
		AbtestCenterService service = good().build(app);
		assertEquals("12,13", service.getSid());
		assertEquals(3, service.getCid());
		assertEquals(4, service.getCid2());
		assertEquals(5, service.getCversion());
		assertEquals("zh_CN", service.getLocal());
		assertEquals("store", service.getUtmSource());
		// Entrance is sent as a number: THEME gives 2, MAIN_PACKAGE 1 and TEST 999.
		assertEquals(2, service.getEntrance());
		assertEquals(6, service.getCdays());
		assertEquals("7", service.getUserFrom());
		assertEquals(1, good().entrance(Entrance.MAIN_PACKAGE).build(app).getEntrance());
		assertEquals(999, good().entrance(Entrance.TEST).build(app).getEntrance());
		// A null channel is kept as an empty string, not null.
		assertEquals("", good().utm_source(null).build(app).getUtmSource());
	}

	@Test
	public void refusesMissingOrNonPositiveValues() {
		assertThrows(IllegalArgumentException.class, () -> good().local(null).build(app));
		assertThrows(IllegalArgumentException.class, () -> good().cdays(0).build(app));
		assertThrows(IllegalArgumentException.class, () -> good().cid2(0).build(app));
	}
}
