/*
 * Builds and parses OWSP frames. Each frame is a 4-byte length, a 4-byte sequence number and a run
 * of TLV elements, each with a 2-byte type, a 2-byte length and a value. The compose methods write
 * a login frame (version, phone-info and login TLVs), a channel-switch frame and a PTZ control
 * frame into a ByteArrayOutputStream and return its bytes. parseOwspPackage reads one frame from a
 * stream and hands its body to parseseOwspTvls, which splits it into TLV objects. The nested
 * classes mirror wire structures and are inner (non-static) classes, so each instance needs an
 * enclosing OwspPackage; the methods keep no state between calls and read only the constants.
 */
package evdavel.camerastation.tcpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import evdavel.camerastation.exception.SocketException;
import evdavel.camerastation.utils.Utils;

/*************** 此类为OWSP协议组包解包类 *******************************/
public class OwspPackage {
	/**
	 * Result codes carried in the result field of answer bodies. They are static, unlike the TLV
	 * type codes below, which are per-instance finals and so need an OwspPackage to reach.
	 */
	public static final short _RESPONSECODE_SUCC = 1;
	public static final short _RESPONSECODE_USER_PWD_ERROR = 2;
	public static final short _RESPONSECODE_PDA_VERSION_ERROR = 4;
	public static final short _RESPONSECODE_MAX_USER_ERROR = 5;
	public static final short _RESPONSECODE_DEVICE_OFFLINE = 6;
	public static final short _RESPONSECODE_DEVICE_HAS_EXIST = 7;
	public static final short _RESPONSECODE_DEVICE_OVERLOAD = 8;
	public static final short _RESPONSECODE_INVALID_CHANNLE = 9;
	public static final short _RESPONSECODE_PROTOCOL_ERROR = 10;
	public static final short _RESPONSECODE_NOT_START_ENCODE = 11;
	public static final short _RESPONSECODE_TASK_DISPOSE_ERROR = 12;
	
	/**
	 * Type codes go into the 2-byte type field of each TLV header. Parsed elements expose the raw
	 * type in header.tlv_type for comparison with these constants.
	 */
	public final short TLV_T_VERSION_INFO_ANSWER 					= 0x27;	// 服务器回复登录的类型值为0x27
	
	public final short TLV_T_VERSION_INFO_REQUEST 					= 0x28;
	public final short TLV_T_LOGIN_REQUEST 							= 0x29;
	public final short TLV_T_LOGIN_ANSWER 							= 0x2A;
	public final short TLV_T_TOTAL_CHANNEL 							= 0x2B;		//apk向客户端发起的TCP的类型值
	public final short TLV_T_SENDDATA_REQUEST 						= 0x2C;
	public final short TLV_T_SENDDATA_ANSWER 						= 0x2D;
	public final short TLV_T_TOTAL_CHANEL_ANSWER 					= 0x2E;
	public final short TLV_T_SUSPENDSENDDATA_REQUEST 				= 0x2F;
	public final short TLV_T_SUSPENDSENDDATA_ANSWER 				= 0x30;
	public final short TLV_T_DEVICE_KEEP_ALIVE 						= 0x31;		//APK用此作为心跳包
	public final short TLV_T_DEVICE_FORCE_EXIT 						= 0x32;
	public final short TLV_T_CONTROL_REQUEST 						= 0x33;
	public final short TLV_T_CONTROL_ANSWER 						= 0x34;
	public final short TLV_T_RECORD_REQUEST 						= 0x35;
	public final short TLV_T_RECORD_ANSWER 							= 0x36;
	public final short TLV_T_DEVICE_SETTING_REQUEST 				= 0x37;
	public final short TLV_T_DEVICE_SETTING_ANSWER 					= 0x38;
	public final short TLV_T_KEEP_ALIVE_ANSWER 						= 0x39;		//此为心跳包的答复
	public final short TLV_T_DEVICE_RESET 							= 0x3A;
	public final short TLV_T_DEVICE_RESET_ANSWER 					= 0x3B;
	public final short TLV_T_ALERT_REQUEST 							= 0x3C;
	public final short TLV_T_ALERT_ANSWER 							= 0x3D;
	public final short TLV_T_ALERT_SEND_PHOTO 						= 0x3E;
	public final short TLV_T_ALERT_SEND_PHOTO_ANSWER 				= 0x3F;
	public final short TLV_T_CHANNLE_REQUEST 						= 0x40;
	public final short TLV_T_CHANNLE_ANSWER 						= 0x41;
	public final short TLV_T_SUSPEND_CHANNLE_REQUEST 				= 0x42;
	public final short TLV_T_SUSPEND_CHANNLE_ANSWER 				= 0x43;
	public final short TLV_T_VALIDATE_REQUEST 						= 0x44;
	public final short TLV_T_VALIDATE_ANSWER 						= 0x45;
	public final short TLV_T_DVS_INFO_REQUEST 						= 0x46;
	public final short TLV_T_DVS_INFO_ANSWER 						= 0x47;
	public final short TLV_T_PHONE_INFO_REQUEST 					= 0x48;
	public final short TLV_T_PHONE_INFO_ANSWER 						= 0x49;
	public final short TLV_T_AUDIO_INFO 							= 0x61;
	public final short TLV_T_AUDIO_DATA 							= 0x62;
	public final short TLV_T_VIDEO_FRAME_INFO 						= 0x63;
	public final short TLV_T_VIDEO_IFRAME_DATA 						= 0x64;
	public final short TLV_T_VIDEO_PFRAME_DATA 						= 0x66;
	/**
	 * Codes are not listed in numeric order: this 0x65 code belongs between the I-frame (0x64) and
	 * P-frame (0x66) data codes.
	 */
	public final short TLV_T_VIDEO_FRAME_INFO_EX 					= 0x65;
	public final short TLV_T_STREAM_FORMAT_INFO 					= 0xC8;
	public final short TLV_T_STREAM_FILE_INDEX 						= 0xD5;
	public final short TLV_T_STREAM_FILE_ATTRIBUTE 					= 0xD6;

