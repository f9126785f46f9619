/*
 * Checks that DeviceManagement adds, reads, updates, deletes and lists devices by id, and that
 * findLimitOne returns null when there are no devices and a device once there are.
 */
package evdavel.camerastation.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evdavel.camerastation.beans.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {

	@Test
	public void storesUpdatesAndDeletesDevicesById() {
		// The test passes a null context and still uses every method.
		DeviceManagement devices = new DeviceManagement(null);
		assertNull(devices.findLimitOne());
		// New devices are passed with id 0; the store numbers them 1 and 2 in the order they are
		// added.
		devices.addDeviceData(devices.getDeviceInfo(0, "Gate", "192.168.1.20", 5000, "admin", "1234", 4));
		devices.addDeviceData(devices.getDeviceInfo(0, "Yard", "dvr.example", 6000, "guest", "", 16));

		Device yard = devices.getOneDevice(2);
		assertEquals("Yard", yard.deviceName);
		assertEquals("dvr.example", yard.address);
		assertEquals(6000, yard.port);
		assertEquals("guest", yard.userName);
		assertEquals("", yard.password);
		assertEquals(16, yard.maxChannel);
		// An id that was never assigned gives null, not an exception.
		assertNull(devices.getOneDevice(3));

		// The update picks its row by the id inside the info, here 2, and leaves device 1 as it
		// was.
		devices.updateOneDevice(devices.getDeviceInfo(2, "Yard 2", "10.0.0.9", 6001, "root", "pw", 8));
		assertEquals("Yard 2", devices.getOneDevice(2).deviceName);
		assertEquals(8, devices.getOneDevice(2).maxChannel);
		assertEquals("Gate", devices.getOneDevice(1).deviceName);

		devices.deleteOneDeviceById(1);
		assertNull(devices.getOneDevice(1));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The caller's list is filled with one map per device, keyed "id" and "deviceName".
		devices.findAllLocalDevice(list);
		assertEquals(1, list.size());
		assertEquals(2, list.get(0).get("id"));
		assertEquals("Yard 2", list.get(0).get("deviceName"));
		assertEquals("Yard 2", devices.findLimitOne().deviceName);
	}
}
