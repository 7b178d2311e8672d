/*
 * Checks one framed protobuf packet and builds a readable HTML report of what it holds.
 * decProtoPack checks the 8-byte header and requires the big-endian length in the header to equal
 * the received length. process then copies out the body and picks one Valid method by the command
 * id. Each Valid method decrypts the body through the shared AES128 instance when its mode is on,
 * except the two auth handlers, which parse it as received. It then parses the body with the
 * matching MmBp message and appends one line per field to decInfo, returning false when a required
 * field is missing or wrong. Callers should read getDecDone and getDecInfo after decProtoPack
 * returns.
 */
package com.example.airsync_test;

import android.util.Log;

import com.example.airsync_test.mmbp.protobuf.MmBp;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Arrays;

/**
 * One instance holds the report for the packet it last decoded. decInfo is rebuilt with a fresh
 * assignment at the start of each decProtoPack call, while decodeDone is only ever set to true, so
 * once any packet has been handled it stays true for the life of the instance.
 */
public class DecodeProtoPack {

    /**
     * Header layout, by byte offset: 0-1 magic 0xFE 0x01, 2-3 total packet length including these
     * 8 bytes, 4-5 command id, 6-7 sequence number, each two-byte value big-endian. The body
     * starts at this offset and runs to the end of the packet.
     */
    public static final int HEAD_LEN = 8;

    /**
     * Set to true on each path through decProtoPack that returns, whether the packet passed or
     * failed. Nothing sets it back to false.
     */
    private boolean decodeDone          = false;
    /**
     * HTML text shown to the user: lines end in <br>, and failures are wrapped in red font tags.
     * Each header branch in decProtoPack starts it with a plain assignment, and every later step,
     * including the Valid methods, appends with +=.
     */
    private String decInfo;

    private static final String TAG = "DecodeProtoPack";

    /**
     * Result of the last AesSign check done in ValidAuthReq. The field is static, so every
     * instance shares it, and constructing any new decoder resets it to false for all of them.
     */
    private static boolean checkoutAesSign;

    /**
     * Supplies the AES mode flag, the AES key and session key, the decrypt routine and the AesSign
     * readings (Ran, Seq, CRC values). Every Valid method reads it, so its mode and keys must be
     * set before decoding encrypted packets.
     */
    AES128 mAES128 = AES128.getInstance();


    /**
     * Clearing the shared static AesSign result here means a fresh decoder never reports a
     * previous instance's check.
     */
    public DecodeProtoPack(){
        checkoutAesSign = false;
    }

    /**
     * Returns true once decProtoPack has finished with a packet, whether it passed or failed.
     */
    public boolean getDecDone(){
        return decodeDone;
    }

    /**
     * Returns the HTML report from the last decProtoPack call, or null if none has run yet.
     */
    public String getDecInfo(){
        return decInfo;
    }


    /*************************************************解包处理******************************************
     *
     * decProtoPack:解包
     *
     ****************************************************************************************/
    public void decProtoPack(byte[] data, int len){

        // len is used in place of data.length, so it must not exceed the array size, or the copy
        // in process will throw.
        int markedLen;

        // A packet of exactly 8 bytes is rejected too, so any packet that passes has at least one
        // body byte.
        if(len > HEAD_LEN)
        {
            // The (byte) casts are needed because Java bytes are signed: 0xfe as an int literal is
            // 254 and would never equal a byte value of -2.
            if(data[0] == (byte)0xfe && data[1] == (byte)0x01)
            {
                decInfo = "WeChatBluetooth protobuf packet<br>";
                decInfo += "MagicNumber field: 0xFE01<br>";

                // Masking with 0xff stops sign extension before the shift. For header bytes 0x01
                // 0x2C this gives (1 << 8) + 44 = 300; without the mask, a high byte such as 0x9C
                // would count as -100 instead of 156.
                markedLen = ((data[2] & 0xff) << 8) + (data[3] & 0xff);

                // The marked length counts the header as well, so a 26-byte packet must carry 0x00
                // 0x1A in bytes 2-3. Any difference, including extra trailing bytes, is reported
                // as a failure and the body is not parsed.
                if(markedLen == len)
                {
                    decInfo += "Data received length = " + len + "<br>";
                    decInfo += "Marked length at Packet Header = " + markedLen + "<br>";
                    // The sequence number is only shown here; no step checks it.
                    decInfo += "Seq = " + getSeqId(data) + "<br>";
                    //解包
                    process(data, len);
                }
                else
                {
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed: </font><br>";
                    decInfo += "<font color='#ff0000'>Received Data length is not equal to length marked at Packet Header!</font><br>";
                    decInfo += "Received Data length = " + len + "<br>";
                    decInfo += "Marked length at Packet Header = " + markedLen + "<br>";

                    // The mismatch branch ends decoding here without calling process.
                    decodeDone = true;
                }
            }
            else
            {
                // Only the first two bytes decide this branch, so a packet of the right length
                // with a wrong magic is never length-checked.
                decInfo = "<font color='#ff0000'>Decode protobuf packet failed: Invalid proto packet, MagicNumber field != 0xFE01</font><br>";
                decodeDone = true;
            }
        }
        else
        {
            // Covers any length up to 8, including 0. The array is not read on this path, so a
            // short array with a matching len cannot cause an index error here.
            decInfo = "<font color='#ff0000'>Decode protobuf packet failed: Invalid proto packet!</font><br>";
            decodeDone = true;
        }
    }

