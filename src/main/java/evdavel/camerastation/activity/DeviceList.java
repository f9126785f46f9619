/*
 * Shows the locally stored devices in a list and lets the user pick a channel of one to hand back
 * to the calling screen, or edit or delete a device. DeviceManagement fills listDVRs with one map
 * per device, and a SimpleAdapter draws that same list; every refresh clears it, refills it and
 * notifies the adapter. A tap opens a channel dialog sized by the row's "maxChannel", and a long
 * press offers edit or delete. Both store the row's "id" in deviceId, which the dialog listeners
 * read later. The chosen action is reported through setResult with code 100, 202, 302 or 303.
 */
package evdavel.camerastation.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import evdavel.camerastation.R;
import evdavel.camerastation.logic.DeviceManagement;
import evdavel.camerastation.utils.LogUtils;
import evdavel.camerastation.utils.PreferenceUtils;

public class DeviceList extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{

	/**
	 * A new instance is made on every getAllDevice call; the delete listeners use whichever one
	 * was made last.
	 */
	private DeviceManagement deviceManager;
	private ListView listview;
	private SimpleAdapter deviceAdapter;
	/**
	 * The adapter holds this very list, so refreshes clear and refill it in place instead of
	 * assigning a new list.
	 */
	private List<Map<String, Object>> listDVRs;
	private TextView deviceInfoTextview;
	/**
	 * Id of the row last tapped or long-pressed; the dialog listeners run after the dialog closes
	 * and depend on it already being set.
	 */
	private int deviceId;
	private TextView noDevice;
	private Context context;

	private Button help;

	private View.OnClickListener helpListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(DeviceList.this, Help.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Kept so the anonymous dialog listeners can build intents for DeviceOne.
		context = this;
		deviceInfoTextview = (TextView) findViewById(R.id.deviceinfo);
		deviceInfoTextview.setText(R.string.device_list_title);
		listview = (ListView) findViewById(R.id.dvr_list);
		noDevice = (TextView) findViewById(R.id.no_device);

		help = (Button) findViewById(R.id.help);
		help.setOnClickListener(helpListener);

		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		// The list must exist before getAllDevice fills it, and setAdapterData must come after so
		// the adapter wraps the filled list.
		listDVRs = new ArrayList<Map<String, Object>>();
		getAllDevice();
		setAdapterData();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs after onCreate too, so the first load is cleared and reloaded, not doubled; on
		// return from DeviceOne this shows added or edited devices.
		listDVRs.clear();
		getAllDevice();
		deviceAdapter.notifyDataSetChanged();
	}

	// 获得所有设备的数据
	private void getAllDevice()
	{
		// listDVRs is passed in to be filled; an empty result hides the list view and shows the
		// no_device text instead.
		deviceManager = new DeviceManagement(this);
		deviceManager.findAllLocalDevice(listDVRs);
		if (listDVRs != null && listDVRs.size() == 0)
		{
			listview.setVisibility(View.GONE);
			noDevice.setVisibility(View.VISIBLE);
		}
		else
		{
			listview.setVisibility(View.VISIBLE);
			noDevice.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only a switch to landscape redraws the list; the data itself is not reloaded.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			deviceAdapter.notifyDataSetChanged();
		}
	}

