/*
 * Round-trips one text through Base64Util: decode must give back exactly what encode took,
 * including a non-ASCII dash.
 */
package com.dortatix.abtestcenter.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilTest {

	@Test
	public void decodeGivesBackWhatEncodeTook() {
		String text = "abtest center: sid=12,13 & local=zh_CN — a long enough text to break the line";
		String encoded = Base64Util.encode(text);
		assertEquals(text, Base64Util.decode(encoded));
	}
}
