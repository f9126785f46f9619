/*
 * Shows one camera stream as a bitmap stretched over the view and runs the threads that feed it.
 * startVideo starts a receive thread and a decode thread, both working through a
 * VideoChannelManagement that shares a SynchronousQueue of TLV lists with this view. Channel
 * switches and PTZ commands each run on a short-lived thread of their own. Stopping closes the
 * manager's client socket. callBackDecodeStop, the callback this view hands to the manager, then
 * frees the bitmap and restarts, reports a user stop as message 3 or reports an error as message 2
 * to the caller's Handler.
 */
package evdavel.camerastation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.SynchronousQueue;

import evdavel.camerastation.beans.CallBackObject;
import evdavel.camerastation.beans.Device;
import evdavel.camerastation.callbackinterface.CallBackDecodeStop;
import evdavel.camerastation.exception.SocketException;
import evdavel.camerastation.logic.VideoChannelManagement;
import evdavel.camerastation.tcpclient.OwspPackage;
import evdavel.camerastation.utils.LogUtils;
import evdavel.camerastation.utils.Utils;

public class VideoView extends View implements CallBackDecodeStop{
	public Bitmap bitmap;
	private Handler handler;
	/**
	 * 判断是否是由用户停止视频还是其他原因的停止.
	 */
	public boolean isUserStop = false;
	/**
	 * isRunning is true from startVideo until callBackDecodeStop; isStopping marks a stop that has
	 * been asked for but not yet called back.
	 */
	public boolean isRunning = false;
	public boolean isStopping = false;
	public Device device = null;
	public byte destChannel = -1;
	public byte sourceChannel = -1;
	public VideoChannelManagement videoChannelManager = null;
	public int which = -1;
	public String tag;
	/**
	 * A SynchronousQueue holds no elements, so each put waits for a matching take.
	 */
	public SynchronousQueue<List<OwspPackage.TLV>> owspPackageQueue;