	public void setAdapterData()
	{
		// Only the "deviceName" key is shown in each row; "id" and "maxChannel" stay in the map
		// for the click handlers.
		deviceAdapter = new SimpleAdapter(this, listDVRs,
				R.layout.device_list_item, new String[] { "deviceName" },
				new int[] { R.id.device_name });
		listview.setAdapter(deviceAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The only menu entry, so index 0 in onMenuOpened refers to it.
		menu.add(0, Menu.FIRST, 0, R.string.add);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		menu.getItem(0).setIcon(R.drawable.menu_add);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any selected item opens DeviceOne in add mode, value 1 under the shared "AndOrEdit" key.
		Intent intent = new Intent(DeviceList.this, DeviceOne.class);
		intent.putExtra(addOrEditTag, 1);
		startActivity(intent);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Adapter adapter = adapterView.getAdapter();
		Map selectMap = (Map) (adapter.getItem(position));
		// The casts need Integer values under "maxChannel" and "id"; with maxChannel 4 the dialog
		// lists the channel text followed by 1, 2, 3 and 4.
		int maxChannel = (Integer) selectMap.get("maxChannel");
		deviceId = (Integer) selectMap.get("id");
		String[] itemString = new String[maxChannel];
		for (int i = 0; i < maxChannel; i++)
		{
			itemString[i] = getText(R.string.channel).toString() + (i + 1);
		}
		new AlertDialog.Builder(this).setTitle(R.string.channel_list)
				.setNegativeButton(R.string.cancel, null).setItems(itemString, listener).show();
	}

	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			// which is the 0-based position, so the third entry sends 2 as a byte; code 100 is
			// returned and this screen closes.
			LogUtils.d("which = " + which);
			Intent intent = new Intent(DeviceList.this, Main.class);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("whichChannel", (byte) which);
			setResult(100, intent);
			finish();

		}
	};

	private void createDialog()
	{
		// If the preferences hold this deviceId, a warning about a starting video is shown and
		// confirming reports code 202; otherwise confirming reports 302.
		pre = PreferenceUtils.getInstance(this);

		if (pre.hasDeviceId(deviceId))
		{
			new AlertDialog.Builder(this).setTitle(R.string.device_delete_dialog_title)
					.setMessage(R.string.whether_del_starting_video)
					.setCancelable(false).setPositiveButton(R.string.ok, okDelStartDeviceListener)
					.setNegativeButton(R.string.cancel, confirmDelNegativeListener).show();
		}
		else
		{
			new AlertDialog.Builder(this).setTitle(R.string.device_delete_dialog_title)
					.setMessage(R.string.confirm_del_device).setCancelable(false)
					.setPositiveButton(R.string.ok, confirmDelPositiveListener)
					.setNegativeButton(R.string.cancel, confirmDelNegativeListener).show();
		}
	}

	private DialogInterface.OnClickListener confirmDelPositiveListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			// Deletes, reloads the list the same way onResume does, and records code 302 with the
			// deleted id; the screen stays open, so the result reaches the caller only when it
			// finishes.
			deviceManager.deleteOneDeviceById(deviceId);
			listDVRs.clear();
			getAllDevice();
			deviceAdapter.notifyDataSetChanged();
			Intent intent = new Intent();
			intent.putExtra(CLOSE_WHICH_VIDEO_DEVICEID, deviceId);
			setResult(302, intent);
		}
	};

	/**
	 * Result code sent when the deleted device is one held in the preferences; the id travels
	 * under the key "deviceId".
	 */
	private final int CLOSE_WHICH_VIDEO = 202;
	private final String CLOSE_WHICH_VIDEO_DEVICEID = "deviceId";

	private DialogInterface.OnClickListener okDelStartDeviceListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			deviceManager.deleteOneDeviceById(deviceId);
			listDVRs.clear();
			getAllDevice();
			deviceAdapter.notifyDataSetChanged();
			Intent intent = new Intent();
			intent.putExtra(CLOSE_WHICH_VIDEO_DEVICEID, deviceId);
			setResult(CLOSE_WHICH_VIDEO, intent);
		}
	};

	private int EDIT_START_VIDEO_RESULT = 303;

	/**
	 * Sets code 303 with the id before opening the editor; that result is delivered only when this
	 * screen later finishes.
	 */
	private DialogInterface.OnClickListener okEditStartVideoListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			Intent intent = new Intent();
			intent.putExtra(CLOSE_WHICH_VIDEO_DEVICEID, deviceId);
			setResult(EDIT_START_VIDEO_RESULT, intent);
			intent = new Intent(context, DeviceOne.class);
			intent.putExtra(addOrEditTag, 2);
			intent.putExtra("id", deviceId);
			startActivity(intent);

		}
	};

	/**
	 * Shared by the delete and edit warnings; cancelling leaves the device and any result
	 * unchanged.
	 */
	private DialogInterface.OnClickListener confirmDelNegativeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	};

	/**
	 * Opens DeviceOne in add mode, as the options menu does.
	 */
	public void addDevice(View view)
	{
		Intent intent = new Intent(DeviceList.this, DeviceOne.class);
		intent.putExtra(addOrEditTag, 1);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Adapter adapter = adapterView.getAdapter();
		Map<String, Object> selectMap = (Map) (adapter.getItem(position));
		// Only the id is recorded here; the chosen action is handled in longItemListener.
		deviceId = (Integer) selectMap.get("id");
		final String[] itemString = new String[] { getText(R.string.edit).toString(),
				getText(R.string.del).toString() };
		new AlertDialog.Builder(DeviceList.this).setTitle(R.string.menu_title)
				.setNegativeButton(R.string.cancel, null).setItems(itemString, longItemListener)
				.show();
		return true;
	}

	private DialogInterface.OnClickListener longItemListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			pre = PreferenceUtils.getInstance(DeviceList.this);

			// Cases follow the order of itemString: 0 is edit, 1 is delete.
			switch (which)
			{
				case 0:
				{
					if (pre.hasDeviceId(deviceId))
					{
						new AlertDialog.Builder(DeviceList.this)
								.setTitle(R.string.device_edit_dialog_title)
								.setMessage(R.string.whether_edit_starting_video)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, okEditStartVideoListener)
								.setNegativeButton(R.string.cancel, confirmDelNegativeListener)
								.show();
					}
					else
					{

						Intent intent = new Intent(context, DeviceOne.class);
						intent.putExtra(addOrEditTag, 2);
						intent.putExtra("id", deviceId);
						startActivity(intent);
					}
					break;
				}
				case 1:
				{
					createDialog();
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Must match the key DeviceOne reads: 1 means add and 2 means edit.
	 */
	private static final String addOrEditTag = "AndOrEdit";
	private PreferenceUtils pre;

	/**
	 * Closes without setting a result here, so the caller sees whatever result an earlier delete
	 * or edit set, if any.
	 */
	public void clickCancel(View view)
	{
		finish();
	}

}