    /***********************************************process**************************************
     *
     * process:解包
     *
     ****************************************************************************************/
    private void process(byte[] aPack, int len)
    {
        Log.i(TAG, "process packet");
        //获得cmdId
        int cmdId = getCmdId(aPack);
        //获得完整包包体
        int bodyLen = len - HEAD_LEN;
        // bodyLen is at least 1 because decProtoPack only calls this method when len exceeds
        // HEAD_LEN. For a 26-byte packet it is 18.
        byte[] body = new byte[bodyLen];

        // The body is copied into its own array so each validator can hand it straight to
        // decryption or parseFrom without an offset.
        System.arraycopy(aPack, HEAD_LEN, body, 0, bodyLen);

        // getCmdId cannot return -1 here because decProtoPack already checked the magic. Any id
        // not listed, such as 10004, falls to the default case and is reported as an unknown type.
        switch(cmdId)
        {
            // Request ids are in the 10000 range, the matching responses add 10000 to the request
            // id (10001 pairs with 20001), and push packets are in the 30000 range.
            case 10001:
                /****************************** Case Auth Request ******************************/
                decInfo += "Packet Type: Auth Request Packet<br>";
                // Each case follows the same pattern: label the type, run the validator, which
                // appends its own field lines, then add a blue finished line or a red failed line
                // depending on the boolean result.
                if(ValidAuthReq(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                // Every case sets decodeDone itself; no shared line after the switch does it.
                decodeDone = true;
                break;
            // The Auth Response body goes to ValidAuthResp without decryption; its session key
            // field is decrypted inside that method.
            case Packet.CMD_AUTH_RESPONSE:
                /****************************** Case Auth Response ******************************/
                decInfo += "Packet Type: Auth Response Packet<br>";
                if(ValidAuthResp(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            case 10003:
                /****************************** Case Init Request ******************************/
                decInfo += "Packet Type: Init Request Packet<br>";
                if(ValidInitReq(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            case Packet.CMD_INIT_RESPONSE:
                /****************************** Case Init Response ******************************/
                decInfo += "Packet Type: Init Response Packet<br>";
                if(ValidInitResp(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            // SendData request and response bodies are decrypted with the session key when AES
            // mode is on.
            case 10002:
                /****************************** Case SendDataRequest ******************************/
                decInfo += "Packet Type: Send Data Request Packet<br>";
                if(ValidSendDataReq(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            case Packet.CMD_SEND_DATA_RESPONSE:
                /****************************** Case SendDataResponse ******************************/
                decInfo += "Packet Type: Send Data Response Packet<br>";
                if(ValidSendDataResp(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            // The three push types have no request that the device sends; each is checked for its
            // Base Push field and its own operation fields.
            case Packet.CMD_RECV_DATA_PUSH:
                /****************************** Case RecvDataPush ******************************/
                decInfo += "Packet Type: Push Packet<br>";
                if(ValidRecvDataPush(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            case Packet.CMD_SWITCH_VIEW_PUSH:
                /****************************** Case SwitchViewPush ******************************/
                decInfo += "Packet Type: Switch View Push Packet<br>";
                if(ValidSwitchViewPush(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            case Packet.CMD_SWITCH_BACKGROUND_PUSH:
                /****************************** Case SwitchBackgroundPush ******************************/
                decInfo += "Packet Type: Switch Background Packet<br>";
                if(ValidSwitchBackgroundPush(body,bodyLen))
                    decInfo += "<font color='#0000ff'>Decode protobuf packet finished!</font><br>";
                else
                    decInfo += "<font color='#ff0000'>Decode protobuf packet failed!</font><br>";
                decodeDone = true;
                break;
            // Unknown ids still finish decoding, so the caller sees decodeDone true with a failure
            // line in the report.
            default:
                decInfo += "<font color='#ff0000'>Decode protobuf packet failed: Unkown packet type</font><br>";
                decodeDone = true;
                break;
        }
    }

    //从包头里获得cmdid
    public static int getCmdId(byte[] aPack){
        // Reads bytes 4 and 5 as a big-endian unsigned value. For example, 0x27 0x11 gives (39 <<
        // 8) + 17 = 10001, the Auth Request id. Returns -1 when the magic does not match. The
        // array must hold at least 6 bytes.
        int cmdId = -1;
        // The magic is checked again because this method is public and static and may be called on
        // any array, not only one that decProtoPack has already checked.
        if(aPack[0] == (byte)0xfe && aPack[1] == (byte)0x01)
        {
            cmdId = (((aPack[4] & 0xff) << 8) + (aPack[5] & 0xff));
        }
        else
            cmdId = -1;
        return cmdId;
    }

    //从包头里获得seq
    public static int getSeqId(byte[] aPack){
        // Same pattern as getCmdId but on bytes 6 and 7: 0x00 0x05 gives a sequence of 5. The
        // masks keep values from 0 to 65535, so -1 can only mean a bad magic. The array must hold
        // at least 8 bytes.
        int seqId = -1;
        if(aPack[0] == (byte)0xfe && aPack[1] == (byte)0x01)
        {
            seqId = (((aPack[6] & 0xff) << 8) + (aPack[7] & 0xff));
        }
        else
            seqId = -1;
        return seqId;
    }

    //返回较小值
    private int min(int a, int b) {
        // Returns b when the two are equal, which gives the same value as returning a.
        int Min = 0;
        if(a >= b)
            Min = b;
        else
            Min = a;
        return Min;
    }

    //返回无符号整形
    public static int getUnsignedShort(short data){      //将short型数据转换为0~65535
        // Masking with 0xFFFF after promotion to int turns negative shorts into their unsigned
        // value: (short) -1 becomes 65535 and (short) -32768 becomes 32768.
        return data&0xFFFF;
    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidAuthReq:验证AuthReq包
     *
     ****************************************************************************************/
    public boolean ValidAuthReq(byte[] authPack, int length)
    {
        // result stays false when the body is null; otherwise it takes the value of ret once all
        // the checks below have run.
        boolean result      = false;
        // ret starts true and each failed check clears it, so all checks still run and report even
        // after an earlier one fails.
        boolean ret         = true;

        // The Auth Request body is never decrypted, unlike the other request types, so parseFrom
        // sees the bytes exactly as received.
        if (authPack == null)
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
        else
        {
            try {
                // parseFrom throws InvalidProtocolBufferException for malformed bytes. That
                // exception is caught below, so a bad body gives a red report line and false
                // rather than a crash.
                MmBp.AuthRequest authRequest = MmBp.AuthRequest.parseFrom(authPack);

                //检测baseRequest字段
                if(authRequest.hasBaseRequest()){
                    // A missing BaseRequest clears ret; its contents are not checked.
                    decInfo += "Packet body: has BaseRequest field<br>";
                }
                else{
                    ret = false;
                    decInfo +="<font color='#ff0000'>Packet body: no BaseRequest field</font><br>";
                }

                //检测Md5DeviceTypeAndDeviceId字节型（128bit）
                if (authRequest.hasMd5DeviceTypeAndDeviceId()) {
                    String md5DeviceTypeAndDeviceId = Util.ByteString2HexString(authRequest.getMd5DeviceTypeAndDeviceId());
                    // The ByteString is used for its byte count: a field of 16 bytes is reported
                    // as 128bit and passes, while 15 bytes is reported as 120bit and fails.
                    ByteString typeMd5DeviceTypeAndDeviceId = authRequest.getMd5DeviceTypeAndDeviceId();

                    //测试byte数组大小
                    decInfo += "Packet body: has Md5DeviceTypeAndDeviceId, Md5DeviceTypeAndDeviceId = " + md5DeviceTypeAndDeviceId
                            + "<br>Md5DeviceTypeAndDeviceId BitLength = " + typeMd5DeviceTypeAndDeviceId.size() * 8 +"bit<br>";

                    //校验值大小
                    if(typeMd5DeviceTypeAndDeviceId.size() != 16){
                        decInfo += "<font color='#ff0000'>Md5DeviceTypeAndDeviceId should be 128bit！</font><br>";
                        ret = false;
                    }
                }
                else{
                    // A missing Md5DeviceTypeAndDeviceId is not a failure by itself; the combined
                    // check further down requires at least one of it and MacAddress.
                    decInfo += "Packet body: no Md5DeviceTypeAndDeviceId field!<br>";
                }

                //检测macAddress字段（字节型48bit）
                if(authRequest.hasMacAddress()){
                    String macAddress = Util.ByteString2HexString(authRequest.getMacAddress());
                    // The MAC address must be exactly 6 bytes (48 bits). Other sizes are printed
                    // with their bit count and clear ret.
                    ByteString typeMacAddress = authRequest.getMacAddress();
                    decInfo += "Packet body: has MacAddress, Mac Address = " + macAddress
                            + "<br>MacAddress BitLength = " + typeMacAddress.size() * 8 + "bit<br>";
                    if(typeMacAddress.size() != 6){
                        ret = false;
                        decInfo += "<font color='#ff0000'>Mac Address长度错误，应该为48位！</font><br>";
                    }

                }
                else{
                    decInfo += "Packet body: no MacAddress field!<br>";
                }

                //检测ProtoVersion字段是否存在
                if (authRequest.hasProtoVersion())
                    decInfo += "Packet body: has ProtoVersion field, ProtoVersion = " + authRequest.getProtoVersion() + "<br>";
                else {
                    // ProtoVersion is required: its absence clears ret.
                    ret = false;
                    decInfo += "Packet body: no ProtoVersion field!<br>";
                }

                //检测Md5DeviceTypeAndDeviceId与MacAddress同时存在时的逻辑关系
                if(!authRequest.hasMacAddress() && !authRequest.hasMd5DeviceTypeAndDeviceId()){
                    // Device identity needs at least one of the two fields. Having neither fails,
                    // having both only adds a yellow warning, and having exactly one passes
                    // silently.
                    decInfo += "<font color='#ff0000'>Packet body: has neither Md5DeviceTypeAndDeviceId field nor " +
                            " MacAddress field</font><br>";
                    ret = false;
                }
                else if(authRequest.hasMacAddress() && authRequest.hasMd5DeviceTypeAndDeviceId()){
                    decInfo +="<font color='#ffff00'>Warnning: has MacAddress field and " +
                            "Md5DeviceType/DeviceId field at the same time!</font><br>";
                }

                //检测AuthProto字段
                if(authRequest.hasAuthProto())
                    decInfo += "Packet body: has AuthProto field, AuthProto = " + authRequest.getAuthProto() + "<br>";
                else{
                    // AuthProto and AuthMethod are both required, and each is printed with its
                    // value when present.
                    ret = false;
                    decInfo += "<font color='#ff0000'>Packet body: no AuthProto field!</font><br>";
                }

                //检测AuthMethod字段
                if(authRequest.hasAuthMethod())
                    decInfo += "Packet body: has AuthMethod field, AuthMethod = " + authRequest.getAuthMethod() + "<br>";
                else{
                    ret = false;
                    decInfo += "<font color='#ff0000'>Packet body: no AuthMethod field!</font><br>";
                }

                //检测AesSign值，以及解密，校验CRC32，在AesSign字段和加密模式都存在的情况下
                if(authRequest.hasAesSign() && mAES128.getAesMode()){

                    // AesSign is checked only when the field is present and AES mode is on.
                    // Present with the mode off is a failure, and absent is accepted in either
                    // mode.
                    String authRequestAesSign = Util.ByteString2HexString(authRequest.getAesSign());

                    decInfo += "Packet body: has AesSign field, AesSign = " + authRequestAesSign + "<br>";

                    // The hex text is converted back to bytes and handed to decodeAesSign, whose
                    // boolean result goes into the shared static checkoutAesSign. The Ran, Seq and
                    // CRC readings printed next are read from the AES128 instance after that call,
                    // so they must follow it.
                    if(authRequestAesSign!= null){
                        //检验CRC32校验值
                        checkoutAesSign = mAES128.decodeAesSign(Util.hexString2Byte(authRequestAesSign));
                        decInfo += "AesSign: Ran = " + mAES128.getRan() + "<br>";
                        decInfo += "AesSign: Seq = " + mAES128.getSeq() + "<br>";
                        decInfo += "AesSign: Input CRC32 value = " + mAES128.getICrcResult() + "<br>";
                        decInfo += "AesSign: Checkout CRC32 value = " + mAES128.getCrcResult() + "<br>";

                        // A failed CRC check clears ret; the printed input and computed CRC values
                        // let the user compare the two.
                        if(checkoutAesSign != true){
                            ret = false;
                            decInfo += "<font color='#ff0000'>AesSign CRC32 checkout faild!</font><br>";
                        }
                        else{
                            decInfo += "Checkout AesSign successed";
                        }
                    }
                    else{
                        ret = false;
                        decInfo = "<font color='#ff0000'>has AesSign field, AesSign字段内无数据，组包错误！</font><br>";
                    }
                }
                else if(authRequest.hasAesSign() && !mAES128.getAesMode()){
                    // The sign is not decoded in this case, and the shared flag is reset so no
                    // earlier result remains.
                    ret = false;
                    checkoutAesSign = false;
                    decInfo += "<font color='#ff0000'>has AesSign field, " +
                            "加密设备请在设置中选择加密模式进行测试！</font><br>";
                }
                else{
                    // With no AesSign field the shared flag is reset to false and the packet is
                    // not failed.
                    checkoutAesSign = false;
                    decInfo += "Packet body: no AesSign field!<br>";
                }

                //检测TimeZone字段
                if(authRequest.hasTimeZone())
                    decInfo += "Packet body: has TimeZone field, TimeZone = " + authRequest.getTimeZone() + "<br>";

                //检测Language字段
                if(authRequest.hasLanguage())
                    decInfo += "Packet body: has Language field, Language = " + authRequest.getLanguage() + "<br>";

                //检测DeviceName字段
                if(authRequest.hasDeviceName())
                    decInfo += "Packet body: has DeviceName field, DeviceName = " + authRequest.getDeviceName() + "<br>";

            } catch (InvalidProtocolBufferException e) {
                // Clearing ret here makes any parse failure return false, whatever was checked
                // earlier.
                ret = false;
                decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                        e.getMessage() + "<br>";
                e.printStackTrace();
            }
            // This assignment runs after the try/catch, so it captures both the field checks and a
            // parse failure.
            result = ret;
        }
        return result;
    }//ValidAuthReq()


    /*************************************************验证proto包数据******************************************
     *
     * ValidInitReq:验证InitReq包
     *
     ****************************************************************************************/
    public boolean ValidInitReq(byte[] packBody, int length){

        // Same accumulate-and-report pattern as ValidAuthReq, but the null case sets ret to false
        // directly.
        boolean ret = true;

        // Stays null if decryption throws, which skips the parse step below.
        byte[] initReqPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {
            //是否加密
            if(mAES128.getAesMode()){
                try {
                    // In AES mode the body is decrypted with the session key from the AES128
                    // instance, so that key must be set before an encrypted Init Request arrives.
                    // Any exception is caught, reported and fails the packet.
                    initReqPack = mAES128.decrypt(packBody, mAES128.getSessionKey());
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt faild: decrypt initReq");
                }
            }
            else{
                // In plain mode the received body is parsed as is.
                initReqPack = packBody;
            }

            if(initReqPack != null) {
                try {
                    // BaseRequest is the only required field; RespFieldFilter and Challenge are
                    // optional and shown as hex when present.
                    MmBp.InitRequest initRequest = MmBp.InitRequest.parseFrom(initReqPack);


                    if (initRequest.hasBaseRequest())
                        decInfo += "Packet body: has BaseRequest<br>";
                    else{
                        ret = false;
                        decInfo += "<font color='#ff0000'>Packet body: no BaseRequest</font><br>";
                    }

                    if(initRequest.hasRespFieldFilter()){
                        String respFieldFilter = Util.ByteString2HexString(initRequest.getRespFieldFilter());
                        decInfo += "Packet body: has RespFieldFilter field, RespFieldFilter = " + respFieldFilter + "<br>";

                    }

                    if(initRequest.hasChallenge()){
                        String challenge = Util.ByteString2HexString(initRequest.getChallenge());
                        decInfo += "Packet body: has Challenge field, Challenge = " + challenge + "<br>";
                    }

                } catch (InvalidProtocolBufferException e){
                    // A body that decrypts but does not parse clears ret and prints the parser's
                    // message.
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidSendDataReq:验证SendDataReq包
     *
     ****************************************************************************************/
    public boolean ValidSendDataReq(byte[] packBody, int len){

        // Follows the same decrypt-then-parse pattern as ValidInitReq.
        boolean ret = true;
        byte[] sendDataRequestPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {
            // The mode flag is read on each call, so changing it between packets changes how the
            // next body is handled.
            if(mAES128.getAesMode()){
                try {
                    sendDataRequestPack = mAES128.decrypt(packBody, mAES128.getSessionKey());
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt failed: decrypt sendDataReq");
                }
            }
            else{
                sendDataRequestPack = packBody;
            }

            if(sendDataRequestPack != null) {
                try {
                    // BaseRequest and Data are required; Type is optional.
                    MmBp.SendDataRequest sendDataRequest = MmBp.SendDataRequest.parseFrom(sendDataRequestPack);


                    //检测baseRequest字段
                    if (sendDataRequest.hasBaseRequest()) {
                        decInfo += "Packet Body: has BaseRequest field<br>";
                    } else {
                        ret = false;
                        decInfo += "<font color='#ff0000'>Packet body: no BaseRequest field</font><br>";
                    }

                    //检测数据字段
                    if (sendDataRequest.hasData()) {
                        String data = Util.ByteString2HexString(sendDataRequest.getData());
                        decInfo += "Packet Body: has Data field, data = " + data + "<br>";
                    }
                    else {
                        ret = false;
                        decInfo += "<font color='#ff0000'>Packet Body: no data filed</font><br>";
                    }

                    //检测数据类型字段
                    if (sendDataRequest.hasType()) {

                        // The enum is compared by its wire number. Numbers 0, 1 and 10001 are
                        // accepted, and any other number clears ret.
                        int type = sendDataRequest.getType().getNumber();

                        decInfo += "Packet Body: has Type field, type = " + type;

                        //switch匹配type
                        switch (type) {
                            case MmBp.EmDeviceDataType.EDDT_manufatureSvr_VALUE:
                                decInfo += ", manufactureSvr data<br>";
                                break;
                            case MmBp.EmDeviceDataType.EDDT_wxWristBand_VALUE:
                                decInfo += ", wxWristBand data<br>";
                                break;
                            case MmBp.EmDeviceDataType.EDDT_wxDeviceHtmlChatView_VALUE:
                                decInfo += ", wxDeviceHtmlChatView data<br>";
                                break;
                            default:
                                ret = false;
                                decInfo += ", but is an unsupport Type<br>";
                                break;
                        }
                    } else {
                        // A missing Type is accepted and reported as the manufactureSvr default,
                        // the same label case 0 uses.
                        decInfo += "Packet Body: no Type field, use default manufactureSvr data type<br>";
                    }

                } catch (InvalidProtocolBufferException e) {
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidAuthResp:验证AuthResp包
     *
     ****************************************************************************************/
    public boolean ValidAuthResp(byte[] packBody, int len){

        // The Auth Response body is parsed without decryption; only its AesSessionKey field is
        // decrypted, and only in AES mode.
        boolean ret = true;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {
            try {
                // A parse failure is caught below and clears ret, like the other validators.
                MmBp.AuthResponse authResp = MmBp.AuthResponse.parseFrom(packBody);

                //判断BaseResponse内的ErrCode
                if(authResp.hasBaseResponse()){
                    decInfo += "Packet Body: has Base Response field<br>";

                    //判断错误码值
                    switch (authResp.getBaseResponse().getErrCode()){
                        // Each error code only adds a line: 0 is printed plainly, known negative
                        // codes get a red line with their name and meaning, and other values get a
                        // red line with the bare number. None of them changes ret, so a nonzero
                        // code alone does not fail the packet.
                        case 0:
                            decInfo += "Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode() + "<br>";
                            break;
                        case -4:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_decode = -4,解码失败</font><br>";
                            break;
                        case -5:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_deviceIsBlock,设备出现异常，导致被微信临时性禁止登录</font><br>";
                            break;
                        case -7:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_deviceProtoVersionNeedUpdate,设备的proto 版本过老，需要更新</font><br>";
                            break;
                        case -9:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_maxReqInQueue,设备发送了多个请求，并且没有收到回包。微信客户端请求队列拥塞</font><br>";
                            break;
                        case -2:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_needAuth,设备未登录</font><br>";
                            break;
                        case -8:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_phoneProtoVersionNeedUpdate,微信客户端的proto 版本过老，需要更新</font><br>";
                            break;
                        case -6:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_serviceUnAvalibleInBackground,ios 处于后台模式，无法正常服务</font><br>";
                            break;
                        case -3:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_sessionTimeout,session 超时，需要重新登录</font><br>";
                            break;
                        case -1:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_system,通用的错误</font><br>";
                            break;
                        case -10:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode()
                                    + ";EEC_userExitWxAccount,用户退出微信帐号</font><br>";
                            break;
                        // Codes outside 0 to -10 end up here.
                        default:
                            decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + authResp.getBaseResponse().getErrCode() + "</font><br>";
                            break;
                    }

                }else{
                    // A missing BaseResponse clears ret.
                    decInfo += "<font color='#ff0000'>Packet Body: has no Base Response field</font><br>";
                    ret = false;
                }

                //判断AesSessionKey，解密，判断session key值
                if(authResp.hasAesSessionKey()){
                    // A present AesSessionKey is shown as hex before any decryption, so its raw
                    // value is in the report even if decryption later fails.
                    decInfo += "Packet Body: has AesSessionKey field<br>";

                    // The field is converted to hex twice, once for this null check and once to
                    // keep the text.
                    if(Util.ByteString2HexString(authResp.getAesSessionKey()) != null){

                        String AesSessionKey = Util.ByteString2HexString(authResp.getAesSessionKey());

                        decInfo += "AesSessionKey: " + AesSessionKey + "<br>";

                        //AES加密解密
                        if(mAES128.getAesMode()){
                            //十六进制字符串转byte数组
                            byte[] aesSessionKey = Util.hexString2Byte(AesSessionKey);

                            //解密AesSessionKey获得session key
                            try {
                                // In AES mode the field is decrypted with the AES key, not the
                                // session key, and the result is compared byte by byte with the
                                // session key the user set. Arrays.equals returns false for any
                                // difference in length or content, and that clears ret.
                                byte[] sessionKey = mAES128.decrypt(aesSessionKey, mAES128.getAesKey());
                                decInfo += "SessionKey: " + Util.byteArray2HexString(sessionKey, sessionKey.length) + "<br>";

                                //判断session key是否和用户的session key一致
                                if(!(Arrays.equals(mAES128.getSessionKey(), sessionKey))){
                                    // Both keys are printed so the user can compare them directly.
                                    decInfo += "SessionKey set by user: " + Util.byteArray2HexString(mAES128.getSessionKey(), mAES128.getSessionKey().length) + "<br>";
                                    decInfo += "<font color='#ff0000'>It is not equal to the SessionKey you set!</font><br>";
                                    ret = false;
                                }
                            } catch (Exception e){
                                // A decrypt exception fails the packet, as a differing key does.
                                ret = false;
                                e.printStackTrace();
                                decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                            }
                        }
                        else{
                            // A session key field present while AES mode is off clears ret, so the
                            // user must switch to encrypted mode for such devices.
                            decInfo += "<font color='#ff0000'>请设置为加密模式进行解包！</font><br>";
                            ret = false;
                        }
                    }

                    else if(mAES128.getAesMode()){
                        // In AES mode a null hex text for the key clears ret; in plain mode the
                        // same case adds nothing.
                        decInfo += "<font color='#ff0000'>AesSessionKey=null, " +
                                "请设置为非加密模式！</font><br>";
                        ret = false;
                    }

                }else{
                    // AesSessionKey is required: its absence clears ret in both modes.
                    decInfo += "<font color='#ff0000'>Packet Body: has no AesSessionKey field</font><br>";
                    ret = false;
                }

            } catch (InvalidProtocolBufferException e){
                ret = false;
                decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                        e.getMessage() + "<br>";
                e.printStackTrace();
            }
        }


        return ret;

    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidInitResp:验证InitResp包
     *
     ****************************************************************************************/
    public boolean ValidInitResp(byte[] packBody, int len)
    {
        // Decrypts with the session key in AES mode, then checks BaseResponse, UserIdHigh and
        // UserIdLow as required fields.
        boolean ret = true;

        byte[] initRespPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {

            //解密
            if(mAES128.getAesMode()){
                // On a decrypt exception initRespPack stays null, so the parse and field checks
                // below are skipped.
                try {
                    initRespPack = mAES128.decrypt(packBody, mAES128.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;

                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt faild: decrypt initReq");
                }
            }
            else{
                initRespPack = packBody;
            }

            if(initRespPack!= null){
                try {

                    // Fields are only checked for presence; none of their values is printed apart
                    // from the error code.
                    MmBp.InitResponse initResp = MmBp.InitResponse.parseFrom(initRespPack);

                    //判断BaseResponse内的ErrCode
                    if(initResp.hasBaseResponse()){
                        decInfo += "Packet Body: has Base Response field<br>";

                        //判断错误码值
                        switch (initResp.getBaseResponse().getErrCode()){
                            // The error code table matches the one in ValidAuthResp and likewise
                            // only adds text without changing ret.
                            case 0:
                                decInfo += "Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode() + "<br>";
                                break;
                            case -4:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_decode = -4,解码失败</font><br>";
                                break;
                            case -5:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_deviceIsBlock,设备出现异常，导致被微信临时性禁止登录</font><br>";
                                break;
                            case -7:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_deviceProtoVersionNeedUpdate,设备的proto 版本过老，需要更新</font><br>";
                                break;
                            case -9:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_maxReqInQueue,设备发送了多个请求，并且没有收到回包。微信客户端请求队列拥塞</font><br>";
                                break;
                            case -2:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_needAuth,设备未登录</font><br>";
                                break;
                            case -8:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_phoneProtoVersionNeedUpdate,微信客户端的proto 版本过老，需要更新</font><br>";
                                break;
                            case -6:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_serviceUnAvalibleInBackground,ios 处于后台模式，无法正常服务</font><br>";
                                break;
                            case -3:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_sessionTimeout,session 超时，需要重新登录</font><br>";
                                break;
                            case -1:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_system,通用的错误</font><br>";
                                break;
                            case -10:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode()
                                        + ";EEC_userExitWxAccount,用户退出微信帐号</font><br>";
                                break;
                            default:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + initResp.getBaseResponse().getErrCode() + "</font><br>";
                                break;
                        }

                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Base Response field</font><br>";
                        ret = false;
                    }


                    // UserIdHigh and UserIdLow are both required; each missing one clears ret on
                    // its own.
                    if(initResp.hasUserIdHigh()){
                        decInfo += "Packet Body: has UserIdHigh field<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no UserIdHigh field</font><br>";
                        ret = false;
                    }

                    if(initResp.hasUserIdLow()){
                        decInfo += "Packet Body: has UserIdLow field<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no UserIdLow field</font><br>";
                        ret = false;
                    }

                    // From here to the end of the try block every field is optional: a missing one
                    // gets a plain line and leaves ret unchanged.
                    if(initResp.hasChalleangeAnswer()){
                        decInfo += "Packet Body: has ChalleangeAnswer field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no ChalleangeAnswer field<br>";
                    }

                    if(initResp.hasInitScence()){
                        decInfo += "Packet Body: has InitScence field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no InitScence field<br>";
                    }

                    if(initResp.hasAutoSyncMaxDurationSecond()){
                        decInfo += "Packet Body: has AutoSyncMaxDurationSecond field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no AutoSyncMaxDurationSecond field<br>";
                    }

                    if(initResp.hasUserNickName()){
                        decInfo += "Packet Body: has UserNickName field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no UserNickName field<br>";
                    }

                    if(initResp.hasPlatformType()){
                        decInfo += "Packet Body: has PlatformType field<br>";

                    }
                    else{
                        decInfo += "Packet Body: has no PlatformType field<br>";
                    }

                    if(initResp.hasModel()){
                        decInfo += "Packet Body: has Model field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no Model field<br>";
                    }

                    if(initResp.hasOs()){
                        decInfo += "Packet Body: has Os field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no Os field<br>";
                    }

                    if(initResp.hasTime()){
                        decInfo += "Packet Body: has Time field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no Time field<br>";
                    }

                    if(initResp.hasTimeZone()){
                        decInfo += "Packet Body: has TimeZone field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no TimeZone field<br>";
                    }

                    if(initResp.hasTimeString()){
                        decInfo += "Packet Body: has TimeString field<br>";
                    }
                    else{
                        decInfo += "Packet Body: has no TimeString field<br>";
                    }

                } catch (InvalidProtocolBufferException e){
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        return ret;

    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidSendDataResp:验证SendDataResp包
     *
     ****************************************************************************************/
    public boolean ValidSendDataResp(byte[] packBody, int len)
    {
        // Decrypts with the session key in AES mode, then requires BaseResponse and Data.
        boolean ret = true;

        byte[] sendDataRespPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {

            //解密
            if(mAES128.getAesMode()){
                // A decrypt exception leaves the body null and skips the checks below.
                try {
                    sendDataRespPack = mAES128.decrypt(packBody, mAES128.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;

                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt faild: decrypt initReq");

                }
            }
            else{

                sendDataRespPack = packBody;
            }

            if(sendDataRespPack != null){
                try {
                    // Parse errors clear ret in the catch block below.
                    MmBp.SendDataResponse sendDataResp = MmBp.SendDataResponse.parseFrom(sendDataRespPack);

                    //判断BaseResponse内的ErrCode
                    if(sendDataResp.hasBaseResponse()){
                        decInfo += "Packet Body: has Base Response field<br>";

                        //判断错误码值
                        switch (sendDataResp.getBaseResponse().getErrCode()){
                            // Same error code table as the other two response validators; it only
                            // adds text.
                            case 0:
                                decInfo += "Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode() + "<br>";
                                break;
                            case -4:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_decode = -4,解码失败</font><br>";
                                break;
                            case -5:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_deviceIsBlock,设备出现异常，导致被微信临时性禁止登录</font><br>";
                                break;
                            case -7:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_deviceProtoVersionNeedUpdate,设备的proto 版本过老，需要更新</font><br>";
                                break;
                            case -9:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_maxReqInQueue,设备发送了多个请求，并且没有收到回包。微信客户端请求队列拥塞</font><br>";
                                break;
                            case -2:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_needAuth,设备未登录</font><br>";
                                break;
                            case -8:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_phoneProtoVersionNeedUpdate,微信客户端的proto 版本过老，需要更新</font><br>";
                                break;
                            case -6:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_serviceUnAvalibleInBackground,ios 处于后台模式，无法正常服务</font><br>";
                                break;
                            case -3:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_sessionTimeout,session 超时，需要重新登录</font><br>";
                                break;
                            case -1:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_system,通用的错误</font><br>";
                                break;
                            case -10:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode()
                                        + ";EEC_userExitWxAccount,用户退出微信帐号</font><br>";
                                break;
                            default:
                                decInfo += "<font color='#ff0000'>Base Response: ErrCode = " + sendDataResp.getBaseResponse().getErrCode() + "</font><br>";
                                break;
                        }

                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Base Response field</font><br>";
                        ret = false;
                    }

                    // The Data field is printed in full as hex, so large payloads make the report
                    // long.
                    if(sendDataResp.hasData()){
                        decInfo += "Packet Body: has Data field, Data dump = " +
                                Util.ByteString2HexString(sendDataResp.getData()) + "<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Data field</font><br>";
                        ret = false;
                    }


                } catch (InvalidProtocolBufferException e){
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        return ret;

    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidRecvDataPush:验证RecvDataPush包
     *
     ****************************************************************************************/
    public boolean ValidRecvDataPush(byte[] packBody, int len)
    {
        // Requires BasePush and Data; DeviceDataType is optional and an unknown value does not
        // fail.
        boolean ret = true;
        // Declared outside the try so the enum read from the packet is kept in a local, not looked
        // up again in the switch.
        MmBp.EmDeviceDataType type = null;

        byte[] recvDataPushPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {

            //解密
            if(mAES128.getAesMode()){
                // Push bodies are decrypted with the session key in AES mode, the same way as the
                // other encrypted packets.
                try {
                    recvDataPushPack = mAES128.decrypt(packBody, mAES128.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;

                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt faild: decrypt initReq");
                }
            }
            else{
                recvDataPushPack = packBody;
            }

            if(recvDataPushPack != null)
            {
                try {
                    // A parse failure is caught below and clears ret.
                    MmBp.RecvDataPush recvDataPush = MmBp.RecvDataPush.parseFrom(recvDataPushPack);


                    //判断BasePush
                    if(recvDataPush.hasBasePush()){
                        decInfo += "Packet Body: has Base Push field<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Base Push field</font><br>";
                        ret = false;
                    }


                    if(recvDataPush.hasData()){
                        decInfo += "Packet Body: has Data field, Data dump = " +
                                Util.ByteString2HexString(recvDataPush.getData()) + "<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Data field</font><br>";
                        ret = false;
                    }


                    // The type is switched on as an enum. The three named constants get their own
                    // labels, and any other constant only gets a plain unsupported line without
                    // clearing ret.
                    if(recvDataPush.hasType()){

                        decInfo += "Packet Body: has DeviceDataType field<br>";

                        type = recvDataPush.getType();

                        switch (type){
                            case EDDT_manufatureSvr:
                                decInfo += "DeviceDataType: ManufatureSvr data<br>";
                                break;
                            case EDDT_wxWristBand:
                                decInfo += "DeviceDataType: wxWristBand data<br>";
                                break;
                            case EDDT_wxDeviceHtmlChatView:
                                decInfo += "DeviceDataType: DeviceHtmlChatView data<br>";
                                break;
                            default:
                                decInfo += "DeviceDataType: unsupport data<br>";
                                break;
                        }

                    }
                    else{
                        decInfo += "Packet Body: has no DeviceDataType field<br>";
                    }

                } catch (InvalidProtocolBufferException e){
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidSwitchViewPush:验证SwitchViewPush
     *
     ****************************************************************************************/
    public boolean ValidSwitchViewPush(byte[] packBody, int len)
    {
        // Requires BasePush, SwitchViewOp and ViewId; values outside the named enum constants are
        // reported but do not fail.
        boolean ret = true;
        byte[] switchViewPushPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {

            //解密
            if(mAES128.getAesMode()){
                try {
                    // A decrypt exception leaves the body null and skips the checks below.
                    switchViewPushPack = mAES128.decrypt(packBody, mAES128.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;

                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt faild: decrypt initReq");
                }
            }
            else{
                switchViewPushPack = packBody;
            }

            if(switchViewPushPack != null){
                try {
                    // A parse failure is caught below and clears ret.
                    MmBp.SwitchViewPush switchViewPush = MmBp.SwitchViewPush.parseFrom(switchViewPushPack);

                    //判断BasePush
                    if(switchViewPush.hasBasePush()){
                        decInfo += "Packet Body: has Base Push field<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Base Push field</font><br>";
                        ret = false;
                    }


                    // Only a missing SwitchViewOp clears ret; enter and exit get their own lines
                    // and other constants fall to the default case.
                    if(switchViewPush.hasSwitchViewOp()){
                        decInfo += "Packet Body: has SwitchViewOp field<br>";

                        MmBp.EmSwitchViewOp switchViewOp = switchViewPush.getSwitchViewOp();

                        switch (switchViewOp)
                        {

                            case ESVO_enter:
                                decInfo += "SwitchViewOp: enter view<br>";
                                break;
                            case ESVO_exit:
                                decInfo += "SwitchViewOp: exit view<br>";
                                break;
                            default:
                                decInfo += "SwitchViewOp: unsupport SwitchViewOp type<br>";
                                break;
                        }

                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no SwitchViewOp field</font><br>";
                        ret = false;
                    }


                    // Only a missing ViewId clears ret; two view ids are named and any other value
                    // only gets a plain line.
                    if(switchViewPush.hasViewId()){
                        decInfo += "Packet Body: has ViewId field<br>";

                        MmBp.EmViewId viewId = switchViewPush.getViewId();

                        switch (viewId)
                        {

                            case EVI_deviceChatView:
                                decInfo += "ViewId: deviceChatView<br>";
                                break;
                            case EVI_deviceChatHtmlView:
                                decInfo += "ViewId: deviceChatHtmlView<br>";
                                break;
                            default:
                                decInfo += "ViewId: unsupport ViewId type<br>";
                                break;
                        }
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no ViewId field</font><br>";
                        ret = false;

                    }

                } catch (InvalidProtocolBufferException e){
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    /*************************************************验证proto包数据******************************************
     *
     * ValidSwitchBackgroundPush:验证SwitchBackgroundPush
     *
     ****************************************************************************************/
    public boolean ValidSwitchBackgroundPush(byte[] packBody, int len)
    {
        // Requires BasePush and SwitchBackgroundOp; other fields are not checked.
        boolean ret = true;
        byte[] switchBackgroundPushPack = null;

        if (packBody == null)
        {
            decInfo += "<font color='#ff0000'>Decode protobuf packet failed: empty packet body</font><br>";
            ret = false;
        }
        else
        {

            //解密
            if(mAES128.getAesMode()){
                try {
                    // A decrypt exception leaves the body null and skips the checks below.
                    switchBackgroundPushPack = mAES128.decrypt(packBody, mAES128.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;

                    decInfo += "<font color='#ff0000'>Decrypt faild!</font><br>";
                    Log.d(TAG, "Decrypt faild: decrypt initReq");
                }
            }
            else{
                switchBackgroundPushPack = packBody;
            }

            if(switchBackgroundPushPack != null){
                try {
                    // A parse failure is caught below and clears ret.
                    MmBp.SwitchBackgroudPush switchBackgroundPush = MmBp.SwitchBackgroudPush.parseFrom(switchBackgroundPushPack);

                    //判断BasePush
                    if(switchBackgroundPush.hasBasePush()){
                        decInfo += "Packet Body: has Base Push field<br>";
                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no Base Push field</font><br>";
                        ret = false;
                    }


                    // The three named operations each get a line, and any other constant falls to
                    // the default line without clearing ret.
                    if(switchBackgroundPush.hasSwitchBackgroundOp()){
                        decInfo += "Packet Body: has SwitchBackgroundOp field<br>";

                        MmBp.EmSwitchBackgroundOp switchBackground = switchBackgroundPush.getSwitchBackgroundOp();

                        switch (switchBackground)
                        {
                            case ESBO_enterBackground:
                                decInfo += "SwitchBackgroundOp: enter background<br>";
                                break;
                            case ESBO_enterForground:
                                decInfo += "SwitchBackgroundOp: enter forground<br>";
                                break;
                            case ESBO_sleep:
                                decInfo += "SwitchBackgroundOp: sleep<br>";
                                break;
                            default:
                                decInfo += "SwitchBackgroundOp: unsupport SwitchBackgroundOp type<br>";
                                break;
                        }

                    }
                    else{
                        decInfo += "<font color='#ff0000'>Packet Body: has no SwitchBackgroundOp field</font><br>";
                        ret = false;
                    }

                } catch (InvalidProtocolBufferException e){
                    ret = false;
                    decInfo +="<font color='#ff0000'>InvalidProtocolBufferException: </font><br>" +
                            e.getMessage() + "<br>";
                    e.printStackTrace();
                }
            }
        }

        // ret is false when the body was null, a required field was missing or the parse failed; a
        // decrypt exception alone leaves it true.
        return ret;
    }

}
