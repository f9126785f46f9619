/*
 * Runs a four-pane video viewer in which each pane is one VideoView inside one of four
 * RelativeLayouts, with matching logo, progress bar and message views kept in arrays indexed 0 to
 * 3. whichFocus picks the pane that the menu, channel, PTZ and camera actions apply to, and
 * PreferenceUtils holds each pane's cached device id, channel id and in-use flag. A start press
 * either restores every cached pane the first time or toggles the focused pane. The start runs
 * through controlChannel, doStart and setDeviceInfo into VideoView.startVideo. The views report
 * back through the handler, and doMessage turns codes 1, 2 and 3 into layout changes. DeviceList
 * results arrive in onActivityResult, and a screen-off or "basecloseapp" broadcast stops all four
 * panes.
 */
package evdavel.camerastation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evdavel.camerastation.R;
import evdavel.camerastation.beans.CallBackObject;
import evdavel.camerastation.beans.Device;
import evdavel.camerastation.logic.DeviceManagement;
import evdavel.camerastation.utils.PreferenceUtils;
import evdavel.camerastation.utils.Utils;
import evdavel.camerastation.views.VideoView;

/**
 * Serves as click and long-click listener for the four pane layouts; both callbacks map the
 * clicked view id to whichFocus before acting.
 */
public class Main extends Activity implements OnClickListener, OnLongClickListener {

	private Context appContext;
	private ImageButton start;
	private RelativeLayout bottomMenuLayout;
	private RelativeLayout titleLayout;
	private RelativeLayout ptzLayout;
	private LinearLayout menuLayout;
	private LinearLayout mainMenuLayout;
	private LinearLayout channelLayout, channelLayoutChild;
	/**
	 * Full width by wrap content, created in initTitleLayoutViews and reused for the video views
	 * and for the menu children swapped into menuLayout.
	 */
	private LayoutParams params = null;
	private LayoutParams paramsChannel = null;

