/*
 * Holds the AES-128 keys and device identity as static state behind a lazily created singleton,
 * and wraps the JCA AES/CBC/PKCS7Padding cipher using the BouncyCastle provider. The two-argument
 * encrypt and decrypt use the key bytes as the IV as well, and encryptSessionKey and decodeAesSign
 * build on them with the stored aesKey. decodeAesSign splits a decrypted sign into ran, seq and a
 * received CRC, recomputes CRC32 over deviceId plus ran and seq, and keeps the parts in instance
 * fields for the getters. Keys, device fields and the mode flag are static, so they outlive
 * releaseInstance, which resets only the mode flag.
 */
package com.example.airsync_test;

import android.util.Log;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES 加解密算法实现类
 * 定义一个类，加解密全靠它
 */
public class AES128 {
	private static final String TAG = "AES128";
	
	/**
	 * 固定密钥和会话密钥
	 */
	private final static byte[] AES_KEY = {0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00
		                                  ,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00};
	private final static byte[] SESSION_KEY = {0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00
		                                  ,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00};

	//实例对象引用
	private static AES128 instance;  
	
	//密钥
	private static byte[] aesKey = AES_KEY;
    /**
     * The key fields start out referencing the default arrays and are replaced, not copied into,
     * by the setters, so getAesKey returns the same array as getDefaultAesKey until setAesKey
     * succeeds.
     */
    private static byte[] sessionKey =SESSION_KEY;

