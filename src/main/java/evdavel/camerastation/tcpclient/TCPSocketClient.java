/*
 * Wraps one blocking TCP socket to a server: connect opens it with a 10-second connect timeout,
 * send writes and flushes whole byte arrays, receive returns the socket's input stream with a
 * 20-second read timeout, and close shuts it. The socket field is shared by all four methods, so
 * connect must run before send or receive. I/O failures are printed and rethrown as the project's
 * SocketException, with "100" for connection problems.
 */
package evdavel.camerastation.tcpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import evdavel.camerastation.beans.Server;
import evdavel.camerastation.exception.SocketException;

public class TCPSocketClient {
	private Socket socket;
	private SocketAddress socketAddress;
	/**
	 * Milliseconds allowed for connect; if it runs out, the IOException is rethrown as
	 * SocketException "100".
	 */
	private int timeout = 10000;
	private int getInputStremTimeout = 20000;
	
	/**
	 * 连接服务器
	 * @param info
	 * @throws SocketException 
	 */
	public void connect(Server info) throws SocketException{
		try {
			// A null ip or a port of 0 is rejected before any socket is built, so the socket field
			// keeps whatever it held before.
			if(info.ip == null || info.port == 0){
				throw new SocketException("100");
			}
			socketAddress = new InetSocketAddress(info.ip, info.port);
			socket = new Socket();
			socket.connect(socketAddress, timeout);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SocketException("100");//表示连接出现错误.
		}
	}
	
	/**
	 * 切断Socket连接
	 * @return void
	 * @throws SocketException 
	 */
	public void close() throws SocketException {
		try {
			if(socket != null){
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new SocketException("Video stop failure");//表示视频停止失败
		}
	}
	
	/**
	 * Socket是否连接
	 * @return ture 已连接
	 * 		   false 未连接
	 */
	public boolean isConnected(){
		if(socket != null){
			return socket.isConnected();
		}
		return false;
	}
	
	/**
	 * 发送数据（byte）
	 * @param data
	 * @throws SocketException 
	 */
	public void send(byte[] data) throws SocketException{
		try {
			if(data == null || socket == null){
				throw new SocketException("100");
			}
			OutputStream outStream = socket.getOutputStream();
			outStream.write(data);
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new SocketException("Program exception");//表示程序异常
		}
	}
	
	/**
	 * 接受数据
	 * @throws SocketException 
	 */
	public InputStream receive() throws SocketException{
		try {
			InputStream inputStream = socket.getInputStream();
			// The timeout belongs to the socket, so it also covers reads on the stream returned
			// here: a read that blocks longer than 20 seconds throws SocketTimeoutException to the
			// caller.
			socket.setSoTimeout(getInputStremTimeout);
			return inputStream;
		} catch (java.net.SocketException e) {
			e.printStackTrace();
			throw new SocketException(e.getMessage());//表示接受数据出错.
		} catch (IOException e) {
			e.printStackTrace();
			throw new SocketException(e.getMessage());//表示接受数据出错.
		}
		
	}
	
}