	/**
	 * Direction bytes with the same values as the matching OWSP_ACTION_* codes in ACTIONCode (stop
	 * 0, up 9, down 10, left 11, right 12, circle add 13). They are plain public fields, so they
	 * can be reassigned on an instance.
	 */
	public byte control_stop = 0;
	public byte control_up = 9;
	public byte control_down = 10;
	public byte control_left = 11;
	public byte control_right = 12;
	public byte control_circle_add = 13;
	
	/**
	 * One parsed element. header holds the type and the declared length; value holds exactly
	 * tlv_len bytes copied out of the frame body, or stays null when tlv_len is 0.
	 */
	public class TLV {
		public TLV_Header header;
		public byte[] value;
	}

	public class TLV_Header {
		/**
		 * Read from the element's first two bytes by Utils.byteArrayToShort. Since the field is a
		 * Java short, any value with the top bit set comes out negative, and parseseOwspTvls
		 * treats that as the end of the usable data.
		 */
		public short tlv_type; // Type (typeValue) of the TLV element which
								// identifies the function of the message
		public short tlv_len; // A sequence of bytes (ValueLength defined below)
							// used along with the Type field to define the
							// content of the message
	}

	public class OWSP_TIME {
		public short m_microsecond;
		public byte m_second;
		public byte m_minute;
		public byte m_hour;
	}

	public class OWSP_DATE {
		public byte m_day;
		public byte m_month;
		public short m_year;
	}

	public class OWSP_VideoDataFormat {
		// int(数据大小，压缩方式：帧类型|编码ID|颜色深度|V反转|H反转| 位置)
		// 视频压缩ID定义：如下
		/*
		 * t_codecid 视频压缩ID定义 static const unsigned char IDR_FRAME = 1;
		 * static const unsigned char I_FRAME = 2; static const unsigned char
		 * P_FRAME = 3; static const unsigned char B_FRAME = 4;
		 */
		public int codecId;
		public short width;
		public short height;
		public byte colorDepth;
		public byte framerate;
		public short reserve;
		public int bitrate;
	}

	public class OWSP_AudioDataFormat {
		short waveFormat;
		short channelNumber;
		int samplesPerSecond;
		short bitsPerSample;
		int bitrate;
		short frameInterval;
		short blockAlign;
		short reserve;
	}

