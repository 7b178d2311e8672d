/*
 * Tests the packet decoder screen and the settings screen it opens. Packets are built with Packet
 * and MmBp, turned into hex and typed into the decoder. Its text result is then searched for field
 * dumps and for the finished or failed line. The settings tests change the AES128 singleton, whose
 * keys decide whether the decoder can decrypt. Teardown therefore restores the default keys and
 * releases the instance before the next test.
 */
package com.example.airsync_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.airsync_test.mmbp.protobuf.MmBp;
import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * Two different 16-byte keys in hex. KEY_A is stored through the settings screen, and KEY_B is
     * swapped in to make decryption fail.
     */
    private static final String KEY_A = "000102030405060708090A0B0C0D0E0F";
    private static final String KEY_B = "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
    private Activity_Tools tools;

    @Before
    public void openTools() {
        Intent start = new Intent().putExtra("RemoteDeviceName", "AirSync Classic")
                .putExtra("RemoteDeviceMAC", "00:11:22:33:44:55").putExtra("RemoteDeviceRec", "");
        AirSyncMain_Activity main = Robolectric.buildActivity(AirSyncMain_Activity.class, start).setup().get();
        clickButton(main, "解包工具");
        tools = Robolectric.buildActivity(Activity_Tools.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Settings tests leave keys and other fields changed on the singleton; restoring the keys and
     * releasing the instance keeps the next test from starting with them.
     */
    @After
    public void resetAes() {
        AES128 aes = AES128.getInstance();
        aes.setSessionKey(aes.getDefaultSessionKey());
        aes.setAesKey(aes.getDefaultAesKey());
        AES128.releaseInstance();
    }

    /**
     * Clicks every button in the screen's top layout whose label matches exactly; used here to
     * open the tool screen by its label 解包工具.
     */
    private static void clickButton(android.app.Activity activity, String text) {
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        android.view.ViewGroup layout = (android.view.ViewGroup) root.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && text.equals(((Button) layout.getChildAt(i)).getText().toString())) {
                layout.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Idles after the click so that any result posted to the main looper is in the view before it
     * is read.
     */
    private String decode(String hex) {
        ((EditText) tools.findViewById(R.id.input_pack)).setText(hex);
        tools.findViewById(R.id.button_dec).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((TextView) tools.findViewById(R.id.decode_result)).getText().toString();
    }

    private static String hex(byte[] pack) {
        return Util.byteArray2HexString(pack, pack.length);
    }

    /**
     * Command 10001, seq 1, with a 16-byte MD5 field and a 6-byte MAC, both left as zero bytes,
     * and proto version 0x010004.
     */
    private static byte[] authRequest() {
        return Packet.pack(10001, 1, MmBp.AuthRequest.newBuilder().setBaseRequest(MmBp.BaseRequest.getDefaultInstance())
                .setMd5DeviceTypeAndDeviceId(ByteString.copyFrom(new byte[16])).setProtoVersion(0x010004)
                .setAuthProto(1).setAuthMethod(2).setMacAddress(ByteString.copyFrom(new byte[6])).build().toByteArray());
    }

    /**
     * Command 10003, seq 2, with challenge bytes 01 02 03 04, which the decoder must print as
     * Challenge = 01020304.
     */
    private static byte[] initRequest() {
        return Packet.pack(10003, 2, MmBp.InitRequest.newBuilder().setBaseRequest(MmBp.BaseRequest.getDefaultInstance())
                .setChallenge(ByteString.copyFrom(new byte[] {1, 2, 3, 4})).build().toByteArray());
    }

    @Test
    public void decodesDeviceRequestsAndPacketsPacks() {
        String auth = decode(hex(authRequest()));
        assertTrue(auth, auth.contains("Auth Request Packet") && auth.contains("Decode protobuf packet finished!"));
        assertTrue(auth, auth.contains("Seq = 1"));
        String init = decode(hex(initRequest()));
        assertTrue(init, init.contains("Init Request Packet") && init.contains("Challenge = 01020304"));
        assertTrue(init, init.contains("finished!"));
        String resp = decode(hex(Packet.getSendDataResponse("pong".getBytes(), 7, 1)));
        assertTrue(resp, resp.contains("Send Data Response Packet") && resp.contains("Seq = 7"));
        // 706F6E67 is the hex of the ASCII bytes of pong: p 0x70, o 0x6F, n 0x6E, g 0x67.
        assertTrue(resp, resp.contains("Data dump = 706F6E67") && resp.contains("finished!"));
        String push = decode(hex(Packet.getSwitchEnterChatViewPush()));
        assertTrue(push, push.contains("Switch View Push Packet") && push.contains("SwitchViewOp: enter view"));
        assertTrue(push, push.contains("finished!"));
    }

    @Test
    public void refusesBadPacksAndEmptyInput() {
        String pack = hex(Packet.getManufacturePush());
        // Replaces the first two bytes (four hex digits) of a valid pack with FE02, so that only
        // the magic number is wrong.
        String magic = decode("FE02" + pack.substring(4));
        assertTrue(magic, magic.contains("MagicNumber field != 0xFE01"));
        // One extra byte makes the input one byte longer than the length written in the header.
        String length = decode(pack + "00");
        assertTrue(length, length.contains("not equal to length marked"));
        // Empty input and a non-hex digit (G) are each refused with a toast before any decoding.
        decode("");
        assertEquals("编辑错误，内容不能为空！", ShadowToast.getTextOfLatestToast());
        decode("FE0G");
        assertEquals("16进制编辑错误！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens settings through the tool screen's menu item and builds the activity it started.
     */
    private activity_setting openSettings() {
        tools.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
        return Robolectric.buildActivity(activity_setting.class, shadowOf(tools).getNextStartedActivity()).setup().get();
    }

    private static void type(activity_setting screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void settingsShowAndStoreTheKeysTheDecoderUses() {
        activity_setting settings = openSettings();
        // The screen first shows AES off, device id WeChatBluetoothDevice and the stored AES key
        // in hex.
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBox_AES)).isChecked());
        assertEquals("WeChatBluetoothDevice", ((EditText) settings.findViewById(R.id.editText_deviceId)).getText().toString());
        assertEquals("00000000000000000000000000000000", ((EditText) settings.findViewById(R.id.editText_key)).getText().toString());
        ((CheckBox) settings.findViewById(R.id.checkBox_AES)).setChecked(true);
        type(settings, R.id.editText_sessionKey, KEY_A);
        type(settings, R.id.editText_deviceType, "gh_test");
        // OK stores the fields into AES128 and closes the screen; the checks below read them back.
        settings.findViewById(R.id.setting_ok).performClick();
        assertTrue(settings.isFinishing());
        AES128 aes = AES128.getInstance();
        assertTrue(aes.getAesMode());
        assertEquals(KEY_A, Util.byteArray2HexString(aes.getSessionKey(), 16));
        assertEquals("gh_test", new String(aes.getDeviceType()));

        // Packed after OK, with AES mode on and KEY_A as the session key, so decoding succeeds
        // only while that same session key is set.
        String encrypted = hex(initRequest());
        assertTrue(decode(encrypted).contains("Challenge = 01020304"));
        // Changing only the session key to KEY_B makes the init request fail to decrypt. The
        // result shows the failure lines and no Challenge field.
        aes.setSessionKey(Util.hexString2Byte(KEY_B));
        String wrongKey = decode(encrypted);
        assertTrue(wrongKey, wrongKey.contains("Decrypt faild!"));
        assertFalse(wrongKey, wrongKey.contains("Challenge"));
        assertTrue(wrongKey, wrongKey.contains("Decode protobuf packet failed!"));
        // The auth response is packed before the AES key changes. Decoding it with KEY_B as the
        // AES key fails while the session key is unchanged, so this packet depends on the AES key.
        String authResp = hex(Packet.getAuthResponse(1));
        aes.setAesKey(Util.hexString2Byte(KEY_B));
        String wrongAesKey = decode(authResp);
        assertTrue(wrongAesKey, wrongAesKey.contains("Decrypt faild!") && wrongAesKey.contains("packet failed!"));
    }

    @Test
    public void settingsRefuseBadKeysAndBackStoresNothing() {
        activity_setting settings = openSettings();
        ((CheckBox) settings.findViewById(R.id.checkBox_AES)).setChecked(true);
        // Non-hex text is refused with the hex error toast.
        type(settings, R.id.editText_key, "not hex");
        settings.findViewById(R.id.setting_ok).performClick();
        assertEquals("16进制编辑错误！", ShadowToast.getTextOfLatestToast());
        // 0011 is valid hex but only 2 bytes long, so the 16-byte length check refuses it. The
        // screen stays open and AES mode stays off.
        type(settings, R.id.editText_key, "0011");
        settings.findViewById(R.id.setting_ok).performClick();
        assertEquals("AES key及SessionKey的长度应为16字节！", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertFalse(AES128.getInstance().getAesMode());

        // A valid key typed and then left by the back button is not stored: the AES key still
        // reads as the value shown before.
        type(settings, R.id.editText_key, KEY_B);
        settings.findViewById(R.id.setting_back).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("00000000000000000000000000000000", Util.byteArray2HexString(AES128.getInstance().getAesKey(), 16));
    }
}