    /**
     * Filled by decodeAesSign from bytes 0-3 of the decrypted sign; being per instance, a new
     * instance after releaseInstance starts with zeros here.
     */
    private byte[] ran = new byte[4];	//扰动码
    /**
     * Filled from bytes 4-7 of the decrypted sign.
     */
    private byte[] seq = new byte[4];	//随机码
    /**
     * Filled from bytes 8-11 of the decrypted sign and compared as a string against the computed
     * CRC.
     */
    private byte[] iCrcResult = new byte[4];	//接受到数据包中的收到的效验值
    /**
     * The CRC32 value sits in the low 32 bits of the long; getCrcResult reports it in hex.
     */
    private long crc32Result;	//crc32效验后得到的结果
    //密钥算法
    public static final String KEY_ALGORITHM="AES";
    //加解密算法/工作模式/填充方式 
    public static final String CIPHER_ALGORITHM="AES/CBC/PKCS7Padding";
    //deviceId默认为WeChatBluetoothDevice
    private static final String DEVICE_ID = "WeChatBluetoothDevice";
    //deviceType默认为WeChatDev
    private static final String DEVICE_TYPE = "WeChatDev";
    //default deviceId
    public static byte[] deviceId = DEVICE_ID.getBytes();
    //deafult deviceType
    public static byte[] deviceType = DEVICE_TYPE.getBytes();
    //是否启动加密功能，默认不启动
    private static boolean enableAesMode = false;
    /**
     * 私有化构造函数
     */
    private AES128(){
    	
    }
    /**
     * 获取AES128单例对象
     * @return	单例引用
     */
    public static AES128 getInstance(){  
        // Creates the instance on the first call and returns that same object until
        // releaseInstance clears the reference.
        if (instance == null) {  
            instance = new AES128();  
        }   
        return instance;  
    } 
    /**
     * 释放实例对象
     */
    public static void releaseInstance(){
    	if (instance != null) {
    		// Only the instance and the mode flag are reset; keys, deviceId and deviceType are
    		// static and keep their set values for the next instance.
    		instance = null;
    		enableAesMode = false;
    	}
    }
    /**
     * 设置密钥
     * @param iAesKey 密钥
     * @return 设置结果，true设置成功，false设置失败
     */
    public boolean setAesKey(byte[] iAesKey){
    	boolean rc = false;
    	// Only exactly 16 bytes are accepted, the AES-128 key size, which the two-argument encrypt
    	// and decrypt also need as IV length; the caller's array is kept by reference.
    	if ((iAesKey != null) && (iAesKey.length == 16)){
    		aesKey = iAesKey;
    		rc = true;
    	}
    	return rc;
    }
    /**
     * 设置DeviceId
     * @param iDeviceId 输入的DeviceId
     * @return 设置结果，true设置成功，false设置失败
     */
    public boolean setDeviceId(byte[] iDeviceId){
    	boolean rc = false;
    	// Any non-empty array is accepted; null or empty leaves the previous value and returns
    	// false.
    	if ((iDeviceId != null) && (iDeviceId.length != 0)) {
			deviceId = iDeviceId;
			rc = true;
		}
    	return rc;
    }
    /**
     * 设置DeviceType
     * @param iDeviceType 输入的DeviceType
     * @return 设置结果，true表示成功，false表示失败
     */
    public boolean setDeviceType(byte[] iDeviceType){
    	boolean rc = false;
    	if ((iDeviceType != null) && (iDeviceType.length != 0)) {
    		deviceType = iDeviceType;
    		rc = true;
		}
    	return rc;
    }
    /**
     * 设置会话密钥
     * @param iSesionKey 输入的会话密钥
     * @return 设置结果，true设置成功，false设置失败
     */
    public boolean setSessionKey(byte[] iSesionKey){
    	boolean rc = false;
    	// Unlike setAesKey, any non-empty length passes; encryptSessionKey pads it, e.g. a 16-byte
    	// key encrypts to 32 bytes because PKCS7 adds a full block.
    	if ((iSesionKey !=null) && (iSesionKey.length != 0)) {
			sessionKey = iSesionKey;
			rc = true;
		}
    	return rc;
    }
    /**
     * 获取DeviceId
     * @return
     */
    public byte[] getDeviceId(){
    	return deviceId;
    }
    /**
     * 获取DeviceType
     * @return
     */
    public byte[] getDeviceType(){
    	return deviceType;
    }
    /**
     * 获取设置的密钥或者默认密钥
     * @return 密钥
     */
    public byte[] getAesKey(){
    	return aesKey;
    }
    /**
     * 获取设置的会话密钥或者默认会话密钥
     * @return
     */
    public byte[] getSessionKey(){
    	return sessionKey;
    }
    /**
     * 获取默认密钥
     * @return 默认密钥
     */
    public byte[] getDefaultAesKey(){
    	return AES_KEY;
    }
    /**
     * 获取默认会话密钥
     * @return
     */
    public byte[] getDefaultSessionKey(){
    	return SESSION_KEY;
    }
    /**
     * 设置是否启动加密模式
     * @param enable true为启动加密模式，false为不启动加密模式
     */
    public void setEnableAesMode(boolean enable){
    	// The flag is only stored here; callers read it through getAesMode, and releaseInstance
    	// resets it to false.
    	enableAesMode = enable;
    }
    /**
     * 获取加密模式
     * @return true表示数据包已启动加密模式，false表示数据包未启动加密模式
     */
    public boolean getAesMode(){
    	return enableAesMode;
    }
   /**
    *  MD5
    * @param deviceType 设备类型
    * @param deviceId Id
    * @return MD5计算结果
    * @throws Exception 
    */
    public byte[] MD5(byte[] deviceType,byte[] deviceId) throws Exception{ 
            byte[] md5Bytes = null;
            
            // Returns null when either input is null; otherwise deviceType bytes then deviceId
            // bytes are hashed, e.g. the default 9-byte type and 21-byte id form a 30-byte input
            // giving a 16-byte digest.
            if ((deviceType != null) && (deviceId != null)) {
                byte[] all = new byte[deviceType.length + deviceId.length];
		        System.arraycopy(deviceType, 0, all, 0, deviceType.length);
		        System.arraycopy(deviceId, 0, all, deviceType.length, deviceId.length);
		        MessageDigest mdTmp = MessageDigest.getInstance("MD5");
		        mdTmp.update(all);
		        md5Bytes = mdTmp.digest();
			}
 
            return md5Bytes; 
        } 
    /**
     * 生成密钥
     * @param seed 密钥种子（通常为MD5结果）
     * @return 密钥
     * @throws Exception 
     */
    public byte[] generateKey(byte[] seed) throws Exception{
    	// addProvider does nothing when BouncyCastle is already installed, so repeated calls do
    	// not stack providers.
    	Security.addProvider(new BouncyCastleProvider());
        KeyGenerator kgen = KeyGenerator.getInstance(KEY_ALGORITHM);
        //此处 默认生成的是128位密钥
        // 初始化此密钥生成器，使其具有确定的密钥大小。
        //使用以种子初始化的随机源
        kgen.init(128,new SecureRandom(seed));
        //生成一个密钥
        SecretKey skey = kgen.generateKey();
        // Returns the raw 16 bytes of the 128-bit key.
        return skey.getEncoded();
    }

