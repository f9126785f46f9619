package dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in for the DVR, the device the app connects to: not the device itself, only enough of
 * it for the app to run against. It listens on loopback, speaks the OWSP packets that
 * tcpclient/OwspPackage writes and parses (packet: 4-byte big-endian length that counts the
 * 4-byte little-endian sequence and the TLVs; TLV: little-endian type and length, then the
 * value), checks the login against the account it was started with, streams an H.264 clip as
 * video TLVs at the clip's rate, answers channel and PTZ requests, and prints every request.
 *
 * Usage: java dvr.DvrStandIn PORT USER PASSWORD CLIP.h264  (type "drop" to drop the connections)
 */
public class DvrStandIn {

	private static final int LOGIN_REQUEST = 0x29, LOGIN_ANSWER = 0x2A, CONTROL_REQUEST = 0x33,
			CONTROL_ANSWER = 0x34, CHANNEL_REQUEST = 0x40, CHANNEL_ANSWER = 0x41,
			VIDEO_IFRAME = 0x64, VIDEO_PFRAME = 0x66;
	private static final int FRAME_MILLIS = 200; // the clip is made at 5 frames a second

	private final ServerSocket server;
	private final String user, password;
	private final List<byte[]> frames;
	private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
	/** Every request received, as printed. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public DvrStandIn(int port, String user, String password, byte[] clip) throws IOException {
		this.server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
		this.frames = splitAccessUnits(clip);
		Thread accept = new Thread(this::acceptLoop, "dvr-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The clip's access units, each from its first start code (an IDR unit carries SPS and PPS). */
	public static List<byte[]> splitAccessUnits(byte[] clip) {
		List<byte[]> units = new ArrayList<byte[]>();
		int start = 0;
		boolean hasSlice = false;
		for (int i = 0; i + 3 < clip.length; i++) {
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
				int nalStart = i > 0 && clip[i - 1] == 0 ? i - 1 : i;
				int type = clip[i + 3] & 0x1f;
				boolean slice = type == 1 || type == 5;
				if (hasSlice && (slice || type == 7 || type == 9)) {
					units.add(java.util.Arrays.copyOfRange(clip, start, nalStart));
					start = nalStart;
					hasSlice = false;
				}
				hasSlice |= slice;
				i += 2;
			}
		}
		units.add(java.util.Arrays.copyOfRange(clip, start, clip.length));
		return units;
	}

	public static boolean isKeyFrame(byte[] unit) {
		for (int i = 0; i + 3 < unit.length; i++) {
			if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1 && (unit[i + 3] & 0x1f) == 5) {
				return true;
			}
		}
		return false;
	}

	/** Closes every open connection, as a device does when it goes away for a moment. */
	public void dropConnections() {
		synchronized (connections) {
			for (Socket socket : connections) {
				closeQuietly(socket);
			}
			connections.clear();
		}
	}

	public void close() {
		closeQuietly(server);
		dropConnections();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				connections.add(socket);
				Thread session = new Thread(() -> serve(socket), "dvr-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int length = in.readInt();
				byte[] body = new byte[length];
				in.readFully(body);
				ByteBuffer packet = ByteBuffer.wrap(body, 4, length - 4).order(ByteOrder.LITTLE_ENDIAN);
				while (packet.remaining() >= 4) {
					int type = packet.getShort() & 0xffff;
					byte[] value = new byte[packet.getShort() & 0xffff];
					packet.get(value);
					if (!answer(socket, out, type, ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN))) {
						return;
					}
				}
			}
		} catch (IOException e) {
			// the app closed the connection, or it was dropped
		} finally {
			connections.remove(socket);
			closeQuietly(socket);
		}
	}

	/** Answers one request TLV; false when the connection is to be closed. */
	private boolean answer(Socket socket, OutputStream out, int type, ByteBuffer value) throws IOException {
		switch (type) {
		case LOGIN_REQUEST:
			String loginUser = text(value, 32);
			String loginPassword = text(value, 16);
			int deviceId = value.getInt();
			value.get();
			int channel = value.get();
			boolean ok = user.equals(loginUser) && password.equals(loginPassword);
			print("login user=" + loginUser + " device=" + deviceId + " channel=" + channel
					+ (ok ? " accepted" : " refused"));
			send(out, LOGIN_ANSWER, shorts(ok ? 1 : 2, 0));
			if (!ok) {
				return false;
			}
			Thread stream = new Thread(() -> stream(socket, out), "dvr-stream");
			stream.setDaemon(true);
			stream.start();
			return true;
		case CHANNEL_REQUEST:
			int channelDevice = value.getInt();
			int source = value.get(), dest = value.get();
			print("channel device=" + channelDevice + " from=" + source + " to=" + dest);
			send(out, CHANNEL_ANSWER, new byte[] { 1, 0, (byte) dest, 0 });
			return true;
		case CONTROL_REQUEST:
			int controlDevice = value.getInt();
			int controlChannel = value.get(), command = value.get();
			print("ptz device=" + controlDevice + " channel=" + controlChannel + " command=" + command);
			send(out, CONTROL_ANSWER, shorts(1, 0));
			return true;
		default:
			print("request type=0x" + Integer.toHexString(type) + " length=" + value.remaining());
			return true;
		}
	}

	private void stream(Socket socket, OutputStream out) {
		try {
			for (int i = 0; !socket.isClosed(); i = (i + 1) % frames.size()) {
				byte[] frame = frames.get(i);
				send(out, isKeyFrame(frame) ? VIDEO_IFRAME : VIDEO_PFRAME, frame);
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			closeQuietly(socket);
		}
	}

	private static void send(OutputStream out, int type, byte[] value) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		ByteBuffer head = ByteBuffer.allocate(12);
		head.putInt(4 + 4 + value.length);
		head.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putShort((short) type).putShort((short) value.length);
		packet.write(head.array());
		packet.write(value);
		synchronized (out) {
			out.write(packet.toByteArray());
			out.flush();
		}
	}

	private static byte[] shorts(int first, int second) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) first)
				.putShort((short) second).array();
	}

	private static String text(ByteBuffer value, int size) {
		byte[] field = new byte[size];
		value.get(field);
		int end = 0;
		while (end < size && field[end] != 0) {
			end++;
		}
		return new String(field, 0, end, StandardCharsets.UTF_8);
	}

	private void print(String request) {
		System.out.println("DVR: " + request);
		requests.add(request);
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws IOException {
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2],
				Files.readAllBytes(Paths.get(args[3])));
		System.out.println("DVR stand-in on 127.0.0.1:" + dvr.getPort() + " (type drop to drop connections)");
		java.util.Scanner lines = new java.util.Scanner(System.in);
		while (lines.hasNextLine()) {
			if ("drop".equals(lines.nextLine().trim())) {
				dvr.dropConnections();
			}
		}
		// with no console left, it serves until it is stopped
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
