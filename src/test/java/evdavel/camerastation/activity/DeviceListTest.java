/*
 * Robolectric tests of the device list screen and the DeviceOne form. They cover the list against
 * the no-device text, adding by menu or button, field checks, and editing or deleting by long
 * press, including the result codes Main gets when a device is cached or in use. Devices are
 * stored through AppDriver's form filling, so the first device added gets id 1 and the next gets
 * id 2. PreferenceUtils is reset before each test so the pane cache starts empty.
 */
package evdavel.camerastation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import evdavel.camerastation.AppDriver;
import evdavel.camerastation.R;
import evdavel.camerastation.logic.DeviceManagement;
import evdavel.camerastation.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/**
	 * The fields are in AppDriver.fillDevice's order: name, address, port, user name, password,
	 * maximum channel.
	 */
	private static final String[] GATE = { "Gate", "192.168.1.20", "5000", "admin", "1234", "4" };

	@Before
	public void setUp() throws Exception {
		AppDriver.newPreferences();
	}

	private static ListView list(DeviceList screen) {
		return (ListView) screen.findViewById(R.id.dvr_list);
	}

	private static String nameAt(DeviceList screen, int position) {
		// It asks the adapter for a fresh row instead of reading the ListView's children, so it
		// works even when no rows are laid out.
		View item = list(screen).getAdapter().getView(position, null, list(screen));
		return ((TextView) item.findViewById(R.id.device_name)).getText().toString();
	}

	private static void answer(int button) {
		// Idling the main looper lets the work posted by the click run before the assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsStoredDevicesOrNoDeviceText() {
		// The screen is built before any device is stored, so the list is hidden and the no-device
		// text shows.
		DeviceList empty = Robolectric.buildActivity(DeviceList.class).setup().get();
		assertEquals(View.GONE, list(empty).getVisibility());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_device).getVisibility());

		AppDriver.addDevice(GATE);
		AppDriver.addDevice("Yard", "yard.example", "6000", "guest", "pw", "8");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// a tap, then a long press on the same pane: the press opens the list and its release is
		// no second tap
		View pane = main.findViewById(R.id.video_layout3);
		pane.performClick();
		AppDriver.holdFinger(pane, 10, 10);
		assertEquals(View.VISIBLE, main.findViewById(R.id.video_layout1).getVisibility());
		// The long press on the pane is what started DeviceList, and its intent is reused here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		DeviceList screen = Robolectric.buildActivity(DeviceList.class, intent).setup().get();
		assertEquals(View.VISIBLE, list(screen).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.no_device).getVisibility());
		// The rows keep the order the devices were added in.
		assertEquals(2, list(screen).getAdapter().getCount());
		assertEquals("Gate", nameAt(screen, 0));
		assertEquals("Yard", nameAt(screen, 1));
	}

	@Test
	public void addOpensTheFormThatStoresTheDevice() {
		ActivityController<DeviceList> controller = Robolectric.buildActivity(DeviceList.class).setup();
		DeviceList screen = controller.get();
		// Taking the menu's intent here clears it, so the next getNextStartedActivity returns the
		// add button's intent.
		assertTrue(shadowOf(screen).clickMenuItem(Menu.FIRST));
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("AndOrEdit", 0));
		screen.findViewById(R.id.addDevice).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(DeviceOne.class.getName(), intent.getComponent().getClassName());

		DeviceOne form = AppDriver.fillDevice(intent, GATE);
		assertEquals(form.getString(R.string.device_add_title), ((TextView) form.findViewById(R.id.deviceinfo)).getText().toString());
		assertTrue(form.isFinishing());
		// Pause and resume make the list reload, which picks up the device the form just stored.
		controller.pause().resume();
		assertEquals(1, list(screen).getAdapter().getCount());
		assertEquals("Gate", nameAt(screen, 0));
	}

	@Test
	public void formRefusesEmptyAndOutOfRangeFields() {
		Intent add = new Intent().putExtra("AndOrEdit", 1);
		// Cases, fields and errors line up by index. For example, case 3 has port "65536", and the
		// port field shows port_range. A name of only a space counts as empty. "99999999999" is
		// too big even for an int, and it gets the range error for both port and maximum channel.
		String[][] cases = { { " ", "192.168.1.20", "5000", "admin", "1234", "4" },
				{ "Gate", "", "5000", "admin", "1234", "4" }, { "Gate", "192.168.1.20", "", "admin", "1234", "4" },
				{ "Gate", "192.168.1.20", "65536", "admin", "1234", "4" },
				{ "Gate", "192.168.1.20", "99999999999", "admin", "1234", "4" },
				{ "Gate", "192.168.1.20", "5000", "", "1234", "4" },
				{ "Gate", "192.168.1.20", "5000", "admin", "1234", "" },
				{ "Gate", "192.168.1.20", "5000", "admin", "1234", "99999999999" } };
		int[] fields = { R.id.devicename_content, R.id.address__content, R.id.port_content, R.id.port_content, R.id.port_content,
				R.id.username_content, R.id.maxchannel_content, R.id.maxchannel_content };
		int[] errors = { R.string.not_be_null, R.string.not_be_null, R.string.not_be_null, R.string.port_range, R.string.port_range,
				R.string.not_be_null, R.string.not_be_null, R.string.maxchannel_beyoud_range };
		for (int i = 0; i < cases.length; i++) {
			DeviceOne form = AppDriver.fillDevice(add, cases[i]);
			// A refused form stays open instead of finishing.
			assertFalse(form.isFinishing());
			CharSequence error = ((EditText) form.findViewById(fields[i])).getError();
			// String.valueOf turns a missing error into "null", so the comparison fails instead of
			// throwing.
			assertEquals(form.getString(errors[i]), String.valueOf(error));
		}
		// None of the refused forms stored a row.
		assertNull(new DeviceManagement(null).findLimitOne());
		// the password may be empty, and 65535 is the largest port
		assertTrue(AppDriver.addDevice("Gate", "192.168.1.20", "65535", "admin", "", "4").isFinishing());
	}

	@Test
	public void longPressEditUpdatesTheDevice() {
		AppDriver.addDevice(GATE);
		DeviceList screen = Robolectric.buildActivity(DeviceList.class).setup().get();
		AppDriver.longPress(screen, 0, 0);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Edit mode is 2; the row's device id travels in the same intent.
		assertEquals(2, intent.getIntExtra("AndOrEdit", 0));
		DeviceOne form = Robolectric.buildActivity(DeviceOne.class, intent).setup().get();
		assertEquals("192.168.1.20", ((EditText) form.findViewById(R.id.address__content)).getText().toString());
		assertEquals("4", ((EditText) form.findViewById(R.id.maxchannel_content)).getText().toString());
		AppDriver.fillDevice(intent, "Gate 2", "192.168.1.21", "5001", "root", "pw", "8");
		DeviceManagement devices = new DeviceManagement(null);
		// The edit rewrites id 1 in place, so no id 2 appears.
		assertEquals("Gate 2", devices.getOneDevice(1).deviceName);
		assertEquals(8, devices.getOneDevice(1).maxChannel);
		assertNull(devices.getOneDevice(2));

		// while the device plays in a pane, a confirm dialog comes first and Main is told 303
		PreferenceUtils.getInstance(screen).editCache(2, 1, 0);
		PreferenceUtils.getInstance(screen).editIsUsed(2, true);
		AppDriver.longPress(screen, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.whether_edit_starting_video), shadowOf(dialog).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The result intent carries the id of the device being edited.
		assertEquals(0x12F, shadowOf(screen).getResultCode());
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("deviceId", -1));
		// After the confirmation, the edit form still opens.
		assertEquals(DeviceOne.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeleteRemovesTheDeviceAndTellsMain() {
		AppDriver.addDevice(GATE);
		AppDriver.addDevice("Yard", "192.168.1.30", "6000", "admin", "1234", "4");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PreferenceUtils cache = PreferenceUtils.getInstance(main);
		// editCache takes the pane, the device id and the channel. Pane 0 caches Gate (id 1) but
		// is not in use; pane 1 plays Yard (id 2).
		cache.editCache(0, 1, 1);
		cache.editCache(1, 2, 0);
		cache.editIsUsed(1, true);

		main.clickMenuSetting(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		DeviceList screen = Robolectric.buildActivity(DeviceList.class, intent).setup().get();
		AppDriver.longPress(screen, 0, 1);
		assertEquals(screen.getString(R.string.confirm_del_device),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Gate is only cached, not playing, so the plain delete prompt shows and the result is
		// 302.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list(screen).getAdapter().getCount());
		assertEquals(302, shadowOf(screen).getResultCode());
		// Cancel finishes the list, which returnResult checks before handing the result to Main.
		screen.clickCancel(null);
		((TextView) main.findViewById(R.id.deviceinfo)).setText("");
		AppDriver.returnResult(main, intent, screen);
		assertEquals(main.getString(R.string.no_device_association), ((TextView) main.findViewById(R.id.deviceinfo)).getText().toString());

		// a device that plays in a pane: Main stops the pane and clears its cache (202)
		main.clickMenuSetting(null);
		intent = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(DeviceList.class, intent).setup().get();
		// Row 0 is now Yard, which pane 1 is using.
		AppDriver.longPress(screen, 0, 1);
		assertEquals(screen.getString(R.string.whether_del_starting_video),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		// No devices are left, so the list is hidden.
		assertEquals(View.GONE, list(screen).getVisibility());
		assertEquals(202, shadowOf(screen).getResultCode());
		screen.clickCancel(null);
		AppDriver.returnResult(main, intent, screen);
		// Both the device and the channel of pane 1 are reset to -1.
		assertEquals(-1, cache.getDeviceId(1));
		assertEquals(-1, cache.getChannelId(1));
	}
}
