/*
 * Splits a byte payload into fixed-size chunks so it can be sent over a BLE characteristic one
 * piece at a time. setData copies the payload and resets the read window. Each getDataChunk call
 * returns the next slice and moves the front pointer toward the rear pointer. The count and
 * position getters are derived from those same pointers.
 */
package com.example.airsync_test.simpleble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 对 BLE 大数据传输, 做数据分块处理的工具类.
 * <p>data: 需要传输的原始数据.</p>
 * <p>splitChunkSize: 单次传输分块大小.</p>
 * <p>splitCount: 分块总数量.</p>
 * <p>currentSplitNum: 当前分块序号.</p>
 */
public class BLEDataSplitManager {
    private int mSplitChunkSize;        // 分块大小
    private byte[] mData;               // 需要发送的全部数据

    private int mFrontPosition;         // 数据截断的前指针, 指向数据截取的起始字节 [0 ~ mRearPosition]
    private int mRearPosition;          // 数据截断的后指针, 指向数据截取的末尾字节 [mFrontPosition ~ mData.length]

    private BluetoothGattCharacteristic mCharacteristic;

    public BLEDataSplitManager(int splitChunkSize) {
        mSplitChunkSize = splitChunkSize;
        mData = null;
        mFrontPosition = 0;
        mRearPosition = 0;
    }

    public byte[] getData() {
        return mData;
    }

    public int getSplitCount() {
        // Needs non-null data and a nonzero chunk size; it rounds up, so 45 bytes at size 20 give
        // 3, 40 bytes give 2 and an empty payload 0, as many as getDataChunk delivers.
        return (mData.length + mSplitChunkSize - 1) / mSplitChunkSize;
    }

    public int getCurrentSplitNum() {
        // Read from the front pointer, so it reports 2 as soon as the first 20-byte chunk is taken
        // with size 20.
        return (mFrontPosition / mSplitChunkSize) + 1;
    }

    public int getSplitChunkSize() {
        return mSplitChunkSize;
    }

    /**
     * 设置的是需要发送的总数据, 可以比 mSplitChunkSize 长
     * 如果不重置数据, 就不会重新取数据
     *
     * @param data 你想发送的整段数据
     */
    public void setData(byte[] data) {
        if (data == null) {
            mData = null;
            mRearPosition = 0;
            mFrontPosition = 0;
        } else {
            mData = new byte[data.length];
            // Copying keeps later edits to the caller's array out of the pending chunks.
            System.arraycopy(data, 0, mData, 0, data.length);
            mRearPosition = data.length;
            mFrontPosition = 0;
        }
    }

    // 取一个数据分块 (建议每次发送一个分块后, 再获取一个分块用于下次发送)
    public byte[] getDataChunk() {
        // Zero once every byte is taken or no data is set; 45 bytes at size 20 yields 20, 20, 5,
        // then null.
        int ChunkSize = mRearPosition - mFrontPosition;         // 剩余数据块
        byte[] singleChunk = null;                              // 即将发送的数据分块

        if (ChunkSize == 0) {           // 数据取完了
            singleChunk = null;
        } else if (ChunkSize >= mSplitChunkSize) {
            singleChunk = new byte[mSplitChunkSize];
            System.arraycopy(mData, mFrontPosition, singleChunk, 0, mSplitChunkSize);
            mFrontPosition += mSplitChunkSize;
        } else if (ChunkSize < mSplitChunkSize) {        // 不需要分块, 剩余数据全部打包发送
            singleChunk = new byte[ChunkSize];
            System.arraycopy(mData, mFrontPosition, singleChunk, 0, ChunkSize);
            mFrontPosition += ChunkSize;
        }
        return singleChunk;
    }

    public void setBluetoothGattCharacteristic(BluetoothGattCharacteristic mCharacteristic) {
        this.mCharacteristic = mCharacteristic;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return mCharacteristic;
    }

}
