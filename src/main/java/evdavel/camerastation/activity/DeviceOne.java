/*
 * Form for adding a new device or editing a stored one, with the mode taken from the "AndOrEdit"
 * intent extra: 1 starts with empty fields, 2 loads the device named by "id" and fills them in.
 * The OK button runs the field checks, then parses port and channel count and saves through
 * DeviceManagement before closing. With no extras the mode stays 0 and OK saves nothing.
 */
package evdavel.camerastation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import evdavel.camerastation.R;
import evdavel.camerastation.beans.Device;
import evdavel.camerastation.logic.DeviceManagement;

public class DeviceOne extends BaseActivity
{

	private static final String addOrEditTag = "AndOrEdit";

	private Button help;

	private View.OnClickListener helpListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(DeviceOne.this, Help.class);
			startActivity(intent);
		}
	};

	/**
	 * 0 when no extras arrive; neither save branch in clickOkButton runs then.
	 */
	private int addOrEdit = 0;
	private DeviceManagement deviceManagement;
	private EditText deviceNameEditText;
	private EditText addressEditText;
	private EditText portEditText;
	private EditText userNameEditText;
	private EditText passwordEditText;
	private EditText maxChannelEditText;
	private TextView deviceInfoTextview;
	/**
	 * Loaded only in edit mode; clickOkButton reads device.id in that mode.
	 */
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_one);
		// Must come first, since it creates deviceManagement, which the edit branch uses.
		initViews();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Unboxing needs this key whenever extras are present; callers in DeviceList always
			// supply it.
			addOrEdit = (Integer) bundle.get(addOrEditTag);
			if (addOrEdit == 1)
			{
				deviceInfoTextview.setText(R.string.device_add_title);
			}
			if (addOrEdit == 2)
			{
				deviceInfoTextview.setText(R.string.device_edit_title);
				int deviceId = (Integer) bundle.get("id");
				device = deviceManagement.getOneDevice(deviceId);
				setEditTextsData();
			}

		}
	}

	public void clickOkButton(View view)
	{

		// The && chain stops at the first failure, so with an empty name and an empty port only
		// the name field gets an error mark.
		if (vertifyDeviceName() && vertifyIpAddress() && vertifyPort() && vertifyUserName()
				&& vertifyMaxChannel())
		{
			String deviceName = deviceNameEditText.getText().toString().trim();
			String address = addressEditText.getText().toString().trim();
			// Does not throw here, because vertifyPort already parsed the same trimmed text.
			int port = Integer.parseInt(portEditText.getText().toString().trim());
			String userName = userNameEditText.getText().toString().trim();
			String password = passwordEditText.getText().toString().trim();
			int maxChannel = Integer.parseInt(maxChannelEditText.getText().toString().trim());
			if (addOrEdit == 1)
			{
				// Id 0 is passed for a record that does not exist yet.
				Device deviceInfo = deviceManagement.getDeviceInfo(0, deviceName, address, port,
																	userName, password, maxChannel);
				deviceManagement.addDeviceData(deviceInfo);
			}
			if (addOrEdit == 2)
			{
				// Reuses the loaded device's id so the update replaces that record.
				Device deviceInfo = deviceManagement.getDeviceInfo(device.id, deviceName, address,
																	port, userName, password,
																	maxChannel);
				deviceManagement.updateOneDevice(deviceInfo);
			}
			this.finish();
		}
	}

	private void initViews()
	{

		help = (Button) findViewById(R.id.help);
		help.setOnClickListener(helpListener);

		deviceManagement = new DeviceManagement(this);
		deviceNameEditText = (EditText) findViewById(R.id.devicename_content);
		addressEditText = (EditText) findViewById(R.id.address__content);
		portEditText = (EditText) findViewById(R.id.port_content);
		userNameEditText = (EditText) findViewById(R.id.username_content);
		passwordEditText = (EditText) findViewById(R.id.password_content);
		maxChannelEditText = (EditText) findViewById(R.id.maxchannel_content);
		deviceInfoTextview = (TextView) findViewById(R.id.deviceinfo);
	}

	private void setEditTextsData()
	{
		// Appending "" turns the int fields port and maxChannel into text.
		deviceNameEditText.setText(device.deviceName + "");
		addressEditText.setText(device.address + "");
		portEditText.setText(device.port + "");
		userNameEditText.setText(device.userName + "");
		passwordEditText.setText(device.password + "");
		maxChannelEditText.setText(device.maxChannel + "");
	}

	private boolean vertifyDeviceName()
	{
		boolean flag = true;
		String deviceName = deviceNameEditText.getText().toString().trim();
		// Because of trim, input of only spaces counts as empty.
		if ("".equals(deviceName) || deviceName == null)
		{
			deviceNameEditText.setError(getText(R.string.not_be_null));
			// Only this field loses focus on error; the other checks just set the error mark.
			deviceNameEditText.clearFocus();
			flag = false;
		}
		return flag;
	}

	private boolean vertifyIpAddress()
	{
		boolean flag = true;
		String address = addressEditText.getText().toString().trim();
		if ("".equals(address) || address == null)
		{
			addressEditText.setError(getText(R.string.not_be_null));
			flag = false;
		}
		return flag;
	}

	private boolean vertifyPort()
	{
		boolean flag = true;
		String port = portEditText.getText().toString().trim();
		if ("".equals(port) || port == null)
		{
			portEditText.setError(getText(R.string.not_be_null));
			flag = false;
		}
		else
		{
			try
			{
				// For example "70000" gets the port_range error, while "80a" fails parsing and
				// reaches the catch below.
				if (Integer.parseInt(port) > 65535)
				{
					portEditText.setError(getText(R.string.port_range));
					flag = false;
				}
			}
			catch (NumberFormatException e)
			{
				// text that is no int, or too large for one
				portEditText.setError(getText(R.string.port_range));
				flag = false;
			}
		}
		return flag;
	}

	private boolean vertifyUserName()
	{
		boolean flag = true;
		String userName = userNameEditText.getText().toString().trim();
		if ("".equals(userName) || userName == null)
		{
			userNameEditText.setError(getText(R.string.not_be_null));
			flag = false;
		}
		return flag;
	}

	private boolean vertifyMaxChannel()
	{
		boolean flag = true;
		// The trimmed text is checked for emptiness and then for parsing as an int.
		String maxChannel = maxChannelEditText.getText().toString().trim();
		if ("".equals(maxChannel) || maxChannel == null)
		{
			maxChannelEditText.setError(getText(R.string.not_be_null));
			flag = false;
		}
		else
		{
			try
			{
				if (Integer.parseInt(maxChannelEditText.getText().toString().trim()) > Integer.MAX_VALUE)
				{
					maxChannelEditText.setError(getText(R.string.maxchannel_beyoud_range));
					flag = false;
				}
			}
			catch (NumberFormatException e)
			{
				// values too large for an int do not parse
				maxChannelEditText.setError(getText(R.string.maxchannel_beyoud_range));
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Leaves without saving and without setting a result.
	 */
	public void clickReturn(View view)
	{
		this.finish();

	}

}