    /**
     * 设置初始化向量
     * @param iv 输入的初始化向量
     * @return 初始化向量
     * @throws Exception 
     */
    public AlgorithmParameters generateIV(byte[] iv) throws Exception{
	    AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
	    // AES in CBC mode rejects these parameters at cipher init unless the array is 16 bytes
	    // long.
	    params.init(new IvParameterSpec(iv));
	    return params;  
    }
    /**
     * Generate symmetric keys
     * Convert the byte [] keys generated above to the specified symmetric keys
     * @param keyBytes keys
     * @return symmetric keys
     * @throws Exception
     */
    public static Key convertToKey (byte[] keyBytes) throws Exception{   
    	
        //key
    	return new SecretKeySpec (keyBytes, KEY_ALGORITHM);
    }
    /**
     * AES加密
     * @param data 需要加密的数据
     * @param keyBytes 密钥
     * @param paras 初始向量
     * @return 加密后的数据
     * @throws Exception
     */
    public byte[] encrypt(byte[] data, byte[] keyBytes, AlgorithmParameters paras) throws Exception{
     
        // Any length is wrapped here; cipher.init rejects lengths that are not AES key sizes.
        Key key = convertToKey (keyBytes);
        // 添加BouncyCastleProvider进去
        Security.addProvider(new BouncyCastleProvider());
        // Requested after BouncyCastle is added so that a provider resolving the PKCS7Padding name
        // is present.
        Cipher cipher = Cipher.getInstance (CIPHER_ALGORITHM);
         
        //初始化
        cipher.init (Cipher.ENCRYPT_MODE, key, paras);
        // doFinal resets the cipher to its initialized state after each call, so the two logged
        // calls and the returned one each process the whole data with the same key and IV and give
        // identical output.
        Log.d(TAG, "加密结果：" + Util.byteArray2HexString(
        		cipher.doFinal(data), cipher.doFinal(data).length));
          
        //按单部分操作加密或解密数据，或者结束一个多部分操作
        return cipher.doFinal(data);   
    }
    
    /**
     * AES加密，以密钥作为初始向量
     * @param data 需要加密的数据
     * @param keyBytes 密钥
     * @return 加密后的数据
     * @throws Exception
     */
    public byte[] encrypt(byte[] data,byte[] keyBytes) throws Exception{
    	//设置初始向量
    	AlgorithmParameters paras = generateIV(keyBytes);
    	// The same bytes serve as key and IV, so keyBytes must be 16 bytes for both roles.
    	Log.d(TAG, "初始向量： " + paras);
    	// keyBytes（指定密钥的字符串），convertToKey 转换为AES专用密钥
	    Key key = convertToKey (keyBytes);
        // 添加BouncyCastleProvider进去
        Security.addProvider(new BouncyCastleProvider());
	    //  生成专门对 AES 操作的对象
	    Cipher cipher = Cipher.getInstance (CIPHER_ALGORITHM);
	    //用于初始化此 Cipher
	    cipher.init (Cipher.ENCRYPT_MODE, key, paras);
	    Log.d(TAG, "加密结果：" + Util.byteArray2HexString(
	    		cipher.doFinal(data), cipher.doFinal(data).length));
	    //按单部分操作加密或解密数据，或者结束一个多部分操作
	    return cipher.doFinal(data);
    }
    
    /**
     * AES解密
     * @param encryptedData 需要解密的数据
     * @param keyBytes 密钥
     * @param paras 初始向量
     * @return 解密结果
     * @throws Exception
     */
    public byte[] decrypt(byte[] encryptedData,byte[] keyBytes, AlgorithmParameters paras) throws Exception{
        // Added before getInstance so the padding name resolves.
        Security.addProvider(new BouncyCastleProvider());
    
        Key key = convertToKey (keyBytes);   
        Cipher cipher = Cipher.getInstance (CIPHER_ALGORITHM);   
        cipher.init (Cipher.DECRYPT_MODE, key,paras);
        Log.d(TAG, "解密结果：" + Util.byteArray2HexString(
        		cipher.doFinal(encryptedData), cipher.doFinal(encryptedData).length));
        // Throws when the input is not a multiple of 16 bytes or the padding check fails, e.g.
        // after decrypting with a different key.
        return cipher.doFinal(encryptedData);   
    }

    /**
     * AES解密，以密钥作为初始向量
     * @param encryptedData 需要解密的数据
     * @param keyBytes 密钥
     * @return 解密结果
     * @throws Exception
     */
    public byte[] decrypt(byte[] encryptedData,byte[] keyBytes) throws Exception{
    	Security.addProvider(new BouncyCastleProvider());
		// The IV is the key itself, matching the two-argument encrypt, so only data encrypted that
		// way decrypts correctly here.
		AlgorithmParameters paras = generateIV(keyBytes);
    	Log.d(TAG, "初始向量： " + paras);
    	Key key = convertToKey (keyBytes);
    	Log.d(TAG, "获取Key： ");
	    //  生成专门对 AES 操作的对象
	    Cipher cipher = Cipher.getInstance (CIPHER_ALGORITHM);
	    Log.d(TAG, "获取对象： ");
	    cipher.init (Cipher.DECRYPT_MODE, key, paras);
	    Log.d(TAG, "解码器初始化： " + paras);
	    Log.d(TAG, "解密结果：" + Util.byteArray2HexString(
	    		cipher.doFinal(encryptedData), cipher.doFinal(encryptedData).length));
	    return cipher.doFinal(encryptedData);
    }
    