	public class _OWSP_AudioDataFormat {
		public short waveFormat;
		public short channelNumber;
		public int samplesPerSecond;
		public short bitsPerSample;
		public int bitrate;
		public short frameInterval;
		public short blockAlign;
		public short reserve;
	}

	/**
	 * Four ints that ptzContrl appends after a control body, each through intToByteArrayLittle.
	 * They add 16 bytes and raise the TLV length from 8 to 24.
	 */
	public class ControlArgData {
		public int arg1;
		public int arg2;
		public int arg3;
		public int arg4;
	}

	/**
	 * These are instance fields, not constants, so they exist only on an object created through an
	 * OwspPackage instance.
	 */
	public class ACTIONCode {
		public byte OWSP_ACTION_MD_STOP = 0x00;
		public byte OWSP_ACTION_ZOOMReduce = 0x05;
		public byte OWSP_ACTION_ZOOMADD = 0x06;
		public byte OWSP_ACTION_FOCUSADD = 0x07;
		public byte OWSP_ACTION_FOCUSReduce = 0x08;
		public byte OWSP_ACTION_MD_UP = 0x09;
		public byte OWSP_ACTION_MD_DOWN = 0x0A;
		public byte OWSP_ACTION_MD_LEFT = 0x0B;
		public byte OWSP_ACTION_MD_RIGHT = 0x0C;
		public byte OWSP_ACTION_Circle_Add = 0x0D;
		public byte OWSP_ACTION_Circle_Reduce = 0x0E;
	}

	// TLV内容结构体定义

	public class TLV_V_VersionInfoRequest {
		public short versionMajor;
		public short versionMinor;
	}

	/**
	 * Answer bodies like this one are two shorts on the wire. parseseOwspTvls does not fill these
	 * classes; it returns only the raw value bytes.
	 */
	public class TLV_V_VersionInfoResponse {
		public short result; // 服务器端回复数据 result
		public short reserve;// 预留字节
	}

	public class TLV_V_LoginRequest {
		public int deviceId;
		char[] userName[];// 客户端用的用户名暂时定为char[][]类型，对应多字节处理，长度为MAX_USERNAME_LENGTH
							// 定制端定为 32
		char[] password;// 客户端支持对应的密码，长度为 MAX_PASSWORD_LENGTH=16
		public byte flag;
		public byte channel;// 登录通道（用于D3，D1 APK订制需求,默认值从客户端从SETTING中取值）
		public byte[] reserve;// 预留字节

	}

	public class TLV_V_LoginResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_SendDataRequest {
		public int deviceId;
		public byte videoChannel;
		public byte audioChannel;
		public short reserve;
	}

	public class TLV_V_SendDataResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_SuspendSendDataRequest {
		public int deviceId;
		public byte videoChannel;
		public byte audioChannel;
		public short reserve;
	}

	public class TLV_V_SuspendSendDataResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_KeepAliveRequest {
		public byte channelID;
		public byte[] reserve;// 预留字节

	}

	public class TLV_V_KeepAliveResponse {
		public short result;
		public short reserve;
	}

	/**
	 * ptzContrl writes this as an 8-byte body: deviceId (4 bytes), channel, cmdCode, then size (2
	 * bytes), so channel precedes cmdCode on the wire. The size field here is not read; ptzContrl
	 * derives size from whether args is null.
	 */
	public class TLV_V_ControlRequest {
		public int deviceId;
		public byte cmdCode;
		public byte channel;
		public short size;
	}

	public class TLV_V_ControlResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_PhoneInfoRequest {
		public byte[][] equipmentIdentity;
		public byte[] equipmentOS;
		public byte reserve1;// 预留字节
		public byte reserve2;// 预留字节
		public byte reserve3;// 预留字节
		public byte reserve4;// 预留字节
	}

	public class TLV_V_PhoneInfoResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_DVSInfoRequest {
		char[] equipmentIdentity;
		char[] companyIdentity;
		char[] equipmentVersion;
		OWSP_DATE equipmentDate;
		char[] equipmentName;
		public byte channleNumber;// 通道数量_平台可以使用 判断，后续功能会用到
		public byte reserve1;// 预留字节
		public byte reserve2;// 预留字节
		public byte reserve3;// 预留字节
	}

