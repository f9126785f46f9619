/*
 * Robolectric tests that drive the Main screen and the screens it opens. They cover the launch
 * from Logo, the prompt when there is no network, the start menu with no device stored, tapping
 * the video panes, the help buttons, and the back key, rotation and close broadcast. Each test
 * builds its activities through Robolectric and checks the views, dialogs, toasts or intents they
 * produce. The tests share only the PANES ids and the preference reset that runs before each one.
 */
package evdavel.camerastation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import evdavel.camerastation.AppDriver;
import evdavel.camerastation.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Ids of the four video pane layouts; index i is passed to editCache as the pane number i, so
	 * PANES[1] is pane 1.
	 */
	private static final int[] PANES = { R.id.video_layout1, R.id.video_layout2, R.id.video_layout3,
			R.id.video_layout4 };

	/**
	 * Runs before every test, so each test starts from AppDriver.newPreferences() and not from
	 * what an earlier test stored.
	 */
	@Before
	public void setUp() throws Exception {
		AppDriver.newPreferences();
	}

	/**
	 * The id must belong to a TextView, or the cast throws ClassCastException.
	 */
	private static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void launchOpensMainFromLogo() {
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		// The assertions below need Logo's pending main-looper work to have run, so the paused
		// clock is moved on one second first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(logo.isFinishing());
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// Main is built from the intent Logo started, so it gets whatever extras Logo put in.
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		System.out.println("Main title: " + text(main, R.id.deviceinfo));
		// With no device stored, each of the four panes is expected to show its logo image.
		int[] logos = { R.id.logo_img1, R.id.logo_img2, R.id.logo_img3, R.id.logo_img4 };
		for (int i = 0; i < 4; i++) {
			View pane = main.findViewById(logos[i]);
			System.out.println("pane " + (i + 1) + " logo shown: " + (pane.getVisibility() == View.VISIBLE));
			assertEquals(View.VISIBLE, pane.getVisibility());
		}
		assertEquals(main.getString(R.string.no_device_association), text(main, R.id.deviceinfo));
		// the window keeps the type it was added with
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, main.getWindow().getAttributes().type);
	}

	@Test
	public void noNetworkPromptOpensWirelessSettings() {
		// Main is first built while the shadow still reports a network, to show that no dialog
		// appears then; it is finished before the network is removed.
		Main online = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		online.finish();
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the next Main build show the network_unavailable
		// dialog.
		shadowOf(manager).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.network_unavailable), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's follow-up work is posted to the main looper, so it has to be idled before
		// the started intent can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void firstStartWithNoDeviceOpensDeviceList() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A null View is enough here; with no device stored, the start menu opens DeviceList and
		// shows the set_device_first toast.
		main.clickMenuStart(null);
		assertEquals(DeviceList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.set_device_first), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapFocusesAPaneAndDoubleTapShowsItAlone() throws Exception {
		AppDriver.addDevice("Yard", "10.0.0.2", "6000", "admin", "1234", "4");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// This binds pane 1 to device id 1 (the Yard device just added) and channel 2, which is
		// why the info line reads "Yard - 3": channel 2 is shown as 3.
		evdavel.camerastation.utils.PreferenceUtils.getInstance(main).editCache(1, 1, 2);
		View second = main.findViewById(PANES[1]);
		// A single tap gives this pane the pressed background and puts the default one back on the
		// others.
		second.performClick();
		assertEquals(R.drawable.videoview_layout_pressed, shadowOf(second.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.videoview_layout_default,
				shadowOf(main.findViewById(PANES[0]).getBackground()).getCreatedFromResId());
		assertEquals("Yard - 3", text(main, R.id.deviceinfo));
		// This second tap comes right after the first, so it counts as a double tap and leaves
		// only pane 1 visible.
		second.performClick();
		for (int i = 0; i < 4; i++) {
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, main.findViewById(PANES[i]).getVisibility());
		}
		// a second tap more than 1 s later is no double tap
		second.performClick();
		// This pause of 1100 ms is longer than the 1 s double-tap window, so the next tap is a
		// single tap and pane 0 stays hidden.
		Thread.sleep(1100);
		second.performClick();
		assertEquals(View.GONE, main.findViewById(PANES[0]).getVisibility());
		// The taps that follow bring back all four panes.
		second.performClick();
		second.performClick();
		for (int id : PANES) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
	}

	@Test
	public void helpButtonsOpenHelp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		DeviceOne form = Robolectric.buildActivity(DeviceOne.class).setup().get();
		// Main, DeviceList and DeviceOne each have a help button, and each should open Help.
		for (android.app.Activity screen : new android.app.Activity[] { main, list, form }) {
			screen.findViewById(R.id.help).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(Help.class.getName(), intent.getComponent().getClassName());
			// Help is built from the intent that was actually started, then checked for the about
			// text.
			Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
			assertEquals(help.getString(R.string.about), ((TextView) help.findViewById(R.id.help_info)).getText().toString());
		}
	}

	@Test
	public void backConfirmsExitAndCloseBroadcastAndRotation() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// Back needs both the down and up events, and it only opens the confirm_exit dialog; the
		// activity keeps running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
		// The negative button dismisses the dialog and leaves Main running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The qualifiers are switched before configurationChange, so the recreated views use the
		// landscape resources, where the title and bottom menu are gone.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(landscape);
		assertEquals(View.GONE, main.findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bottom_menu_layout).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		Configuration portrait = new Configuration(main.getResources().getConfiguration());
		controller.configurationChange(portrait);
		assertEquals(View.VISIBLE, main.findViewById(R.id.title).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_menu_layout).getVisibility());

		// Main finishes on the "basecloseapp" broadcast once the main looper is idled and the
		// broadcast is delivered.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("basecloseapp"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());

		Main again = Robolectric.buildActivity(Main.class).setup().get();
		// Calling onKeyDown directly also opens the dialog, and its positive button finishes the
		// activity.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
	}
}
