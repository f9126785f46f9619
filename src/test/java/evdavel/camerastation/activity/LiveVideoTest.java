package evdavel.camerastation.activity;

import static evdavel.camerastation.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dvr.DvrStandIn;
import evdavel.camerastation.AppDriver;
import evdavel.camerastation.R;
import evdavel.camerastation.views.VideoView;

/** Jobs 8 to 15 against the DVR stand-in on loopback, on a port the system picks. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

	private static final String LOOPBACK = "127.0.0.1";

	private DvrStandIn dvr;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() throws Exception {
		AppDriver.newPreferences();
		InputStream in = getClass().getResourceAsStream("/testsrc.h264");
		byte[] clip = new byte[in.available()];
		in.read(clip);
		dvr = new DvrStandIn(0, "admin", "1234", clip);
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
		return (VideoView) layout.getChildAt(layout.getChildCount() - 1);
	}

	private View logo(int which) {
		int[] logos = { R.id.logo_img1, R.id.logo_img2, R.id.logo_img3, R.id.logo_img4 };
		return view(logos[which]);
	}

	private int startImage() {
		return shadowOf(((ImageButton) view(R.id.menu_start)).getDrawable()).getCreatedFromResId();
	}

	private void waitForPicture(final int which) throws Exception {
		waitFor("picture", () -> pane(which).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, logo(which).getVisibility());
	}

	private void waitForRequest(final String request) throws Exception {
		waitFor(request, () -> dvr.requests.contains(request));
	}

	@Test
	public void pickedChannelPlaysLiveVideo() throws Exception {
		AppDriver.pickChannel(main, 0, 1);
		assertEquals(main.getText(R.string.connecting), ((TextView) view(R.id.progress_reconnect_msg1)).getText());
		waitForPicture(0);
		assertTrue(dvr.requests.contains("login user=admin device=1 channel=1 accepted"));
		// constant colour bars of the clip's test pattern: red, blue, green
		int[][] bars = { { 60, 0, 0xFFFD0000 }, { 140, 0, 0xFF0000FE }, { 220, 0, 0xFF00FE00 } };
		for (int[] bar : bars) {
			int actual = pane(0).bitmap.getPixel(bar[0], bar[1]);
			for (int shift = 0; shift < 32; shift += 8) {
				assertTrue(Integer.toHexString(actual),
						Math.abs(((actual >> shift) & 0xff) - ((bar[2] >> shift) & 0xff)) <= 3);
			}
		}
		assertEquals(R.drawable.menu_stop, startImage());
	}
}
