package evdavel.camerastation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evdavel.camerastation.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launchOpensMainFromLogo() {
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(logo.isFinishing());
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		TextView title = main.findViewById(R.id.deviceinfo);
		System.out.println("Main title: " + title.getText());
		int[] logos = { R.id.logo_img1, R.id.logo_img2, R.id.logo_img3, R.id.logo_img4 };
		for (int i = 0; i < 4; i++) {
			View pane = main.findViewById(logos[i]);
			System.out.println("pane " + (i + 1) + " logo shown: " + (pane.getVisibility() == View.VISIBLE));
			assertEquals(View.VISIBLE, pane.getVisibility());
		}
		assertEquals(main.getText(R.string.no_device_association), title.getText().toString());
	}
}
