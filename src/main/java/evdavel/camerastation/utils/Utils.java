/*
 * Shared static helpers: checking and resolving addresses, packing ints and shorts into bytes in
 * either byte order, sorting device answer codes, toasts and dialogs, the network check, and
 * saving snapshots. isNetWorkOk reads Application.context, so it works only after
 * Application.onCreate has run. addImageAsApplication makes the snapshot folder itself before it
 * writes, so callers need not call createNewLocalDirectory first.
 */
package evdavel.camerastation.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import evdavel.camerastation.Application;
import evdavel.camerastation.R;
import evdavel.camerastation.tcpclient.OwspPackage;

public class Utils {

	/**
	 * H264Decoder serializes the native init and release on these.
	 */
	public static final Object INITIALLOCK = new Object();
	/**
	 * RELEASElOCK is the lock for the native release; INITIALLOCK is the lock for the native init.
	 */
	public static final Object RELEASElOCK = new Object();

	private static final String LOCAL_DIRECTORY = "CameraStation";

	public static boolean isIp(String address) {
		return address != null
				&& address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/**
	 * The address text of a host name, or null when it cannot be resolved.
	 */
	public static String getIpAddressByDomainName(String domainName) {
		try {
			// An IP literal is only checked for form and is not looked up; a host name goes
			// through the resolver and may block, so call it off the main thread.
			return InetAddress.getByName(domainName).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The most significant byte comes first, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intToByteArrayBig(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int byteArrayToBigEndianInt(byte[] data) {
		// Each byte is masked with 0xff so that a negative byte does not sign-extend over the
		// higher bits. Only the first four bytes are read, and a shorter array throws.
		return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8)
				| (data[3] & 0xff);
	}

	public static byte[] intToByteArrayLittle(int value) {
		// The least significant byte comes first, so 0x01020304 becomes {4, 3, 2, 1}.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static int byteArrayToLittleInt(byte[] data) {
		return (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16)
				| ((data[3] & 0xff) << 24);
	}

	/**
	 * Little-endian, like the rest of the TLV body.
	 */
	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static short byteArrayToShort(byte[] data, int offset) {
		// The byte at offset is the low byte, so {0x34, 0x12} at offset 0 gives 0x1234.
		return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
	}

	/**
	 * True for the device's failure answers to a login, OwspPackage's _RESPONSECODE_* other than
	 * _RESPONSECODE_SUCC.
	 */
	public static boolean isDeviceError(String code) {
		// The regex lets through only one or two digits, so parseInt cannot fail. It also means
		// "100", the connect-failure code, is never counted as a device error.
		if (code == null || !code.matches("\\d{1,2}")) {
			return false;
		}
		int value = Integer.parseInt(code);
		return value == OwspPackage._RESPONSECODE_USER_PWD_ERROR
				|| (value >= OwspPackage._RESPONSECODE_PDA_VERSION_ERROR
						&& value <= OwspPackage._RESPONSECODE_TASK_DISPOSE_ERROR);
	}

	/**
	 * True for TCPSocketClient's code of a failed connect.
	 */
	public static boolean isConnectRefuce(String code) {
		// The literal is on the left, so null gives false.
		return "100".equals(code);
	}

	public static void showToast(Context context, int message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showSimpleDialog(Context context, int message, int button,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage(message)
				.setPositiveButton(button, listener).show();
	}

	public static boolean isNetWorkOk() {
		ConnectivityManager manager = (ConnectivityManager) Application.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static File getLocalDirectory() {
		return new File(Environment.getExternalStorageDirectory(), LOCAL_DIRECTORY);
	}

	/**
	 * Makes the folder that snapshots are saved in, when it is missing.
	 */
	public static void createNewLocalDirectory() {
		File directory = getLocalDirectory();
		if (!directory.exists()) {
			// mkdirs also makes any missing parent folders.
			directory.mkdirs();
		}
	}

	/**
	 * Saves the bitmap as a JPEG file in the app's folder and adds it to the gallery.
	 */
	public static void addImageAsApplication(ContentResolver cr, Bitmap bitmap) {
		createNewLocalDirectory();
		// The name is the current time in milliseconds, for example "1700000000000.jpg".
		String name = System.currentTimeMillis() + ".jpg";
		File file = new File(getLocalDirectory(), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 100 is the highest JPEG quality.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				// Closing in finally releases the file even when compress throws. A failing close
				// also lands in the catch below.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// When writing the file fails, nothing is added to the gallery.
			return;
		}
		// MediaStore stores its own copy of the bitmap, separate from the file saved above.
		MediaStore.Images.Media.insertImage(cr, bitmap, name, null);
	}
}
