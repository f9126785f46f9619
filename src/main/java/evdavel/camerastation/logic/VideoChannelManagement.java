/*
 * Runs one video channel as a producer and a consumer joined by a SynchronousQueue of TLV lists.
 * startReceive connects, logs in, then parses packets in a loop and hands each non-empty list to
 * the queue, waiting each time until the consumer takes it. tlvsHandlerLoop must run on another
 * thread, because the receive loop only ends by throwing. It starts the native decoder and polls
 * the queue, decoding video into the bitmap until isDecoding is cleared, and then reports the
 * stop. switchChannel and contrlPtz send control packets over the same client.
 */
package evdavel.camerastation.logic;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

import evdavel.camerastation.beans.Device;
import evdavel.camerastation.beans.Server;
import evdavel.camerastation.callbackinterface.CallBackDecodeStop;
import evdavel.camerastation.decoder.H264Decoder;
import evdavel.camerastation.exception.SocketException;
import evdavel.camerastation.tcpclient.OwspPackage;
import evdavel.camerastation.tcpclient.OwspPackage.ACTIONCode;
import evdavel.camerastation.tcpclient.OwspPackage.ControlArgData;
import evdavel.camerastation.tcpclient.OwspPackage.TLV;
import evdavel.camerastation.tcpclient.OwspPackage.TLV_V_ControlRequest;
import evdavel.camerastation.tcpclient.TCPSocketClient;
import evdavel.camerastation.utils.LogUtils;
import evdavel.camerastation.utils.Utils;

public class VideoChannelManagement {

	/**
	 * Told which slot stopped, and why, once the decode loop ends.
	 */
	private CallBackDecodeStop stopDecode;

	// the H264Decoder
	public H264Decoder decoder;

	/**
	 * Cleared by a failed login in doDecode, or through this public field, to end the decode loop.
	 */
	public boolean isDecoding = true;

	// the client handle the communication
	public TCPSocketClient client;

	/**
	 * A SynchronousQueue stores no elements, so each put waits for a matching poll or take on the
	 * other side.
	 */
	private SynchronousQueue<List<TLV>> tlvsQueue;

	public VideoChannelManagement(SynchronousQueue<List<TLV>> tlvsQueue, CallBackDecodeStop stopDecode) {
		this.tlvsQueue = tlvsQueue;
		client = new TCPSocketClient();
		this.stopDecode = stopDecode;
	}

	public void startReceive(final Device device, final byte channel,
			final String macAddress, final String os, final int which) throws SocketException {
		
		Server s = new Server();
		// Host names that Utils.isIp rejects are resolved to an address first.
		if (Utils.isIp(device.address))
			s.ip = device.address;
		else
			s.ip = Utils.getIpAddressByDomainName(device.address);
		
		s.port = device.port;
		client.connect(s);
		
		// The login goes out before any read; its reply comes back as a type 42 TLV that doesn't
		// get checked until doDecode.
		OwspPackage loginPackage = new OwspPackage();
		client.send(loginPackage.composeLoginPackage(device.userName, device.password, channel, macAddress, os));
		
		InputStream inputStream = client.receive();
		if(inputStream == null) throw new SocketException("receive inputstream null");
		
		reciveLoop(inputStream, which);
	}
	
	public void reciveLoop(InputStream inputStream, int which) throws SocketException{
		OwspPackage analyse = new OwspPackage();
		while(true){
			try {
				// A null result is treated as a fatal parse failure; empty lists are dropped
				// rather than queued.
				List<TLV> tlvs = analyse.parseOwspPackage(inputStream);
				if(tlvs == null)
					throw new SocketException("Program exception");
				else{
					if(tlvs.size() > 0){
						// Blocks until the decode thread polls; an interrupt while waiting is
						// turned into SocketException below.
						tlvsQueue.put(tlvs);
					}
				}
			} catch (OutOfMemoryError e){
				e.printStackTrace();
				throw new SocketException("Program exception");
			} catch (IOException e) {
				e.printStackTrace();
				throw new SocketException("Program exception");
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new SocketException("Program exception");
			} catch (Exception e){
				e.printStackTrace();
				throw new SocketException("Program exception");
			}
		}
	}
	
	public void tlvsHandlerLoop(Handler mHandler, Bitmap bitMap, int which) throws SocketException {
		decoder = new H264Decoder(mHandler, which);
		// A non-zero result from native init aborts with message 200 before any decoding starts.
		int initSign = decoder.initDecoder();
		if (initSign != 0)
			throw new SocketException("200");

		doDecode(bitMap, which);
	}

