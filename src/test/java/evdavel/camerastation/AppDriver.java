package evdavel.camerastation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import evdavel.camerastation.activity.DeviceList;
import evdavel.camerastation.activity.DeviceOne;
import evdavel.camerastation.activity.Main;
import evdavel.camerastation.utils.PreferenceUtils;

/** Drives the app's screens as a user does, for the tests. */
public class AppDriver {

	/** PreferenceUtils keeps its first instance for good: each test starts with a new one. */
	public static void newPreferences() throws Exception {
		Field instance = PreferenceUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The H.264 test clip that the DVR stand-in streams. */
	public static byte[] readClip() throws Exception {
		InputStream in = AppDriver.class.getResourceAsStream("/testsrc.h264");
		byte[] clip = new byte[in.available()];
		assertEquals(clip.length, in.read(clip));
		return clip;
	}

	/** Each { x, y, colour } pixel holds its colour, within 8 levels a channel (SIMD conversions differ). */
	public static void assertPixels(Bitmap bitmap, int[][] expected) {
		for (int[] pixel : expected) {
			int actual = bitmap.getPixel(pixel[0], pixel[1]);
			for (int shift = 0; shift < 32; shift += 8) {
				int difference = ((actual >> shift) & 0xff) - ((pixel[2] >> shift) & 0xff);
				assertTrue(Integer.toHexString(actual), Math.abs(difference) <= 8);
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Fills DeviceOne's form in the given mode (1 add, 2 edit with id) and presses OK. */
	public static DeviceOne fillDevice(Intent intent, String... fields) {
		DeviceOne form = Robolectric.buildActivity(DeviceOne.class, intent).setup().get();
		int[] ids = { R.id.devicename_content, R.id.address__content, R.id.port_content,
				R.id.username_content, R.id.password_content, R.id.maxchannel_content };
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(fields[i]);
		}
		form.clickOkButton(null);
		return form;
	}

	public static DeviceOne addDevice(String... fields) {
		return fillDevice(new Intent().putExtra("AndOrEdit", 1), fields);
	}

	/** Opens DeviceList from Main's Setting button, taps the device and picks the channel; the list finishes. */
	public static DeviceList chooseChannel(Main main, int position, int channel) {
		main.clickMenuSetting(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		DeviceList list = Robolectric.buildActivity(DeviceList.class, intent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.dvr_list)).performItemClick(position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel);
		return list;
	}

	/** chooseChannel, with the list's result handed back to Main. */
	public static DeviceList pickChannel(Main main, int position, int channel) {
		DeviceList list = chooseChannel(main, position, channel);
		returnResult(main, list.getIntent(), list);
		return list;
	}

	/** Holds a finger on the view at (x, y) for a second, then lifts it. */
	public static void holdFinger(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row with a finger, lifts it, and picks Edit (0) or Delete (1) from the menu. */
	public static void longPress(DeviceList screen, int position, int item) {
		ListView view = (ListView) screen.findViewById(R.id.dvr_list);
		View row = view.getChildAt(position);
		holdFinger(view, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.edit), menu.getItems()[0].toString());
		menu.clickOnItem(item);
	}

	/** Hands a finished screen's result back to Main, as the platform does. */
	public static void returnResult(Main main, Intent intent, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(main).receiveResult(intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}
}