	public class TLV_V_DVSInfoResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_StreamDataFormat {
		public byte videoChannel;
		public byte audioChannel;
		public byte dataType;
		public byte reserve;// 预留字节
		OWSP_VideoDataFormat videoFormat;// 视频码流
		OWSP_AudioDataFormat audioFormat;// 音频码流
	}

	public class TLV_V_VideoFrameInfo {
		public byte channelId;
		public short checksum;
		public int frameIndex;
		public int time;
		public byte reserve;// 预留字节
	}

	public class TLV_V_VideoFrameInfoEx {
		public byte channelId;
		public short checksum;
		public int dataSize;
		public int frameIndex;
		public int time;
		public byte reserve;// 预留字节
	}

	public class TLV_V_AudioInfo {
		public byte channelId;
		public short checksum;
		public int time;
		public byte reserve;// 预留字节
	}

	public class TLV_V_AlertRequest {
		public int deviceId;
		public byte channelId;
		public byte alertType;
		public byte[] localTime;
		public byte alertLevel;
		public byte reserve;// 预留字节
		public short size;
	}

	public class TLV_V_AlertResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_ChannelRequest {
		public int deviceId;
		public byte sourceChannel;
		public byte destChannel;
		public byte[] reserve;// 预留字节
	}

	public class TLV_V_StreamIndexDataHeader {
		public int count;
		public int reserve;
		public int datasize;
	}

	public class TLV_V_StreamIndexData {
		public int timestamp;
		public int pos;
	}

	public class TLV_V_StreamFileDataHeader {
		public int timestamp;

	}

	public class TLV_V_StreamEndData {
		public int timestamp;
		public short result;
		public short reserve;
	}

	/**
	 * In the shown code packet_length counts the sequence field and every TLV byte, but not the
	 * length field's own 4 bytes. For example, a 116-byte login frame carries 112.
	 */
	public class OwspPacketHeader {
		public int packet_length; // 包长度，包括自身所占的4个字节
		public int packet_seq; // 包序号，作为与client_id的组合，区分不同的数据包
	}

	public class TLV_V_ChannelResponse {
		public short result;// 服务器返回参数错误类型有：8 OWSP_MAX_DEVICE_ERROR //
							// 设备已达到最大在线数 9 OWSP_CHANNEL_ERROR//通道错误
		public byte currentChannel;// 当前可用通道
		public byte reserve;// 预留字节
	}

	public class TLV_V_ChannelSuspendRequest {
		public byte channelId;
		public byte[] reserve;// 预留字节
	}

	public class TLV_V_ChannelSuspendResponse {
		public short result;
		public short reserve;
	}

	public class TLV_V_FileAttributeData {
		public int totalframes;
		public int totaltimes;
	}

	public OwspPackage() {

	}

