/*
 * Splash screen. On API level ECLAIR_MR1 or lower it shows a dialog whose OK button closes the
 * activity. On newer versions it waits one second through a Handler and then opens Main in place
 * of itself. onDestroy drops any pending message, so leaving early never starts Main.
 */
package evdavel.camerastation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import evdavel.camerastation.R;
import evdavel.camerastation.utils.LogUtils;

public class Logo extends Activity {

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		int sdkVersion = Build.VERSION.SDK_INT;
		LogUtils.d("sdk version = " + sdkVersion);
		// Get systemVersion and handle it
		if (sdkVersion <= Build.VERSION_CODES.ECLAIR_MR1) {
			showDialog();
		} else {
			delayed(1);
		}
	}

	private void delayed(final int second) {
		// The no-argument Handler binds to the calling thread's looper, here the UI thread, so
		// handleMessage can start activities directly.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				LogUtils.d("delayed :"+second);
				gotoMainActivity();
			}
		};
		// The delay is in milliseconds, so second = 1 gives 1000 ms. Message code 0 is the one
		// onDestroy removes.
		handler.sendEmptyMessageDelayed(0, second * 1000);
	}

	@Override
	protected void onDestroy() {
		LogUtils.d("finish init Activity -->System GC!");
		// Back during the delay leaves without opening Main.
		if (handler != null)
			handler.removeMessages(0);
		System.gc();
		super.onDestroy();
	}

	private void gotoMainActivity() {
		// Finishing first keeps the splash out of the back stack, so Back from Main does not
		// return here.
		this.finish();	
		startActivity(new Intent(getApplicationContext(), Main.class));
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(
						"Sorry this software do not support this version to mobile phone!")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
									finish();
							}
						}).show();
	}
}
