/*
 * Plain JUnit checks, with no Robolectric, of Utils' byte-order conversions, its login error codes
 * and its IPv4 address check.
 */
package evdavel.camerastation.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void byteOrdersReadBackWhatTheyWrite() {
		// 300 is 0x012C: big-endian writes 00 00 01 2C, and little-endian reverses that to 2C 01
		// 00 00.
		assertArrayEquals(new byte[] { 0, 0, 0x01, 0x2C }, Utils.intToByteArrayBig(300));
		assertArrayEquals(new byte[] { 0x2C, 0x01, 0, 0 }, Utils.intToByteArrayLittle(300));
		// Shorts are written low byte first, so 0x29 becomes 29 00.
		assertArrayEquals(new byte[] { 0x29, 0 }, Utils.shortToByteArray((short) 0x29));
		// The round trips include -1, MIN_VALUE and MAX_VALUE, so the sign bit has to survive both
		// byte orders.
		for (int value : new int[] { 0, 1, 300, 0x12345678, -1, Integer.MIN_VALUE, Integer.MAX_VALUE }) {
			assertEquals(value, Utils.byteArrayToBigEndianInt(Utils.intToByteArrayBig(value)));
			assertEquals(value, Utils.byteArrayToLittleInt(Utils.intToByteArrayLittle(value)));
		}
		byte[] tlv = { 9, 9, 0x64, 0, (byte) 0xFF, 0x7F, (byte) 0xFF, (byte) 0xFF };
		// Shorts are read little-endian at the given offset: 64 00 is 0x64, FF 7F is 0x7FFF, and
		// FF FF is the signed value -1.
		assertEquals(0x64, Utils.byteArrayToShort(tlv, 2));
		assertEquals(Short.MAX_VALUE, Utils.byteArrayToShort(tlv, 4));
		assertEquals(-1, Utils.byteArrayToShort(tlv, 6));
		for (short value : new short[] { 0, 56, Short.MIN_VALUE, Short.MAX_VALUE, -2 }) {
			assertEquals(value, Utils.byteArrayToShort(Utils.shortToByteArray(value), 0));
		}
	}

	@Test
	public void deviceErrorsAreTheFailedLoginAnswers() {
		// "2" and "4" through "12" count as device errors; "1", "3", "13", null, the empty string
		// and the message strings do not.
		for (String code : new String[] { "2", "4", "5", "6", "7", "8", "9", "10", "11", "12" }) {
			assertTrue(code, Utils.isDeviceError(code));
		}
		for (String code : new String[] { null, "", "1", "3", "13", "100", "200", "Program exception", "jni error!" }) {
			assertFalse(code, Utils.isDeviceError(code));
		}
		// Only "100" is a refused connection; "200" and null are not.
		assertTrue(Utils.isConnectRefuce("100"));
		assertFalse(Utils.isConnectRefuce("200"));
		assertFalse(Utils.isConnectRefuce(null));
	}

	@Test
	public void onlyDottedAddressesAreIps() {
		assertTrue(Utils.isIp("127.0.0.1"));
		assertTrue(Utils.isIp("255.255.255.0"));
		assertFalse(Utils.isIp("256.1.1.1"));
		assertFalse(Utils.isIp("10.0.0"));
		assertFalse(Utils.isIp("dvr.example"));
	}
}
