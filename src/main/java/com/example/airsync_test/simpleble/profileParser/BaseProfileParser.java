/*
 * Abstract base for the profile parsers: subclasses encode outgoing bytes and decode incoming
 * characteristic bytes, while toByteArray and parseFrom pass the whole object, shared fields
 * included, through Util.
 */
package com.example.airsync_test.simpleble.profileParser;

import android.util.Log;

import com.example.airsync_test.Util;

import java.io.Serializable;

public abstract class BaseProfileParser implements Serializable
{
    private static final  String TAG = BaseProfileParser.class.getName();
    public String mUuid;
    public int mProperty;
    public long mProfileType;

    public BaseProfileParser(){
    }

    public abstract byte[] createSendDeviceData();
    public abstract boolean parseFromRecvData(String characteristicUuid, byte[] recvDeviceData);

    public byte[] toByteArray()
    {
        return Util.object2bytes(this);
    }

    public static Object parseFrom(byte[] data){
        Object result = null;
        // Null or empty input yields null after a log entry, so callers must check before casting
        // the result.
        if(data != null && data.length > 0){
            result = Util.bytes2object(data);
        }else{
            Log.e(TAG, "data input error");
        }
        return result;
    }
}