	private void doDecode(Bitmap bitMap, int which) throws SocketException {
		String decodeMsg = null;
		while (isDecoding) {
			// poll does not wait: on a SynchronousQueue it returns null unless a producer is
			// blocked in put at that moment, so the loop keeps spinning until data is handed over.
			List<TLV> tlvs = tlvsQueue.poll();
			if (tlvs != null && tlvs.size() > 0){
				for (int i = 0; i < tlvs.size(); i++) {
					TLV tlv = tlvs.get(i);
					switch (tlv.header.tlv_type) {
					case 42: // login response
						// The result code is read from the first two bytes of the value. Any code
						// other than _RESPONSECODE_SUCC stops decoding only after the rest of this
						// list is processed, and becomes the stop message.
						int loginResult =  Utils.byteArrayToShort(tlv.value, 0);
						LogUtils.d("LoginResult = [" + loginResult + "]");
						if(loginResult != OwspPackage._RESPONSECODE_SUCC){
							isDecoding = false;
							decodeMsg = String.valueOf(loginResult);
						}
						break;
					case 52: // control response
						LogUtils.d("control response" + new String(tlv.value));
						break;
					case 65: // channel response
						LogUtils.d("channel response"+ Utils.byteArrayToLittleInt(tlv.value));
						break;
					case 100:
					// Types 100 and 102 both carry video; the length from the TLV header is passed
					// as the data length.
					case 102: // video frames
						decoder.decodeData(tlv.value, tlv.header.tlv_len, bitMap, which);
						break;
					default:
						break;
					}
				}
			}
		}
		// decodeMsg stays null when decoding was stopped from outside rather than by a failed
		// login.
		stopDecode.callBackDecodeStop(which, decodeMsg);
	}

	/**
	 * switch channel
	 * 
	 * @param deviceId
	 * @param sourceChannel
	 * @param destChannel
	 * @throws SocketException 
	 */
	public void switchChannel(int deviceId, byte sourceChannel, byte destChannel) throws SocketException {
		try {
			OwspPackage owspPackage = new OwspPackage();
			// Any send failure is replaced by a new SocketException with a fixed message.
			client.send(owspPackage.switchChannel(deviceId, sourceChannel, destChannel));
		} catch (SocketException e) {
			e.printStackTrace();
			throw new SocketException("Switch channel exception");
		} 
	}
	
	public void contrlPtz(String tag, byte channelId, Device device) throws SocketException{
		try {
			OwspPackage owspPackage = new OwspPackage();
			TLV_V_ControlRequest controlRequest = owspPackage.new TLV_V_ControlRequest();
			
			controlRequest.deviceId = device.id;
			controlRequest.channel = channelId;
			
			ACTIONCode actionCode = owspPackage.new ACTIONCode();
			// tag must be a decimal string, or NumberFormatException escapes uncaught. Values
			// outside 0 to 10 leave cmdCode unset by this switch.
			switch (Integer.parseInt(tag)){
				case 0: controlRequest.cmdCode = actionCode.OWSP_ACTION_MD_UP;
						break;
				case 1: controlRequest.cmdCode = actionCode.OWSP_ACTION_MD_DOWN;
						break;
				case 2: controlRequest.cmdCode = actionCode.OWSP_ACTION_MD_LEFT;
						break;
				case 3: controlRequest.cmdCode = actionCode.OWSP_ACTION_MD_RIGHT;
						break;
				case 4: controlRequest.cmdCode = actionCode.OWSP_ACTION_FOCUSADD;
						break;
				case 5: controlRequest.cmdCode = actionCode.OWSP_ACTION_FOCUSReduce;
						break;
				case 6: controlRequest.cmdCode = actionCode.OWSP_ACTION_Circle_Add;
						break;
				case 7: controlRequest.cmdCode = actionCode.OWSP_ACTION_Circle_Reduce;
						break;
				case 8: controlRequest.cmdCode = actionCode.OWSP_ACTION_ZOOMADD;
						break;
				case 9: controlRequest.cmdCode = actionCode.OWSP_ACTION_ZOOMReduce;
						break;
				case 10: controlRequest.cmdCode = actionCode.OWSP_ACTION_MD_STOP;
						 break;
				default: break;
			}
			
			ControlArgData agrs = owspPackage.new ControlArgData();
			agrs.arg1 = 1;
			agrs.arg2 = 1;
			agrs.arg3 = 0;
			agrs.arg4 = 0;
			
			client.send(owspPackage.ptzContrl(controlRequest, agrs));
		} catch (SocketException e) {
			e.printStackTrace();
			throw new SocketException("Ptz control exception");
		}
		
	}
	
}
