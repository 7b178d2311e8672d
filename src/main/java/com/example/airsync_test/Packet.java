package com.example.airsync_test;

import android.util.Log;

import com.example.airsync_test.mmbp.protobuf.MmBp;
import com.google.protobuf.ByteString;

/**
 * Builds the whole packs that the app sends to a device: DecodeProtoPack's 8-byte header (magic
 * FE 01, total length, cmd id, seq, each big-endian) and the body, encrypted with AES128's session
 * key when AES mode is on. Pushes carry seq 0. A pack that cannot be built comes back empty.
 */
public class Packet {
	private static final String TAG = "Packet";

	public static final int CMD_AUTH_RESPONSE = 20001;
	public static final int CMD_SEND_DATA_RESPONSE = 20002;
	public static final int CMD_INIT_RESPONSE = 20003;
	public static final int CMD_RECV_DATA_PUSH = 30001;
	public static final int CMD_SWITCH_VIEW_PUSH = 30002;
	public static final int CMD_SWITCH_BACKGROUND_PUSH = 30003;

	private static final MmBp.BasePush BASE_PUSH = MmBp.BasePush.getDefaultInstance();

	/** The header and the body, which is encrypted first when AES mode is on. */
	public static byte[] pack(int cmdId, int seq, byte[] body) {
		AES128 aes = AES128.getInstance();
		if (aes.getAesMode()) {
			try {
				body = aes.encrypt(body, aes.getSessionKey());
			} catch (Exception e) {
				Log.e(TAG, "encrypt failed: " + e.getMessage());
				return new byte[0];
			}
		}
		return frame(cmdId, seq, body);
	}

	/** The header and the body as it is: auth packs are never encrypted. */
	private static byte[] frame(int cmdId, int seq, byte[] body) {
		int len = DecodeProtoPack.HEAD_LEN + body.length;
		byte[] pack = new byte[len];
		pack[0] = (byte) 0xFE;
		pack[1] = 0x01;
		pack[2] = (byte) (len >> 8);
		pack[3] = (byte) len;
		pack[4] = (byte) (cmdId >> 8);
		pack[5] = (byte) cmdId;
		pack[6] = (byte) (seq >> 8);
		pack[7] = (byte) seq;
		System.arraycopy(body, 0, pack, DecodeProtoPack.HEAD_LEN, body.length);
		return pack;
	}

	/**
	 * The AuthResponse to the AuthRequest of the given seq; in AES mode it carries the session key
	 * encrypted under the AES key.
	 */
	public static byte[] getAuthResponse(int seq) {
		AES128 aes = AES128.getInstance();
		MmBp.AuthResponse.Builder resp = MmBp.AuthResponse.newBuilder()
				.setBaseResponse(MmBp.BaseResponse.newBuilder().setErrCode(0));
		if (aes.getAesMode()) {
			byte[] key = aes.encryptSessionKey();
			if (key == null) {
				return new byte[0];
			}
			resp.setAesSessionKey(ByteString.copyFrom(key));
		}
		return frame(CMD_AUTH_RESPONSE, seq, resp.build().toByteArray());
	}

	/** The InitResponse to the InitRequest of the given seq, with the phone's user id and time. */
	public static byte[] getInitResponse(int seq) {
		MmBp.InitResponse resp = MmBp.InitResponse.newBuilder()
				.setBaseResponse(MmBp.BaseResponse.newBuilder().setErrCode(0))
				.setUserIdHigh(0).setUserIdLow(1).setTime((int) (System.currentTimeMillis() / 1000)).build();
		return pack(CMD_INIT_RESPONSE, seq, resp.toByteArray());
	}

	/** A RecvDataPush of the body, with the data type given by its number (0, 1 or 10001). */
	public static byte[] geRecvDataPush(byte[] body, int type) {
		MmBp.RecvDataPush push = MmBp.RecvDataPush.newBuilder().setBasePush(BASE_PUSH)
				.setData(ByteString.copyFrom(body)).setType(MmBp.EmDeviceDataType.forNumber(type)).build();
		return pack(CMD_RECV_DATA_PUSH, 0, push.toByteArray());
	}

	/** A SendDataResponse with ErrCode 0 answering the request of the given seq. */
	public static byte[] getSendDataResponse(byte[] body, int seq, int type) {
		MmBp.SendDataResponse resp = MmBp.SendDataResponse.newBuilder()
				.setBaseResponse(MmBp.BaseResponse.newBuilder().setErrCode(0))
				.setData(ByteString.copyFrom(body)).setType(MmBp.EmDeviceDataType.forNumber(type)).build();
		return pack(CMD_SEND_DATA_RESPONSE, seq, resp.toByteArray());
	}

	public static byte[] getManufacturePush() {
		return geRecvDataPush("manufactureSvr push".getBytes(),
				MmBp.EmDeviceDataType.EDDT_manufatureSvr_VALUE);
	}

	public static byte[] getwxWristBandPush() {
		return geRecvDataPush("wxWristBand push".getBytes(), MmBp.EmDeviceDataType.EDDT_wxWristBand_VALUE);
	}

	public static byte[] getHtmlPush() {
		return geRecvDataPush("html push".getBytes(), MmBp.EmDeviceDataType.EDDT_wxDeviceHtmlChatView_VALUE);
	}

	private static byte[] switchViewPush(MmBp.EmSwitchViewOp op, MmBp.EmViewId viewId) {
		MmBp.SwitchViewPush push = MmBp.SwitchViewPush.newBuilder().setBasePush(BASE_PUSH)
				.setSwitchViewOp(op).setViewId(viewId).build();
		return pack(CMD_SWITCH_VIEW_PUSH, 0, push.toByteArray());
	}

	public static byte[] getSwitchEnterChatViewPush() {
		return switchViewPush(MmBp.EmSwitchViewOp.ESVO_enter, MmBp.EmViewId.EVI_deviceChatView);
	}

	public static byte[] getSwitchExitChatViewPush() {
		return switchViewPush(MmBp.EmSwitchViewOp.ESVO_exit, MmBp.EmViewId.EVI_deviceChatView);
	}

	public static byte[] getSwitchEnterChatHtmlViewPush() {
		return switchViewPush(MmBp.EmSwitchViewOp.ESVO_enter, MmBp.EmViewId.EVI_deviceChatHtmlView);
	}

	public static byte[] getSwitchExitChatHtmlViewPush() {
		return switchViewPush(MmBp.EmSwitchViewOp.ESVO_exit, MmBp.EmViewId.EVI_deviceChatHtmlView);
	}

	private static byte[] switchBackgroundPush(MmBp.EmSwitchBackgroundOp op) {
		MmBp.SwitchBackgroudPush push = MmBp.SwitchBackgroudPush.newBuilder().setBasePush(BASE_PUSH)
				.setSwitchBackgroundOp(op).build();
		return pack(CMD_SWITCH_BACKGROUND_PUSH, 0, push.toByteArray());
	}

	public static byte[] getSwitchBackgroudPush() {
		return switchBackgroundPush(MmBp.EmSwitchBackgroundOp.ESBO_enterBackground);
	}

	public static byte[] getSwitchForgroudPush() {
		return switchBackgroundPush(MmBp.EmSwitchBackgroundOp.ESBO_enterForground);
	}

	public static byte[] getSwitchSleepPush() {
		return switchBackgroundPush(MmBp.EmSwitchBackgroundOp.ESBO_sleep);
	}
}