    /**
     * 解密收到数据包的AesSign
     * 对收到的数据包的AesSign使用的密钥进行解密
     * @param aesSign AesSign段
     * @return true（结果一致），false（结果不一致）
     */
    public boolean decodeAesSign(byte[] aesSign){
    	boolean rc = false;
    	Log.d(TAG, "DeviceId: " + Util.byteArray2HexString(deviceId, deviceId.length));
    	Log.d(TAG, "AesSign: " + Util.byteArray2HexString(aesSign,aesSign.length));
    	// A failed check skips decryption, leaves rc false and keeps the fields from the previous
    	// call.
    	if ((deviceId != null) && (aesSign != null) && (deviceId.length != 0)) {
    		
    		try {
	    		// Uses the static aesKey as both key and IV.
	    		byte[] decryptAesSign = decrypt(aesSign, aesKey);
				
	    		// Holds deviceId followed by ran and seq, e.g. the default 21-byte deviceId gives
	    		// a 29-byte CRC input.
	    		byte[] crcSrc = new byte[deviceId.length + 8];
	    		CRC32 crc32 = new CRC32();
	    		
	    		// A decrypted result shorter than 12 bytes makes arraycopy throw, which the catch
	    		// turns into false.
	    		System.arraycopy(decryptAesSign, 0, ran, 0, 4);
	    		Log.d(TAG, "AesSign-Ran: " + Util.byteArray2HexString(ran, ran.length));
	    		System.arraycopy(decryptAesSign, 4, seq, 0, 4);
	    		Log.d(TAG, "AesSign-Seq: " + Util.byteArray2HexString(seq, seq.length));
	    		System.arraycopy(decryptAesSign, 8, iCrcResult, 0, 4);
	    		Log.d(TAG, "AesSign-CRC32: " + Util.byteArray2HexString(iCrcResult, iCrcResult.length));

				//将目标设备的DeviceId和解密结果的扰动码和随机码连接
				System.arraycopy(deviceId, 0, crcSrc, 0, deviceId.length);
				System.arraycopy(decryptAesSign, 0, crcSrc, deviceId.length, 8);
				Log.d(TAG, "crcSrc: " + Util.byteArray2HexString(crcSrc,crcSrc.length));
				//crc32计算接受到数据包中的AesSign解密结果
				crc32.update(crcSrc);
				crc32Result = crc32.getValue();
				//crc32将收到的数据包中的AesSign进行解密得到的结果，与收到包中的CRC校验值比较
				String iCrc = Util.byteArray2String(iCrcResult, iCrcResult.length);
				Log.d(TAG, "iCrc32Result: " + Util.byteArray2String(iCrcResult, iCrcResult.length));
				Log.d(TAG, "crc32Result: " + Long.toHexString(crc32Result));
				// Long.toHexString yields lowercase with no leading zeros, e.g. CRC 0x0000ABCD
				// becomes "abcd", so a match needs the received bytes to convert to exactly that
				// form.
				if (iCrc.equals(Long.toHexString(crc32Result))) {
					rc = true;
				}
			} catch (Exception e) {
				// Any exception leaves rc false; parts copied before the failure stay in the
				// fields.
				e.printStackTrace();
				Log.d(TAG, "decrypt failed: " + e.getMessage());
			}
		}
    	return rc;
    }
    /**
     * 获取扰动码
     * @return 返回字符形式的扰动码，null表示获取失败
     */
    public String getRan(){
    	String strRan = null;
    	// Reflects the most recent decodeAesSign on this instance.
    	if (ran != null) {
			strRan = Util.byteArray2HexString(ran, ran.length);
		}
    	return strRan;
    }
    /**
     * 获取随机码
     * @return 返回字符形式的随机码，null表示获取失败
     */
    public String getSeq(){
    	String strSeq = null;
    	if (seq != null) {
    		strSeq = Util.byteArray2HexString(seq, seq.length);
		}
    	return strSeq;
    }
    /**
     * 获取CRC32校验值
     * @return 返回CRC32校验值，null表示获取失败
     */
    public String getICrcResult(){
    	String tmpCrc = null;
    	if (iCrcResult != null) {
			// Converted with byteArray2String as in the comparison in decodeAesSign, not with the
			// hex conversion used by getRan and getSeq.
			tmpCrc = Util.byteArray2String(iCrcResult, iCrcResult.length);
		}
    	return tmpCrc;
    }
    
    public String getCrcResult(){
    	// Returns "0" until decodeAesSign has computed a CRC on this instance.
    	return Long.toHexString(crc32Result);
    }
    /**
     * 对会话密钥进行加密
     * @return 加密后的会话密钥，null表示加密失败
     */
    public byte[] encryptSessionKey(){
    	byte[] encryptSessionKey = null;
    	
    	try {
			// Encrypts the static session key with aesKey as key and IV; any exception is
			// swallowed and null is returned.
			encryptSessionKey = encrypt(sessionKey, aesKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return encryptSessionKey;
    }
}