	// 发送登录请求包
	/*
	 * 传入了过多参数，代码可读性差 参数需要使用对象封装后在传
	 * 避免混遍，写成一个方法，如， new void packageSendData(PackageObj obj, int cmd){}
	 * 等，是用一个method实现不同包的在，这种用不同的method实现不同包的创建也可以，但是至少要封装好，需要用的时候就就调用一个method
	 * “数据通信的第一步就是要组包，包需要的一些参数最好封装成一个”对象“后在调用”库函数“组包,需要的时候,直接传值即可，注意区分“内部数据”和”需要封装的数据“
	 */
	public byte[] composeLoginPackage(String userName, String passWord, byte channel,
			String macAddress, String os)  throws SocketException{
		// The length constants below must match the bytes actually written, because packageLen is
		// computed from those constants and never from the stream.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// TLV_V_VersionInfoRequest
		short tVersion = TLV_T_VERSION_INFO_REQUEST;
		// The version body is two shorts, major then minor (3 and 6 here), hence length 4.
		short lVersion = 4;
		short major = 3;
		short minor = 6;
		byte[] tVersionByteArray = Utils.shortToByteArray(tVersion);
		byte[] lVersionByteArray = Utils.shortToByteArray(lVersion);
		byte[] majorByteArray = Utils.shortToByteArray(major);
		byte[] minorByteArray = Utils.shortToByteArray(minor);

		// TLV_V_PhoneInfoRequest
		short tPhoneInfo = TLV_T_PHONE_INFO_REQUEST;
		// 36 is the 16-byte MAC field plus the 16-byte OS field plus four 1-byte reserves.
		short lPhoneInfo = 36;

		byte[] tPhoneInfoByteArray = Utils.shortToByteArray(tPhoneInfo);
		byte[] lPhoneInfoByteArray = Utils.shortToByteArray(lPhoneInfo);
		byte[] macAddressByteArray = new byte[16];
		// The string's default-charset bytes are left-aligned and zero-padded to 16. A string that
		// encodes to more than 16 bytes makes arraycopy throw IndexOutOfBoundsException, which is
		// not caught here.
		System.arraycopy(macAddress.getBytes(), 0, macAddressByteArray, 0, macAddress.getBytes().length);
		byte[] osByteArray = new byte[16];
		System.arraycopy(os.getBytes(), 0, osByteArray, 0, os.getBytes().length);
		byte[] reserve1ByteArray = new byte[1];
		byte[] reserve2ByteArray = new byte[1];
		byte[] reserve3ByteArray = new byte[1];
		byte[] reserve4ByteArray = new byte[1];

		// TLV_V_LoginRequest
		short tLogin = TLV_T_LOGIN_REQUEST;
		// 56 is the 32-byte user name, 16-byte password, 4-byte deviceId, flag, channel and 2
		// reserved bytes, in the same order the try block writes them.
		short lLogin = 56;
		// Device id and flag are fixed at 1 for every login; only channel comes from the caller.
		int deviceId = 1;
		byte flag = 1;
		byte[] reservedLogin = new byte[2];
		byte[] tLoginByteArray = Utils.shortToByteArray(tLogin);
		byte[] lLoginByteArray = Utils.shortToByteArray(lLogin);
		byte[] userNameByteArray = new byte[32];
		// The same padding rule as the MAC field applies: the user name must encode to at most 32
		// bytes and the password to at most 16, or arraycopy throws.
		System.arraycopy(userName.getBytes(), 0, userNameByteArray, 0, userName.getBytes().length);
		byte[] passwordByteArray = new byte[16];
		System.arraycopy(passWord.getBytes(), 0, passwordByteArray, 0, passWord.getBytes().length);
		byte[] deviceIdByteArray = Utils.intToByteArrayLittle(deviceId);
		byte[] flagByteArray = new byte[] { flag };
		byte[] chanelByteArray = new byte[] { channel };

		// packet_header
		int packageLen = lVersion + 4 + lPhoneInfo + 4 + lLogin + 4 + 4;
		// Each frame kind carries a fixed sequence number: 1 for login, 2 for channel switch, 3
		// for control.
		int packageSeq = 1;
		// packageLen = (4+4) + (36+4) + (56+4) + 4 = 112, that is each TLV body plus its 4-byte
		// header, plus 4 for the sequence field. The frame written is 116 bytes; parseOwspPackage
		// would read 112, subtract 4 and expect 108 body bytes.
		byte[] packageLenByteArray = Utils.intToByteArrayBig(packageLen);
		byte[] packageSeqByteArray = Utils.intToByteArrayLittle(packageSeq);

		// 组开始
		try {
			// Write order is the wire order: length, sequence, then the version, phone-info and
			// login TLVs. Reordering any write shifts the fixed offsets the receiver reads.
			bos.write(packageLenByteArray);
			bos.write(packageSeqByteArray);

			bos.write(tVersionByteArray);
			bos.write(lVersionByteArray);
			bos.write(majorByteArray);
			bos.write(minorByteArray);

			// TLV_V_PhoneInfoRequest
			bos.write(tPhoneInfoByteArray);
			bos.write(lPhoneInfoByteArray);
			bos.write(macAddressByteArray);
			bos.write(osByteArray);
			bos.write(reserve1ByteArray);
			bos.write(reserve2ByteArray);
			bos.write(reserve3ByteArray);
			bos.write(reserve4ByteArray);
			// TLV_V_LoginRequest
			bos.write(tLoginByteArray);
			bos.write(lLoginByteArray);
			bos.write(userNameByteArray);
			bos.write(passwordByteArray);
			bos.write(deviceIdByteArray);
			bos.write(flagByteArray);
			bos.write(chanelByteArray);
			bos.write(reservedLogin);

			// 组包结束
			bos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException is rethrown as SocketException, so the caller gets either a full
			// frame or an exception, never null.
			throw new SocketException("Combination string exceptions");//组合字符串异常
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so this runs after toByteArray
			// without touching the returned array.
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new SocketException("colse stream exception");//字符流关闭异常异常
			}
		}
	}

	// 切换通道
	public byte[] switchChannel(final int deviceId, final byte sourceChannel,
			final byte destChannel) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// TLV_V_ChannleRequest
		short tChanel = TLV_T_CHANNLE_REQUEST;
		// 8 is the 4-byte deviceId, source channel, destination channel and 2 reserved bytes.
		short lChanel = 8;
		byte[] reserve = new byte[2];
		byte[] deviceIdByteArray = Utils.intToByteArrayLittle(deviceId);
		byte[] sourceChannelByeArray = new byte[] { sourceChannel };
		byte[] destChanelByteArray = new byte[] { destChannel };

		// packet_header
		int packageLen = lChanel + 4 + 4;
		int packageSeq = 2;
		// packageLen is 8 + 4 + 4 = 16, for a 20-byte frame.
		byte[] packageLenByteArray = Utils.intToByteArrayBig(packageLen);
		byte[] packageSeqByteArray = Utils.intToByteArrayLittle(packageSeq);

		// 组开始
		try {
			bos.write(packageLenByteArray);
			bos.write(packageSeqByteArray);

			bos.write(Utils.shortToByteArray(tChanel));
			bos.write(Utils.shortToByteArray(lChanel));

			bos.write(deviceIdByteArray);
			bos.write(sourceChannelByeArray);
			bos.write(destChanelByteArray);
			bos.write(reserve);
			// 组包结束
			bos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when a write throws. Unlike composeLoginPackage, failure here yields null
		// rather than an exception, so callers must check for null.
		return null;
	}

	// 云台控制请求指令
	public byte[] ptzContrl(TLV_V_ControlRequest control, ControlArgData args) {
		ByteArrayOutputStream outPutStream = null;
		byte[] byteall = null;

		// 申请控制请求参数
		try {
			outPutStream = new ByteArrayOutputStream();
			// mpacketheader
			short tContrl = TLV_T_CONTROL_REQUEST;
			short lContrl = 8;
			// The argument block is all or nothing. A null args sends size 0 and no trailing ints;
			// otherwise size is 16 and four ints follow.
			final short size = (short) (args == null ? 0 : 16);
			// control must be non-null, since its fields are read before anything is written.
			byte[] deviceIdByteArray = Utils.intToByteArrayLittle(control.deviceId);
			byte[] chanelByteArray = new byte[] { control.channel };
			byte[] commandByteArray = new byte[] { control.cmdCode };
			byte[] sizeByteArray = Utils.shortToByteArray(size);
			// The TLV length follows size: 8 without args and 24 (8 + 16) with them. packageLen is
			// therefore 16 or 32, and the frame 20 or 36 bytes.
			lContrl = (short) (size == 0 ? lContrl : 24);
			// packet_header
			int packageLen = lContrl + 4 + 4;
			int packageSeq = 3;
			byte[] packageLenByteArray = Utils
					.intToByteArrayBig(packageLen);
			byte[] packageSeqByteArray = Utils.intToByteArrayLittle(packageSeq);
			// mpacketheader
			outPutStream.write(packageLenByteArray);
			outPutStream.write(packageSeqByteArray);
			// tlv
			outPutStream.write(Utils.shortToByteArray(tContrl));
			outPutStream.write(Utils.shortToByteArray(lContrl));
			outPutStream.write(deviceIdByteArray);
			outPutStream.write(chanelByteArray);
			outPutStream.write(commandByteArray);
			outPutStream.write(sizeByteArray);
			// data
			if (size != 0) {
				outPutStream.write(Utils.intToByteArrayLittle(args.arg1));
				outPutStream.write(Utils.intToByteArrayLittle(args.arg2));
				outPutStream.write(Utils.intToByteArrayLittle(args.arg3));
				outPutStream.write(Utils.intToByteArrayLittle(args.arg4));
			}
			// 组包结束
			outPutStream.flush();
			byteall = outPutStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				outPutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// null only if a write threw; otherwise the complete frame.
		return byteall;
	}

	// 开始解析返回的TLV包数组
	public List<TLV> parseOwspPackage(InputStream inputStream)
			throws IOException, OutOfMemoryError, SocketException {
		// 包长度
		byte mpackageLengLen[] = new byte[4];
		// Reading uses three blocking fill loops: the 4-byte length, the 4-byte sequence, then the
		// body. Any read returning 0 or -1 yields null instead of a partial result, so null means
		// no complete frame arrived.
		int recv1 = 0, len = 0, recvLen = 0;
		while (recv1 < mpackageLengLen.length) {
			len = inputStream.read(mpackageLengLen, recv1,
					mpackageLengLen.length - recv1);
			if (len <= 0) {
				return null;
			} else {
				recv1 += len;
			}
		}
		// 验证包头总长度
		int packageLength = Utils.byteArrayToBigEndianInt(mpackageLengLen);
		// 包序号
		byte bytetemp[] = new byte[4];
		// The sequence bytes are read only to advance the stream; their value is discarded.
		int recv2 = 0, len1 = 0;
		while (recv2 < bytetemp.length) {
			len1 = inputStream.read(bytetemp, recv2, bytetemp.length - recv2);
			if (len1 <= 0) {
				return null;
			} else {
				recv2 += len1;
			}
		}
		// 处理数据
		int dataLength = packageLength - 4;

		// dataLength is packageLength minus the sequence field already consumed; a login frame's
		// 112 gives 108. Bodies above Short.MAX_VALUE (32767) are refused before allocation. A
		// packageLength below 4 gives a negative length, which is also refused with
		// SocketException.
		if (dataLength > Short.MAX_VALUE) {
			throw new SocketException("data length too large");//数据长度过大
		}
		if (dataLength < 0) {
			throw new SocketException("data length invalid");//数据长度无效
		}

		// A zero dataLength creates an empty array, skips the loop and leads to an empty list.
		byte byteData[] = new byte[dataLength];
		int len2 = 0;
		// Runs while fewer than dataLength bytes have arrived, and requests only the remaining
		// count, so no bytes of the next frame are consumed.
		while (recvLen <= dataLength - 1) {
			len2 = inputStream.read(byteData, recvLen, dataLength - recvLen);
			if (len2 <= 0) {
				return null;
			} else {
				recvLen += len2;
			}
		}
		// **********返回解析完tlv包数组********
		return parseseOwspTvls(byteData);
	}

	// 解析OwspTlv数组
	private List<TLV> parseseOwspTvls(byte[] tlvData) {
		// Walks the body as back-to-back type/length/value elements with 4-byte headers. A null
		// input gives null rather than an empty list.
		if (tlvData == null) {
			return null;
		}
		List<TLV> list = new ArrayList<TLV>();
		int index = 0;
		for (index = 0; index < tlvData.length;) {
			// A tail shorter than one header is ignored, and the elements parsed so far are
			// returned.
			if (tlvData.length - index < 4) {
				break;
			}
			TLV tlv = new TLV();
			tlv.header = new TLV_Header();
			tlv.header.tlv_type = Utils.byteArrayToShort(tlvData, index);
			index += 2;

			tlv.header.tlv_len = Utils.byteArrayToShort(tlvData, index);
			index += 2;

			// A negative length, or one that runs past the buffer, stops parsing; this element is
			// dropped and the earlier ones are kept. For example, with 6 bytes left after a header
			// and tlv_len 10, the loop breaks.
			if (tlv.header.tlv_len < 0 || tlv.header.tlv_len > tlvData.length - index) {
				break;
			}

			if (tlv.header.tlv_len > 0) {
				tlv.value = new byte[tlv.header.tlv_len];
				System.arraycopy(tlvData, index, tlv.value, 0, tlv.header.tlv_len);
			}
		
			// index moves past the value even when tlv_len is 0, so zero-length elements are still
			// listed, with value null.
			index += tlv.header.tlv_len;
			
			list.add(tlv);

		}
		return list;
	}
	
	private int i = 0;

}
