package evdavel.camerastation.activity;

import static evdavel.camerastation.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dvr.DvrStandIn;
import evdavel.camerastation.AppDriver;
import evdavel.camerastation.R;
import evdavel.camerastation.logic.DeviceManagement;
import evdavel.camerastation.utils.PreferenceUtils;
import evdavel.camerastation.views.VideoView;

/**
 * Picking a channel, live video, stop, restore, device errors, reconnect, channel switch, PTZ
 * and snapshot, against the DVR stand-in on loopback, on the port -Ddvr.port gives or else on one
 * the system picks.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

	private static final String LOOPBACK = "127.0.0.1";

	private DvrStandIn dvr;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() throws Exception {
		AppDriver.newPreferences();
		// Integer.getInteger returns 0 when the property is unset, and port 0 lets the system pick
		// a free port.
		dvr = new DvrStandIn(Integer.getInteger("dvr.port", 0), "admin", "1234", AppDriver.readClip());
		AppDriver.addDevice("Gate", LOOPBACK, String.valueOf(dvr.getPort()), "admin", "1234", "4");
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		dvr.close();
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private VideoView pane(int which) {
		int[] layouts = { R.id.video_layout1, R.id.video_layout2, R.id.video_layout3, R.id.video_layout4 };
		RelativeLayout layout = (RelativeLayout) view(layouts[which]);
		// Each pane's VideoView is the last child of its layout.
		return (VideoView) layout.getChildAt(layout.getChildCount() - 1);
	}

	private View logo(int which) {
		int[] logos = { R.id.logo_img1, R.id.logo_img2, R.id.logo_img3, R.id.logo_img4 };
		return view(logos[which]);
	}

	private int startImage() {
		// The start button shows menu_stop while a pane plays and menu_start when it is stopped.
		return shadowOf(((ImageButton) view(R.id.menu_start)).getDrawable()).getCreatedFromResId();
	}

	private void waitForPicture(final int which) throws Exception {
		// The pane becomes visible once it has a picture, and the logo is hidden then.
		waitFor("picture", () -> pane(which).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, logo(which).getVisibility());
	}

	private void waitForRequest(final String request) throws Exception {
		waitFor(request, () -> dvr.requests.contains(request));
	}

	@Test
	public void pickedChannelPlaysLiveVideo() throws Exception {
		// The channel index goes to the device unchanged, so index 1 logs in as channel=1.
		AppDriver.pickChannel(main, 0, 1);
		assertEquals(main.getString(R.string.connecting), message(0));
		waitForPicture(0);
		assertTrue(dvr.requests.contains("login user=admin device=1 channel=1 accepted"));
		// constant colour bars of the clip's test pattern: red, blue, green
		AppDriver.assertPixels(pane(0).bitmap,
				new int[][] { { 60, 0, 0xFFFD0000 }, { 140, 0, 0xFF0000FE }, { 220, 0, 0xFF00FE00 } });
		assertEquals(R.drawable.menu_stop, startImage());
		// the pane draws the picture over its whole area, from its own top left corner
		VideoView shown = pane(0);
		// A left edge above zero shows the pane is offset in its parent, yet the picture must
		// still start at 0, 0 in the pane's own coordinates.
		assertTrue(shown.getLeft() > 0);
		final RectF[] area = new RectF[1];
		// The Canvas subclass records the target rectangle of the last drawBitmap call instead of
		// drawing.
		shown.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				area[0] = new RectF(dst);
			}
		});
		assertEquals(new RectF(0, 0, shown.getWidth(), shown.getHeight()), area[0]);
	}

	private int count(String prefix) {
		int count = 0;
		// The walk holds the list's own lock, so it sees no change by any writer that locks the
		// same list.
		synchronized (dvr.requests) {
			for (String request : dvr.requests) {
				// Counting by prefix lets "login" match every login line, whatever the user,
				// device or channel.
				count += request.startsWith(prefix) ? 1 : 0;
			}
		}
		return count;
	}

	private String message(int which) {
		int[] messages = { R.id.progress_reconnect_msg1, R.id.progress_reconnect_msg2,
				R.id.progress_reconnect_msg3, R.id.progress_reconnect_msg4 };
		return ((TextView) view(messages[which])).getText().toString();
	}

	@Test
	public void pickedDeviceAndChannelTitleAndCacheThePane() throws Exception {
		// Tapping the second pane first sends the pick to pane index 1, so its message, progress
		// bar and cache slot are the ones checked. Channel 2 is titled "Gate - 3" because the
		// title counts channels from 1.
		view(R.id.video_layout2).performClick();
		AppDriver.pickChannel(main, 0, 2);
		assertEquals(main.getString(R.string.connecting), message(1));
		assertEquals(View.VISIBLE, view(R.id.progress2).getVisibility());
		assertEquals("Gate - 3", ((TextView) view(R.id.deviceinfo)).getText().toString());
		PreferenceUtils cache = PreferenceUtils.getInstance(main);
		assertEquals(1, cache.getDeviceId(1));
		assertEquals(2, cache.getChannelId(1));
		assertEquals(R.drawable.menu_stop, startImage());
		waitForRequest("login user=admin device=1 channel=2 accepted");
	}

	@Test
	public void startButtonStopsAndPlaysAgain() throws Exception {
		AppDriver.pickChannel(main, 0, 0);
		waitForPicture(0);
		main.clickMenuStart(null);
		assertEquals(main.getString(R.string.stopping), message(0));
		waitFor("logo", () -> logo(0).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, pane(0).getVisibility());
		assertEquals(R.drawable.menu_start, startImage());
		main.clickMenuStart(null);
		// Asking for exactly two logins proves the restart opened a new login rather than reusing
		// the old one.
		waitFor("second login", () -> count("login user=admin device=1 channel=0 accepted") == 2);
		waitForPicture(0);
		assertEquals(R.drawable.menu_stop, startImage());

		// a channel picked while a stop is still pending plays once the stop lands, on one connection
		DeviceList list = AppDriver.chooseChannel(main, 0, 1);
		// This stop is issued before the list's result reaches Main.
		main.clickMenuStart(null);
		AppDriver.returnResult(main, list.getIntent(), list);
		waitForRequest("login user=admin device=1 channel=1 accepted");
		waitForPicture(0);
		// Waiting and idling once more gives any extra connection time to show before the count.
		// The three logins are the two above plus one for channel 1.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, count("login"));
	}

	@Test
	public void firstStartRestoresCachedPanes() throws Exception {
		PreferenceUtils cache = PreferenceUtils.getInstance(main);
		// Pane 2 caches device 1, channel 3. Pane 3 names device 5, which was never stored, so it
		// makes no login and keeps its logo.
		cache.editCache(2, 1, 3);
		cache.editCache(3, 5, 0);
		main.clickMenuStart(null);
		waitForPicture(2);
		assertEquals(1, count("login"));
		assertTrue(dvr.requests.contains("login user=admin device=1 channel=3 accepted"));
		assertEquals(View.VISIBLE, logo(3).getVisibility());
	}

	@Test
	public void wrongPasswordAndClosedPortResetThePane() throws Exception {
		AppDriver.addDevice("Wrong", LOOPBACK, String.valueOf(dvr.getPort()), "admin", "4321", "4");
		// Binding and then closing a socket gives a loopback port with nothing listening. "Wrong"
		// becomes row 1 and "Gone" row 2, after Gate.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		closed.close();
		AppDriver.addDevice("Gone", LOOPBACK, String.valueOf(closed.getLocalPort()), "admin", "1234", "4");
		AppDriver.pickChannel(main, 1, 0);
		waitFor("login error", () -> main.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("logo", () -> logo(0).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.menu_start, startImage());
		// The extra wait shows that no second login follows the refused one.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("login"));
		assertEquals(View.VISIBLE, logo(0).getVisibility());

		AppDriver.pickChannel(main, 2, 0);
		waitFor("connection error", () -> main.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("logo", () -> logo(0).getVisibility() == View.VISIBLE && !pane(0).isRunning);
		assertEquals(1, count("login"));
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		AppDriver.pickChannel(main, 0, 0);
		waitForPicture(0);
		dvr.dropConnections();
		waitFor("reconnecting", () -> main.getString(R.string.reconnecting).equals(message(0)));
		waitFor("second login", () -> count("login") == 2);
		waitForPicture(0);
	}

	@Test
	public void channelButtonsSwitchTheDeviceChannel() throws Exception {
		// Pane 3 only has a cache entry and is not playing, so the channel buttons refuse with
		// start_or_stop_first.
		PreferenceUtils.getInstance(main).editCache(3, 1, 0);
		view(R.id.video_layout4).performClick();
		main.clickMenuChannel(null);
		LinearLayout channels = (LinearLayout) main.findViewById(R.id.scroll_channel_layout);
		channels.getChildAt(1).performClick();
		assertEquals(main.getString(R.string.start_or_stop_first), ShadowToast.getTextOfLatestToast());

		view(R.id.video_layout1).performClick();
		AppDriver.pickChannel(main, 0, 0);
		waitForPicture(0);
		main.clickMenuChannel(null);
		// Main builds one button per channel from the device's maximum of four, labels them from
		// 1, and highlights the playing channel 0.
		assertEquals(4, channels.getChildCount());
		assertEquals("1", ((Button) channels.getChildAt(0)).getText().toString());
		assertEquals(R.drawable.channel_button_shape_focus, shadowOf(channels.getChildAt(0).getBackground()).getCreatedFromResId());
		channels.getChildAt(2).performClick();
		// The switch happens on the existing connection. After it, PTZ, the title and the cache
		// all use channel 2.
		waitForRequest("channel device=1 from=0 to=2");
		view(R.id.ptz_zoom_add).performClick();
		waitForRequest("ptz device=1 channel=2 command=6");
		assertEquals("Gate - 3", ((TextView) view(R.id.deviceinfo)).getText().toString());
		assertEquals(2, PreferenceUtils.getInstance(main).getChannelId(0));
		assertEquals(R.drawable.channel_button_shape_focus, shadowOf(channels.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.channel_button_shape, shadowOf(channels.getChildAt(0).getBackground()).getCreatedFromResId());

		DeviceManagement devices = new DeviceManagement(main);
		// The device's maximum drops to 3 while the four buttons stay, so index 3 is refused with
		// beyond_channel.
		devices.updateOneDevice(devices.getDeviceInfo(1, "Gate", LOOPBACK, dvr.getPort(), "admin", "1234", 3));
		channels.getChildAt(3).performClick();
		assertEquals(main.getString(R.string.beyond_channel), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.go_back).performClick();
		// Going back puts the main menu back as the first child of the menu bar.
		assertEquals(view(R.id.main_menu_layout), ((LinearLayout) view(R.id.menu_layout)).getChildAt(0));
	}

	@Test
	public void ptzButtonsSendTheCommandThenStop() throws Exception {
		// The PTZ bar starts out visible, and each clickMenuPtz toggles it.
		assertEquals(View.VISIBLE, view(R.id.ptz_layout).getVisibility());
		main.clickMenuPtz(null);
		assertEquals(View.GONE, view(R.id.ptz_layout).getVisibility());
		main.clickMenuPtz(null);
		assertEquals(View.VISIBLE, view(R.id.ptz_layout).getVisibility());
		view(R.id.ptz_up).performClick();
		assertEquals(main.getString(R.string.start_or_stop_first), ShadowToast.getTextOfLatestToast());

		AppDriver.pickChannel(main, 0, 1);
		waitForPicture(0);
		view(R.id.ptz_zoom_add).performClick();
		// A single press sends the command and then command 0, which stops it; this holds for zoom
		// (6) and left (11) alike.
		waitForRequest("ptz device=1 channel=1 command=6");
		waitForRequest("ptz device=1 channel=1 command=0");
		view(R.id.ptz_left).performClick();
		waitForRequest("ptz device=1 channel=1 command=11");
		waitFor("second stop", () -> count("ptz device=1 channel=1 command=0") == 2);
	}

	private static int count(ContentResolver gallery) {
		// This counts every row in the external images table, that is, the gallery.
		Cursor images = gallery.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		try {
			return images.getCount();
		} finally {
			images.close();
		}
	}

	@Test
	public void snapshotOfAPlayingPaneGoesToTheGallery() throws Exception {
		// With no pane playing, the camera button only warns and saves nothing.
		main.clickMenuCamera(null);
		assertEquals(main.getString(R.string.start_video_first), ShadowToast.getTextOfLatestToast());
		AppDriver.pickChannel(main, 0, 0);
		waitForPicture(0);
		main.clickMenuCamera(null);
		assertEquals(main.getString(R.string.file_save_prompt), ShadowToast.getTextOfLatestToast());
		final File folder = new File(Environment.getExternalStorageDirectory(), "CameraStation");
		final ContentResolver gallery = main.getContentResolver();
		waitFor("gallery", () -> count(gallery) == 1);
		// The pause gives time for any second insert to show up before the count is checked again.
		Thread.sleep(500);
		assertEquals(1, count(gallery));
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		File file = files[0];
		assertTrue(file.getName().endsWith(".jpg"));
		assertTrue(file.length() > 0);
	}

	@Test
	public void screenOffStopsEveryPane() throws Exception {
		AppDriver.pickChannel(main, 0, 0);
		waitForPicture(0);
		// Turning the screen off stops every pane but leaves Main open.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor("logo", () -> logo(0).getVisibility() == View.VISIBLE && !pane(0).isRunning);
		assertFalse(main.isFinishing());
	}

	@Test
	public void editingAPlayingDeviceStopsItsPane() throws Exception {
		AppDriver.pickChannel(main, 0, 0);
		waitForPicture(0);
		main.clickMenuSetting(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		DeviceList list = Robolectric.buildActivity(DeviceList.class, intent).setup().get();
		AppDriver.longPress(list, 0, 0);
		// Confirming the edit of the playing device makes the list's result tell Main to stop that
		// pane.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.clickCancel(null);
		AppDriver.returnResult(main, intent, list);
		waitFor("logo", () -> logo(0).getVisibility() == View.VISIBLE && !pane(0).isRunning);
	}
}