	/**
	 * Index is the pane number passed as "which" everywhere, parallel to layout, progressBar,
	 * barMessage and logoImg.
	 */
	private VideoView videoView[];
	private TextView centerWidth, centerHeight;
	private RelativeLayout videoLayout1, videoLayout2, videoLayout3, videoLayout4;
	private RelativeLayout layout[];
	private ProgressBar bar1, bar2, bar3, bar4;
	private TextView barMessage1, barMessage2, barMessage3, barMessage4;
	private ImageView logoImg1, logoImg2, logoImg3, logoImg4;
	private TextView barMessage[];
	private ProgressBar progressBar[];
	private ImageView logoImg[];
	private PreferenceUtils preference;
	private TextView deviceInfoTextview;
	private DeviceManagement deviceManagement = null;
	/**
	 * Ranges over 0 to 3 and starts at 0, matching the pressed background that onCreate puts on
	 * layout[0].
	 */
	private int whichFocus = 0; // use to judge which focus window.
	private Button help;
	/**
	 * Pane of the first click in a pending pair, or -1 when no pair is pending.
	 */
	private int lastDoubleClickWhich = -1;
	private long firstClick, secClick;
	/**
	 * Parity picks full screen (even) or the default four-pane layout (odd) on each double click.
	 */
	private long countDoubleClickCount;
	/**
	 * Counts clicks of the current pair: 1 after the first, reset to 0 after the second.
	 */
	private long count; // for double click judge.
	private boolean isFirst = true;// judge whether is first start, if not,will
									// connect the cache channel.
	private int clickPtzCount = 1;
	/**
	 * Result code from DeviceList that stops every pane showing the returned device and clears its
	 * cache slot.
	 */
	private final int CLOSE_WHICH_VIDEO = 202;
	private final String CLOSE_WHICH_VIDEO_DEVICEID = "deviceId";
	/**
	 * Created while the activity is constructed, so callbacks from the video views are handled on
	 * the main thread; what 0 is ignored, and any other value needs a CallBackObject in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what != 0) {
					doMessage(msg);
				}
			}
		}
	};

	/**
	 * Registered on the application context in onCreate and unregistered in onDestroy; screen off
	 * only stops the panes, while "basecloseapp" stops them and also finishes the activity.
	 */
	private BroadcastReceiver stopVideosReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action) || "basecloseapp".equals(action)) {
				for (int i = 0; i < 4; i++) {
					stopvideoView(i);
				}
			}
			if ("basecloseapp".equals(action)) {
				finish();
			}
		}
	};

	/**
	 * Result code from DeviceList that stops the matching panes but keeps their cache slots.
	 */
	private int EDIT_START_VIDEO_RESULT = 303;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appContext = getApplicationContext();
		// Only shows a dialog whose button opens wireless settings; creation carries on either
		// way.
		isNetWorkAvailable();
		// Views come first so that layout[0] exists below; initVariables must run before
		// setTitleDeviceName, which reads preference and deviceManagement.
		initLayout();
		initVariables();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("basecloseapp");
		appContext.registerReceiver(stopVideosReceiver, filter);
		layout[0].setBackgroundResource(R.drawable.videoview_layout_pressed);
		setTitleDeviceName();
		// Same orientation rule as onConfigurationChanged, applied once for the starting
		// orientation: landscape hides the title and bottom menu.
		int mCurrentOrientation = getResources().getConfiguration().orientation;
		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			titleLayout.setVisibility(View.VISIBLE);
			bottomMenuLayout.setVisibility(View.VISIBLE);
		} else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleLayout.setVisibility(View.GONE);
			bottomMenuLayout.setVisibility(View.GONE);
		}
	}

	/**
	 *  deal with callback messages.
	 * @param msg
	 */
	private void doMessage(Message msg) {
		// The pane index in the CallBackObject routes each code to one pane; for example what 3
		// with which 2 clears slot 2's in-use flag and puts the logo back on pane 2.
		int which = ((CallBackObject) msg.obj).which;
		String message = ((CallBackObject) msg.obj).message;
		switch (msg.what) {
		case 1: // start success
			invalidateVideoLayout(which);
			break;
		case 2: // decode error
			resolveException(which, message);
			break;
		case 3: // decode closed
			preference.editIsUsed(which, false);
			resumeVideoLayout(which);
			break;
		default:
			break;
		}
	}

	/**
	 *  resolve exceptions occured in audio or video decode.
	 * @param which which one video view
	 * @param errorCode exception error code
	 */
	private void resolveException(int which, String errorCode) {
		// An empty or null code is dropped; device and refusal codes stop the pane for good and
		// show a toast, and any other code goes to isJniError.
		if (errorCode == null || "".equals(errorCode))
			return;
		if (Utils.isDeviceError(errorCode) || Utils.isConnectRefuce(errorCode)) {
			refuceConnect(which);
			showDeviceErrorCodeToast(errorCode);
			preference.editIsUsed(which, false);
		} else {
			isJniError(which, errorCode);
		}
	}

	/**
	 *  reconnect ,invalid layout, OR invalid video layout,
	 */
	private void isJniError(int which, String errorCode) {
		// Any code other than "200" stops decoding and shows "reconnecting" unless the user
		// stopped the pane; "200" stops the pane, asks the user to reconnect and passes the code
		// to the view's callBackDecodeStop.
		if (!"200".equals(errorCode)) {
			videoView[which].stopDecode(which);
			reconnectVideoLayout(which);
		} else {
			refuceConnect(which);
			Utils.showToast(this, R.string.please_reconnect);
			videoView[which].callBackDecodeStop(which, errorCode);
		}
	}

	private void refuceConnect(int which) {
		resumeVideoLayout(which);
		// The flag is set before stopping so that reconnectVideoLayout leaves this pane alone
		// instead of showing the reconnecting bar.
		videoView[which].isUserStop = true;
		videoView[which].stopDecode(which);
	}

	/**
	 * Swaps the logo and progress views for the live video once the view reports a successful
	 * start.
	 */
	private void invalidateVideoLayout(int which) {
		logoImg[which].setVisibility(View.GONE);
		progressBar[which].setVisibility(View.INVISIBLE);
		barMessage[which].setVisibility(View.INVISIBLE);
		videoView[which].invalidate();
		videoView[which].setVisibility(View.VISIBLE);
	}

	/**
	 *  after reconnect failed OR login failed,reset videolayout.
	 * @param which
	 */
	private void resumeVideoLayout(int which) {
		logoImg[which].setVisibility(View.VISIBLE);
		videoView[which].setVisibility(View.INVISIBLE);
		progressBar[which].setVisibility(View.INVISIBLE);
		barMessage[which].setVisibility(View.INVISIBLE);
		// The start button is shared, so it is reset to the start icon whichever pane is passed.
		start.setImageResource(R.drawable.menu_start);
	}

	private void reconnectVideoLayout(int which) {
		// Only a pane the user did not stop shows the progress bar with "reconnecting" in place of
		// video and logo.
		if (!videoView[which].isUserStop) {
			videoView[which].setVisibility(View.GONE);
			logoImg[which].setVisibility(View.GONE);
			progressBar[which].setVisibility(View.VISIBLE);
			barMessage[which].setVisibility(View.VISIBLE);
			barMessage[which].setText(R.string.reconnecting);
		}
	}

	private void isNetWorkAvailable() {
		if (!Utils.isNetWorkOk()) {
			Utils.showSimpleDialog(this, R.string.network_unavailable, R.string.setting, netWorkNotAvaliable);
		}
	}

	private void initVariables() {
		// Sets up the local directory and the device store before any pane can start.
		Utils.createNewLocalDirectory();
		deviceManagement = new DeviceManagement(this);
		preference = PreferenceUtils.getInstance(this);
	}

	/**
	 *  set video attributes for clicked device.
	 * @param which which video view i clicked
	 * @param deviceIdCache
	 * @param channelIdCache
	 * @return <code>true<code> if device exit under this video view, else <code>false<code>
	 */
	private boolean setDeviceInfo(int which, int deviceIdCache, int channelIdCache) {
		// Stores device and channel on the pane when the cached device exists. When it is missing
		// on the first run (getCacheInfo runs before doFirst clears isFirst) it returns false
		// quietly; later it opens DeviceList with request 100.
		boolean result = true;
		Device device = deviceManagement.getOneDevice(deviceIdCache);
		if (device != null) {
			setvideoViewAttributes(device, (byte) channelIdCache, which);
		} else {
			result = false;
			if (isFirst)
				return result;
			Intent intent = new Intent(this, DeviceList.class);
			startActivityForResult(intent, 100);
			Utils.showToast(this, R.string.set_device_first);
		}
		return result;
	}

	/**
	 * check whether the device exists.
	 * @param deviceIdCache
	 * @return <code>true<code> if the device exists, else <code>false<code>
	 */
	private boolean getDeviceInfo(int deviceIdCache) {
		// True when deviceManagement finds a device for the id, with no side effects.
		boolean result = true;
		Device device = deviceManagement.getOneDevice(deviceIdCache);
		if (device == null) {
			result = false;
		}
		return result;
	}

	/**
	 *  if user click menu->channle button, scrollview with channles buttons to
	 * switch.
	 * @param view
	 */
	public void clickMenuChannel(View view) {
		// Replaces the menu contents with the channel bar built for the focused pane; clickGoBack
		// swaps the main menu back in.
		menuLayout.removeAllViews();
		addScrollViewChannelButtons();
		menuLayout.addView(channelLayout, params);
	}

	/**
	 *  if user click menu->start button, start video with cache channel or the
	 * channel user select.
	 * @param view
	 */
	public void clickMenuStart(View view) {
		startDeviceList();
	}

	/**
	 *  if user click menu->setting button, go to DeviceList activity.
	 * @param view
	 */
	public void clickMenuSetting(View view) {
		// Request 100, the same one that long clicks and missing devices use.
		Intent intent = new Intent(this, DeviceList.class);
		startActivityForResult(intent, 100);
	}

	/**
	 *  take a photo.
	 * @param view
	 */
	public void clickMenuCamera(View view) {
		// A photo is taken only from a running pane that is not stopping. The capture runs on the
		// UI thread, which owns the view's drawing cache, and the toast follows it.
		if (videoView[whichFocus].isRunning && !videoView[whichFocus].isStopping) {
			runOnUiThread(new TakeCamera());
			Utils.showToast(this, R.string.file_save_prompt);
		} else {
			Utils.showToast(this, R.string.start_video_first);
		}
	}

	/**
	 *  show ptz control buttons.
	 * @param view
	 */
	public void clickMenuPtz(View view) {
		// Even count shows the PTZ controls and odd hides them; the count then moves on.
		if (clickPtzCount % 2 == 0) {
			ptzLayout.setVisibility(View.VISIBLE);
		} else {
			ptzLayout.setVisibility(View.GONE);
		}
		clickPtzCount++;
	}

	class TakeCamera implements Runnable {
		@Override
		public void run() {
			// The drawing cache is built on demand and its bitmap goes to Utils before
			// destroyDrawingCache, which releases that bitmap, so the order cannot be swapped.
			VideoView currentView = videoView[whichFocus];
			currentView.setDrawingCacheEnabled(true);
			currentView.buildDrawingCache();
			Bitmap cacheBitmap = currentView.getDrawingCache();
			ContentResolver cr = getContentResolver();
			Utils.addImageAsApplication(cr, cacheBitmap);
			currentView.destroyDrawingCache();
		}
	}

	public void clickGoBack(View view) {
		// Restores the main menu after the channel bar.
		menuLayout.removeAllViews();
		menuLayout.addView(mainMenuLayout, params);
	}

	private void startDeviceList() {
		// After the first run a start press toggles only the focused pane using its cached device
		// and channel; the first press goes to doFirst.
		if (!isFirst) {
			int deviceId = preference.getDeviceId(whichFocus);
			int channelId = preference.getChannelId(whichFocus);
			controlChannel(whichFocus, deviceId, channelId);
		} else {
			doFirst();
		}
	}

	public void doFirst() {
		// With no cached device in any slot the user is sent to DeviceList; otherwise every slot
		// with a cached device is started. isFirst is cleared in both branches.
		if (!hasDevice()) {
			Intent intent = new Intent(this, DeviceList.class);
			startActivityForResult(intent, 100);
			Utils.showToast(this, R.string.set_device_first);
		} else {
			getCacheInfo();
		}
		isFirst = false;
	}

	public boolean hasDevice() {
		// Returns at the first slot whose cached device exists; for example, with slots 0 and 1
		// empty and slot 2 set, it returns true after three lookups and never checks slot 3.
		boolean hasDevice = false;
		for (int i = 0; i < 4; i++) {
			hasDevice = getDeviceInfo(preference.getDeviceId(i));
			if (hasDevice)
				return hasDevice;
		}
		return hasDevice;
	}

	private void getCacheInfo() {
		// Each slot whose cached device still exists goes through controlChannel, which starts it
		// if idle or stops it if already running.
		for (int i = 0; i < 4; i++) {
			if (getDeviceInfo(preference.getDeviceId(i))) {
				controlChannel(i, preference.getDeviceId(i), preference.getChannelId(i));
			}
		}
	}

	private void controlChannel(int which, int deviceId, int channelId) {
		VideoView currentView = videoView[which];
		// A pane still stopping ignores the press; a running one is stopped with a "stopping" bar,
		// and an idle one is started, so repeated presses toggle the pane.
		if (!currentView.isStopping) {
			if (!currentView.isRunning) {
				doStart(which, deviceId, channelId);
			} else {
				stopvideoView(which);
				showBarMessage(which, R.string.stopping);
				start.setImageResource(R.drawable.menu_start);
			}
		}
	}

	private void doStart(int which, int deviceId, int channelId) {
		// The slot is marked in use and the icon set to stop as soon as startVideo is called,
		// before the view reports code 1.
		if (Utils.isNetWorkOk()) {
			if (setDeviceInfo(which, deviceId, channelId)) {
				showBarMessage(which, R.string.connecting);
				startvideoView(which);
				preference.editIsUsed(which, true);
				start.setImageResource(R.drawable.menu_stop);
			}
		} else {
			Utils.showSimpleDialog(this, R.string.network_unavailable, R.string.setting, netWorkNotAvaliable);
		}
	}

	private void showBarMessage(int which, int message) {
		// Hides video and logo and shows the progress bar with the given string until a callback
		// changes the pane.
		videoView[which].setVisibility(View.GONE);
		logoImg[which].setVisibility(View.GONE);
		progressBar[which].setVisibility(View.VISIBLE);
		barMessage[which].setVisibility(View.VISIBLE);
		barMessage[which].setText(getText(message).toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of Back opens the confirm dialog, so holding the key does not
		// stack dialogs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			showSignOutDialog();
		}
		// Home stops all four panes and finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			for (int i = 0; i < 4; i++) {
				stopvideoView(i);
			}
			finish();
		}
		// Back is consumed, so its release does not close the activity behind the dialog.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isFirst = true;
		// The panes are stopped before the receiver registered on the application context is
		// removed; that context outlives this activity.
		for (int i = 0; i < 4; i++) {
			stopvideoView(i);
		}
		appContext.unregisterReceiver(stopVideosReceiver);
		System.gc();
	}

	@Override
	public void onAttachedToWindow() {
		// onKeyDown handles KEYCODE_HOME, and the platform only delivered that key to an activity
		// whose window had this keyguard type, on the releases before 4.0 that allowed it. Later
		// releases refuse a type change once the window is added, as it is here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		for (int i = 0; i < 4; i++) {
			stopvideoView(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 carries the chosen device and channel; 202, 303 and 302 carry a device id under
		// "deviceId" and act on each slot for which preference.getWhichByDeviceID(deviceId, i)
		// holds.
		if (resultCode == 100) {
			if (data.getExtras() != null) {
				// Later start presses then toggle the focused pane instead of restoring the cache.
				isFirst = false;
				startVideoFromDeviceList(data.getExtras());
			}
		} else if (resultCode == CLOSE_WHICH_VIDEO) {
			// For example, with 202 and a device shown in slots 1 and 3, both stop and get cache
			// (-1, -1), and the title changes only if one of them has focus.
			int deviceId = data.getIntExtra(CLOSE_WHICH_VIDEO_DEVICEID, -1);
			for (int i = 0; i < 4; i++) {
				if (preference.getWhichByDeviceID(deviceId, i)) {
					stopvideoView(i);
					preference.editCache(i, -1, -1);
					if (i == whichFocus) {
						deviceInfoTextview.setText(R.string.no_device_association);
					}
				}
			}
		} else if (resultCode == EDIT_START_VIDEO_RESULT) {
			int deviceId = data.getIntExtra(CLOSE_WHICH_VIDEO_DEVICEID, -1);
			for (int i = 0; i < 4; i++) {
				if (preference.getWhichByDeviceID(deviceId, i)) {
					stopvideoView(i);
				}
			}
		} else if (resultCode == 302) {
			// 302 only clears the title for matching slots and leaves the panes running.
			int deviceId = data.getIntExtra(CLOSE_WHICH_VIDEO_DEVICEID, -1);
			for (int i = 0; i < 4; i++) {
				if (preference.getWhichByDeviceID(deviceId, i)) {
					deviceInfoTextview.setText(R.string.no_device_association);
				}
			}
		}
	}

	private void setvideoViewAttributes(Device device, byte whichChannel, int which) {
		// doStart and startVideoFromDeviceList set these on the pane before they start its video.
		videoView[which].device = device;
		videoView[which].sourceChannel = whichChannel;
	}

	/**
	 * @param bundle: bundle storing deviceId and channelId
	 */
	private void startVideoFromDeviceList(Bundle bundle) {
		// Bundle keys are "deviceId" as int and "whichChannel" as byte; the title shows the
		// channel 1-based, so byte 0 reads "Name - 1".
		if (Utils.isNetWorkOk()) {
			showBarMessage(whichFocus, R.string.connecting);
			int deviceid = bundle.getInt("deviceId");
			byte whichChannel = bundle.getByte("whichChannel");
			Device device = deviceManagement.getOneDevice(deviceid);
			if (device != null) {
				deviceInfoTextview.setText(device.deviceName + " - " + (whichChannel + 1));
				setvideoViewAttributes(device, whichChannel, whichFocus);
				// The cache and in-use flag are written after restartVideo is called, so a later
				// start press toggles this device and channel.
				restartvideoView(whichFocus);
				preference.editCache(whichFocus, deviceid, whichChannel);
				preference.editIsUsed(whichFocus, true);
				isFirst = false;
				start.setImageResource(R.drawable.menu_stop);
			}
		} else {
			Utils.showToast(this, R.string.network_unavailable);
		}
	}

	/**
	 *  user click channel button , coder switch channel code is called.
	 * @param tag button
	 * @param deviceId
	 */
	private void switchvideoViewChannel(int tag, int deviceId) {
		Device device = deviceManagement.getOneDevice(deviceId);
		// Tag is 0-based, so with maxChannel 4 the fourth button (tag 3) passes and a tag of 4
		// gives 5 > 4 and the "beyond channel" toast.
		if ((tag + 1) > device.maxChannel) {
			Utils.showToast(this, R.string.beyond_channel);
		} else {
			// The old channel is read from the cache before editCache overwrites it, so
			// swtichChannel gets old and new values in that order.
			videoView[whichFocus].swtichChannel((byte) (preference.getChannelId(whichFocus)), (byte) tag);
			deviceInfoTextview.setText(device.deviceName + " - " + (tag + 1));
			preference.editCache(whichFocus, preference.getDeviceId(whichFocus), (byte) tag);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title and bottom menu and portrait shows them, the same rule as
		// onCreate.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleLayout.setVisibility(View.GONE);
			bottomMenuLayout.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleLayout.setVisibility(View.VISIBLE);
			bottomMenuLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showSignOutDialog() {
		// Confirming finishes the activity; cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_exit);
		builder.setTitle(R.string.prompt);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		// Every pane is reset to the default background first, so only the newly focused pane ends
		// up with the pressed one.
		reSetVideoLayoutsFocusState();
		switch (v.getId()) {
		case R.id.video_layout1:
			whichFocus = 0;
			break;
		case R.id.video_layout2:
			whichFocus = 1;
			break;
		case R.id.video_layout3:
			whichFocus = 2;
			break;
		case R.id.video_layout4:
			whichFocus = 3;
			break;
		}
		// The start icon follows the newly focused pane's state before the click is counted toward
		// a double click.
		setStartButtonState();
		doubleClickLayout(whichFocus);
		layout[whichFocus].setBackgroundResource(R.drawable.videoview_layout_pressed);
		setTitleDeviceName();
		// A channel bar already on screen is rebuilt for the new pane's device and cached channel.
		if (channelLayout.isShown()) {
			Log.d("Zviewer", "channel layout show");
			addScrollViewChannelButtons();
			channelLayoutChild.invalidate();
		}
	}

	private void setStartButtonState() {
		// A pane that is still stopping counts as active, so its button shows stop.
		if (videoView[whichFocus].isStopping || videoView[whichFocus].isRunning) {
			start.setImageResource(R.drawable.menu_stop);
		} else {
			start.setImageResource(R.drawable.menu_start);
		}
		menuLayout.invalidate();
	}

	private void setTitleDeviceName() {
		// Title reads "deviceName - channel+1" from the focused slot's cache, or the
		// no-association text when that device is gone.
		int deviceIdCache = preference.getDeviceId(whichFocus);
		int channelIdCache = preference.getChannelId(whichFocus);
		Device device = deviceManagement.getOneDevice(deviceIdCache);
		if (device != null) {
			deviceInfoTextview.setText(device.deviceName + " - " + (channelIdCache + 1));
		} else {
			deviceInfoTextview.setText(getText(R.string.no_device_association));
		}
	}

	/**
	 *  judge whether has double clicked one layout.
	 * @param which video view
	 */
	private void doubleClickLayout(int which) {
		// Clicks are paired in arrival order: pane 0 at t=0 ms and pane 0 at t=700 ms give a
		// double click, while pane 1 then pane 0, or two clicks 1000 ms or more apart, just use up
		// the pair.
		count++;
		if (count == 1) {
			lastDoubleClickWhich = which;
			firstClick = System.currentTimeMillis();
		} else if (count == 2) {
			secClick = System.currentTimeMillis();
			if (secClick - firstClick < 1000 && lastDoubleClickWhich == which) {
				showDoubleClickLayoutFullScreen(which);
			}
			lastDoubleClickWhich = -1;
			count = 0;
			firstClick = 0;
			secClick = 0;
		}
	}

	/**
	 * if video layout has been clicked twice, show the layout in full screen,
	 * click twice again,show default layout.
	 * @param which
	 */
	private void showDoubleClickLayoutFullScreen(int which) {
		// The parity is shared across panes, so a double click on any pane after a full-screen one
		// restores all four.
		if ((countDoubleClickCount % 2) == 0) {
			setVideoLayoutFullScreen(which);
		} else {
			setLayoutDefault();
		}
		countDoubleClickCount++;
	}

	/**
	 *  reset the color layout which user do not focus on.
	 */
	private void reSetVideoLayoutsFocusState() {
		// Shared by click and long click so only the new focus keeps the pressed background.
		for (int i = 0; i < 4; i++) {
			layout[i].setBackgroundResource(R.drawable.videoview_layout_default);
		}
	}

	private void startvideoView(int which) {
		VideoView currentView = videoView[which];
		// The handler and index let the view's callbacks name this pane in CallBackObject.which.
		currentView.startVideo(handler, which);
	}

	private void restartvideoView(int which) {
		VideoView currentView = videoView[which];
		// Used when DeviceList hands back a device and channel for the focused pane.
		currentView.restartVideo(handler, which);
	}

	private void stopvideoView(int which) {
		VideoView currentView = videoView[which];
		currentView.stopVideo();
	}

	/**
	 *  init all the lay. including top bar relative layout,main video
	 * relativelayout ,bottom menu layout.
	 */
	private void initLayout() {
		// initTitleLayoutViews creates params, which initVideoLayout then uses to add each
		// VideoView.
		initTitleLayoutViews();
		initLogoImg();
		bottomLayoutViews();
		initVideoLayout();
		initProgressBar();
		initBarMessage();
		setVideoLayoutListener();
	}

	private void initVideoLayout() {
		videoLayout1 = (RelativeLayout) findViewById(R.id.video_layout1);
		videoLayout2 = (RelativeLayout) findViewById(R.id.video_layout2);
		videoLayout3 = (RelativeLayout) findViewById(R.id.video_layout3);
		videoLayout4 = (RelativeLayout) findViewById(R.id.video_layout4);
		// Array order fixes the pane numbers: video_layout1 is 0 through video_layout4 as 3.
		layout = new RelativeLayout[] { videoLayout1, videoLayout2, videoLayout3, videoLayout4 };
		videoView = new VideoView[4];
		for (int i = 0; i < 4; i++) {
			// Each VideoView is created here and added into its layout, not found in the inflated
			// XML.
			videoView[i] = new VideoView(this);
			layout[i].addView(videoView[i], params);
		}
	}

	private void setVideoLayoutListener() {
		for (int i = 0; i < 4; i++) {
			layout[i].setOnClickListener(this);
			layout[i].setOnLongClickListener(this);
		}
	}

	private void initProgressBar() {
		bar1 = (ProgressBar) findViewById(R.id.progress1);
		bar2 = (ProgressBar) findViewById(R.id.progress2);
		bar3 = (ProgressBar) findViewById(R.id.progress3);
		bar4 = (ProgressBar) findViewById(R.id.progress4);
		progressBar = new ProgressBar[] { bar1, bar2, bar3, bar4 };
	}

	private void initBarMessage() {
		barMessage1 = (TextView) findViewById(R.id.progress_reconnect_msg1);
		barMessage2 = (TextView) findViewById(R.id.progress_reconnect_msg2);
		barMessage3 = (TextView) findViewById(R.id.progress_reconnect_msg3);
		barMessage4 = (TextView) findViewById(R.id.progress_reconnect_msg4);
		barMessage = new TextView[] { barMessage1, barMessage2, barMessage3, barMessage4 };
	}

	private void initLogoImg() {
		logoImg1 = (ImageView) findViewById(R.id.logo_img1);
		logoImg2 = (ImageView) findViewById(R.id.logo_img2);
		logoImg3 = (ImageView) findViewById(R.id.logo_img3);
		logoImg4 = (ImageView) findViewById(R.id.logo_img4);
		logoImg = new ImageView[] { logoImg1, logoImg2, logoImg3, logoImg4 };
	}

	private void initTitleLayoutViews() {
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLayout = (RelativeLayout) findViewById(R.id.title);
		centerWidth = (TextView) findViewById(R.id.center_layout_width);
		centerHeight = (TextView) findViewById(R.id.center_layout_heigth);
		help = (Button) findViewById(R.id.help);
		help.setOnClickListener(helpListener);
		deviceInfoTextview = (TextView) findViewById(R.id.deviceinfo);
	}

	private OnClickListener helpListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Main.this, Help.class);
			startActivity(intent);
		}
	};

	private void bottomLayoutViews() {
		bottomMenuLayout = (RelativeLayout) findViewById(R.id.bottom_menu_layout);
		menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
		mainMenuLayout = (LinearLayout) findViewById(R.id.main_menu_layout);
		// Inflated without a parent, so it stays detached and isShown() is false until
		// clickMenuChannel adds it.
		channelLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.channel, null);
		channelLayoutChild = (LinearLayout) channelLayout.findViewById(R.id.scroll_channel_layout);
		ptzLayout = (RelativeLayout) findViewById(R.id.ptz_layout);
		// Looked up inside mainMenuLayout, so it is the start button shown while the main menu is
		// in menuLayout.
		start = (ImageButton) mainMenuLayout.findViewById(R.id.menu_start);
	}

	/**
	 *  add scrollview with one menu, with channle buttons. make the device's channle button
	 * onefocus.
	 */
	private void addScrollViewChannelButtons() {
		/*
		 * judge whether user has selected one video view to set device info, then determine how many channel
		 * buttons to show.
		 */
		int deviceIdCache = preference.getDeviceId(whichFocus);
		int channelIdCache = preference.getChannelId(whichFocus);
		Device device = deviceManagement.getOneDevice(deviceIdCache);
		// Fixed 80 by 60 size in pixels for each channel button.
		paramsChannel = new LayoutParams(80, 60);
		if (device != null) {
			int maxChannel = device.maxChannel;
			channelLayoutChild.removeAllViews();
			// For example maxChannel 4 with cached channel 1 gives buttons "1" to "4" with tags
			// "0" to "3", the second one highlighted.
			for (int i = 0; i < maxChannel; i++) {
				Button button = createChannelButtons(i, channelIdCache);
				setBackGroundChannelButton(button, i, channelIdCache);
			}
		} else {
			channelLayoutChild.removeAllViews();
		}
	}

	private Button createChannelButtons(int i, int channelId) {
		Button channelButton = new Button(this);
		channelButton.setOnClickListener(channelButtonListener);
		// Text is 1-based for the user; the tag is the 0-based index as a string, parsed back in
		// channelButtonListener.
		channelButton.setText((i + 1) + "");
		channelButton.setTag((i) + "");
		channelButton.setTextColor(Color.WHITE);
		channelButton.setBackgroundResource(R.drawable.channel_button_shape);
		return channelButton;
	}

	private void setBackGroundChannelButton(Button channelButton, int i, int channelId) {
		if (i == channelId) {
			channelButton.setBackgroundResource(R.drawable.channel_button_shape_focus);
		} else {
			channelButton.setBackgroundResource(R.drawable.channel_button_shape);
		}
		// Added at index i, so a child's position equals its tag, which setChannelButtonState
		// relies on.
		channelLayoutChild.addView(channelButton, i, paramsChannel);
	}

	private OnClickListener channelButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching needs the focused pane's client to be connected; otherwise the user is
			// told to start the video first.
			if (videoView[whichFocus] == null || !videoView[whichFocus].videoChannelManager.client.isConnected()) {
				Utils.showToast(Main.this, R.string.start_or_stop_first);
			} else {
				int tag = Integer.parseInt(v.getTag().toString().trim());
				switchvideoViewChannel(tag, preference.getDeviceId(whichFocus));
				setChannelButtonState(tag);
			}
		}
	};

	private void setChannelButtonState(int tag) {
		// Child position is compared with the tag, so exactly the tapped button gets the focus
		// background.
		for (int i = 0; i < channelLayoutChild.getChildCount(); i++) {
			Button childAt = (Button) channelLayoutChild.getChildAt(i);
			if (i == tag) {
				childAt.setBackgroundResource(R.drawable.channel_button_shape_focus);
			} else {
				childAt.setBackgroundResource(R.drawable.channel_button_shape);
			}
		}
	}

	private void setLayoutDefault() {
		// Shows all four panes again and brings back the center lines.
		for (int i = 0; i < 4; i++) {
			layout[i].setVisibility(View.VISIBLE);
		}
		setCenterLineVisble();
	}

	private void setCenterLineVisble() {
		centerHeight.setVisibility(View.VISIBLE);
		centerWidth.setVisibility(View.VISIBLE);
	}

	private void setCenterLineGone() {
		centerHeight.setVisibility(View.GONE);
		centerWidth.setVisibility(View.GONE);
	}

	/**
	 * when any of the videoview layout has been doubble clicked once,it will be
	 * set in full screen by calling this function.
	 * @param which
	 */
	private void setVideoLayoutFullScreen(int which) {
		// Every pane except the chosen one is hidden along with the center lines, so it fills the
		// grid.
		for (int i = 0; i < 4; i++) {
			if (i != which) {
				layout[i].setVisibility(View.GONE);
			}
		}
		setCenterLineGone();
	}

	/**
	 * A long press focuses the pane and opens DeviceList with request 100. It is consumed, so its
	 * release is no click on the pane.
	 */
	@Override
	public boolean onLongClick(View v) {
		reSetVideoLayoutsFocusState();
		switch (v.getId()) {
		case R.id.video_layout1:
			whichFocus = 0;
			break;
		case R.id.video_layout2:
			whichFocus = 1;
			break;
		case R.id.video_layout3:
			whichFocus = 2;
			break;
		case R.id.video_layout4:
			whichFocus = 3;
			break;
		}
		// The long-pressed pane gets the pressed background before DeviceList opens, and its
		// result applies to it through whichFocus.
		layout[whichFocus].setBackgroundResource(R.drawable.videoview_layout_pressed);
		Intent intent = new Intent(this, DeviceList.class);
		startActivityForResult(intent, 100);
		return true;
	}

	public void clickPtzButtons(View view) {
		// The button tag string goes straight to controlPtz, but only while the focused pane is
		// running.
		String tag = (String) view.getTag();
		if (videoView[whichFocus] != null && videoView[whichFocus].isRunning) {
			videoView[whichFocus].controlPtz(tag);
		} else {
			Utils.showToast(this, R.string.start_or_stop_first);
		}
	}

	private DialogInterface.OnClickListener netWorkNotAvaliable = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens the system wireless settings from the network dialog's button.
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			dialog.dismiss();
			startActivity(intent);
		}
	};

	/**
	 *  show error message.
	 * @param message
	 */
	private void showDeviceErrorCodeToast(String message) {
		// The code must be numeric; only codes Utils classes as device or refusal errors reach
		// here, and codes not listed show no toast, while for example "8" shows device busy.
		int intMessage = Integer.parseInt(message);
		int result = -1;
		switch (intMessage) {
		case 2:
			result = R.string.login_error;
			break;
		case 4:
		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
		case 100:
			result = R.string.connection_error;
			break;
		case 5:
			result = R.string.max_user_device;
			break;
		case 8:
			result = R.string.device_busy;
			break;
		case 9:
			result = R.string.no_support_num;
			break;
		default:
			break;
		}
		if (result != -1) {
			Utils.showToast(this, result);
		}
	}
}