	public VideoView(Context context) {
		super(context);
		this.initParam();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initParam();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context);
		this.initParam();
	}

	public void initParam() {
		owspPackageQueue = new SynchronousQueue<List<OwspPackage.TLV>>();
		videoChannelManager = new VideoChannelManagement(owspPackageQueue, this);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.getWidth() == 0 || this.getHeight() == 0) {
			return;
		}
		if (bitmap != null  && !bitmap.isRecycled()) {
			RectF dst = new RectF();
			// The canvas is the view's own, so the picture fills it from its corner.
			dst.left = 0;
			dst.top = 0;
			dst.right = this.getWidth();
			dst.bottom = this.getHeight();
			canvas.drawBitmap(bitmap, null,
					dst, null);
			// Schedules another draw after each painted frame, so the view keeps repainting
			// whatever the bitmap currently holds; nothing is drawn while the bitmap is null or
			// recycled.
			this.postInvalidate();
		}
		super.onDraw(canvas);
	}
	
	/**
	 * 处理TLV线程，用来从队列中读取信息，进行解码
	 */
	class TlvsHandlerThread implements Runnable{
		@Override
		public void run() {
			try {
				videoChannelManager.tlvsHandlerLoop(handler,bitmap, which);
			} catch (SocketException e) {
				sendExceptionMessage(which,e.getMessage());
			}
		}
	}
	
	public void stopVideoReceive(){
		try {
			videoChannelManager.client.close();
		} catch (SocketException e) {
			e.printStackTrace();
			sendExceptionMessage(which,e.getMessage());
		}
	}
	/**
	 * 开始启动视频线程
	 * 
	 * @param handler
	 * @param which
	 */
	public void startVideo(Handler handler,int which) {
		this.handler = handler;
		this.which = which;
		isRunning = true;
		isUserStop = false;
		// A new 320x240 RGB_565 bitmap is made on each start because callBackDecodeStop recycles
		// the previous one.
		bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		Thread tlvsHandler = new Thread(new TlvsHandlerThread());
		// Set before either thread starts, which undoes the false that stopDecode leaves after a
		// device error.
		videoChannelManager.isDecoding = true;
		tlvsHandler.start();
		Thread reciver = new Thread(new ReceiveThread());
		reciver.start();
	}
	
	public void restartVideo(Handler handler,int which){
		this.handler = handler;
		this.which = which;
		// A running video is only closed here. The restart happens later in callBackDecodeStop
		// because isUserStop is false. isStopping keeps a second call from closing it twice, and
		// a stop that is still pending restarts the same way.
		if(isRunning && !isStopping){
			isStopping = true;
			isUserStop = false;
			stopVideoReceive();
		}else if(isStopping){
			isUserStop = false;
		}else{
			startVideo(handler,which);
		}
	}
	
	/**
	 * With nothing running and no stop pending, this does nothing and no message 3 is posted.
	 */
	public void stopVideo(){
		if(isRunning && !isStopping){
			isStopping = true;
			isUserStop = true;
			stopVideoReceive();
		}else if(isStopping){
			// A pending restart's stop becomes the user's.
			isUserStop = true;
		}
	}
	
	class ReceiveThread implements Runnable{
		@Override
		public void run() {
			try {
				videoChannelManager.startReceive(device, sourceChannel,"CameraStation" ,
						"Android2.3", which);
			} catch (SocketException e) {
				e.printStackTrace();
				sendExceptionMessage(which,e.getMessage());
			}
		}
	}
	
	/**
	 * 切换码流
	 */
	public void swtichChannel(byte sourceChannel,byte desChannel) {
		this.sourceChannel = sourceChannel;
		this.destChannel = desChannel;
		// A destChannel of -1 means there is no target, so no switch thread starts, although both
		// fields are still overwritten.
		if (destChannel != -1) {
			Thread switchChannel = new Thread(new SwitchChannel());
			switchChannel.start();
		}
	}
	
	class SwitchChannel implements Runnable{
		@Override
		public void run() {
			try {
				videoChannelManager.switchChannel(device.id, sourceChannel,destChannel);
				// Advanced only after a successful switch, so a failed switch leaves sourceChannel
				// on the old channel.
				sourceChannel = destChannel;
			} catch (SocketException e) {
				e.printStackTrace();
				sendExceptionMessage(which,e.getMessage());
			}
		}
	}
	
	/**
	 * 控制PTZ
	 */
	public void  controlPtz(String tag){
		this.tag = tag;
		if(tag != null){
			Thread ptzControl = new Thread(new PtzControl());
			ptzControl.start();
		}
	}
	
	class PtzControl implements Runnable{
		@Override
		public void run() {
			try {
				videoChannelManager.contrlPtz(tag ,sourceChannel, device);
				// Sends the requested command, then after 150 ms the fixed command "10" on the
				// same channel.
				Thread.sleep(150);
				videoChannelManager.contrlPtz("10" ,sourceChannel, device);
			} catch (SocketException e) {
				e.printStackTrace();
				sendExceptionMessage(which,e.getMessage());
			}catch (InterruptedException e) {
				e.printStackTrace();
				sendExceptionMessage(which,e.getMessage());
			}
		}
	}
	
	/**
	 * Needs handler, which is set only by startVideo or restartVideo; which and the text are sent
	 * in a CallBackObject under code 2.
	 */
	private void sendExceptionMessage(int which , String mesesage){
		Message message = handler.obtainMessage();
		message.what = 2;
		message.obj = new CallBackObject(which, mesesage);
		handler.sendMessage(message);
	}
	
	public void stopDecode(int which){
		owspPackageQueue.clear();
		if(videoChannelManager != null){
			videoChannelManager.isDecoding = false;
			LogUtils.d("set isDecoding false");
		}
	}
	
	@Override
	public void callBackDecodeStop(int which , String message) {
		LogUtils.d("call back release and restart");
		// Decoder state and the bitmap are freed before any restart, since startVideo allocates
		// new ones.
		videoChannelManager.decoder.releaseDecoderParam(which);
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
		isRunning = false;
		isStopping = false;
		// There are three outcomes. A non-device error with no user stop restarts on the stored
		// which. A user stop posts code 3 with empty text. A device error stops decoding and posts
		// code 2 instead of restarting.
		if(!Utils.isDeviceError(message)){
			if(!isUserStop){
				LogUtils.d("video restart!");
				startVideo(handler,this.which);
			}else{
				//停止按钮停止的视频线程
				Message msj = handler.obtainMessage();
				msj.what = 3;
				msj.obj = new CallBackObject(which, "");
				handler.sendMessage(msj);
			}
		}else{
			stopDecode(which);
			sendExceptionMessage(which,message);
		}
	}			
}
