/*
 * Decodes an H.264 clip frame by frame with H264Decoder into a 320×240 bitmap. It then checks that
 * initDecoder returned 0, that the handler got exactly one message whose CallBackObject names
 * index 2, and that sample pixels of the bitmap match EXPECTED. Decoding runs on a worker thread,
 * and its messages are read only after the main looper is idled.
 */
package evdavel.camerastation.decoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dvr.DvrStandIn;
import evdavel.camerastation.AppDriver;
import evdavel.camerastation.beans.CallBackObject;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {

	/**
	 * x, y and colour of pixels of the clip's ninth picture, the last that its ten frames
	 * complete, as Debian's ffmpeg decodes it (-f rawvideo -pix_fmt rgb32).
	 */
	private static final int[][] EXPECTED = { { 20, 20, 0xFF000000 }, { 100, 60, 0xFFFE00FD },
			{ 200, 120, 0xFF00FE00 }, { 300, 30, 0xFFFFFFFF }, { 160, 200, 0xFF3300FB },
			{ 50, 230, 0xFFFD0000 }, { 280, 180, 0xFFFD2703 } };

	@Test
	public void decodesTheClipIntoThePaneBitmap() throws Throwable {
		final List<Message> messages = new ArrayList<Message>();
		// The main looper recycles a message once handleMessage returns, so a copy is kept with
		// Message.obtain.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		// The same index 2 goes to the constructor, to every decodeData call and to
		// releaseDecoderParam, and it comes back as CallBackObject.which.
		final H264Decoder decoder = new H264Decoder(handler, 2);
		final List<byte[]> frames = DvrStandIn.splitAccessUnits(AppDriver.readClip());
		// A one-element array carries initDecoder's result out of the lambda.
		final int[] init = new int[1];
		Thread worker = new Thread(() -> {
			try {
				init[0] = decoder.initDecoder();
				for (byte[] frame : frames) {
					// The length is passed as a short, so any frame longer than 32767 bytes would
					// wrap to a negative value.
					decoder.decodeData(frame, (short) frame.length, bitmap, 2);
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// The join makes sure every frame has been decoded before the decoder is released and the
		// bitmap is read.
		worker.join();
		decoder.releaseDecoderParam(2);
		// The decoder's messages were posted to the main looper and stay queued until this idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, init[0]);
		assertEquals(1, messages.size());
		assertEquals(1, messages.get(0).what);
		assertEquals(2, ((CallBackObject) messages.get(0).obj).which);
		AppDriver.assertPixels(bitmap, EXPECTED);
	}
}
