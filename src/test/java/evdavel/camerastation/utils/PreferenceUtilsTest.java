/*
 * Checks that PreferenceUtils stores a device id and a channel for each pane, that a pane matches
 * a device only while it is flagged as used, and that the values are still there after the
 * preferences are reset.
 */
package evdavel.camerastation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evdavel.camerastation.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

	@Test
	public void cacheKeepsDeviceAndChannelPerPane() throws Exception {
		AppDriver.newPreferences();
		PreferenceUtils cache = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
		// A pane with nothing stored reads -1 for both its device and its channel.
		assertEquals(-1, cache.getDeviceId(3));
		assertEquals(-1, cache.getChannelId(3));
		cache.editCache(3, 7, 2);
		// Pane 4 is bound to device 9 but never flagged as used, so hasDeviceId(9) stays false
		// below.
		cache.editCache(4, 9, 9);
		assertEquals(7, cache.getDeviceId(3));
		assertEquals(2, cache.getChannelId(3));
		assertEquals(-1, cache.getDeviceId(0));

		// a pane bound to a device counts as playing it only while it is used
		assertTrue(cache.getWhichByDeviceID(7, 3));
		// Pane 2 holds no binding, so it does not match device 7.
		assertFalse(cache.getWhichByDeviceID(7, 2));
		assertFalse(cache.hasDeviceId(7));
		cache.editIsUsed(3, true);
		assertTrue(cache.hasDeviceId(7));
		// The second argument is the value returned when the pane has no flag stored.
		assertTrue(cache.getIsUsed(3, false));
		cache.editIsUsed(3, false);
		assertFalse(cache.hasDeviceId(7));
		assertFalse(cache.hasDeviceId(9));

		// the values outlive the instance
		AppDriver.newPreferences();
		assertEquals(7, PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getDeviceId(3));
	}
}
