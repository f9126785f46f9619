/*
 * Shows the help screen; onCreate only sets the help layout as the content view and keeps no
 * state.
 */
package evdavel.camerastation.activity;

import android.app.Activity;
import android.os.Bundle;

import evdavel.camerastation.R;

/**
 * Shows the help text.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
