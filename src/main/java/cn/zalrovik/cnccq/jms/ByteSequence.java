/*
 * Holds a message body's bytes; the constructor takes length from the array, so null throws
 * NullPointerException.
 */
package cn.zalrovik.cnccq.jms;

/**
 * 消息体字节
 */
public class ByteSequence {

    public byte[] data;

    public int length;

    public ByteSequence(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
