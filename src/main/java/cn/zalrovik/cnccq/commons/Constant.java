/*
 * Holds shared string and size constants used when building request headers. Each one is a fixed
 * public static final field.
 */
package cn.zalrovik.cnccq.commons;

public class Constant {

    public static final String RANDOM_KEY = "randomID";

    /**
     * 消费者请求包头的总长度
     * headLen + bodyLen = 704
     */
    public static final int CONSUMER_HEADER_LENGTH = 704;

    /**
     * Equals CONSUMER_HEADER_LENGTH minus 8 (704 − 696).
     */
    public static final int CONSUMER_HEADER_BODY_BIT = 696;

    /**
     * Producer counterpart, 120 less than the consumer's 696. It has no matching total-length
     * constant.
     */
    public static final int PRODUCER_HEADER_BODY_BIT = 576;

    /**
     * 包头结构，发送时，包体长度大小为4个字节
     */
    public static final int HEADER_BODY_LENGTH_4 = 4;

    /**
     * 包头结构，发送时，包体长度大小为64个字节
     */
    public static final int HEADER_BODY_LENGTH_64 = 64;

    /**
     * 包头结构，发送时，包体长度大小为16个字节
     */
    public static final int HEADER_BODY_LENGTH_16 = 16;

    /**
     * 包头结构，发送时，包体长度大小为12个字节
     */
    public static final int HEADER_BODY_LENGTH_12 = 12;

    /**
     * 包头结构，发送时，包体长度大小为196个字节
     */
    public static final int HEADER_BODY_LENGTH_196 = 196;

    /**
     * 包头结构，发送时，包体长度大小为104个字节
     */
    public static final int HEADER_BODY_LENGTH_104 = 104;

    /**
     * 包头结构，发送时，包体长度大小为264个字节
     */
    public static final int HEADER_BODY_LENGTH_264 = 264;

    /**
     * 包头结构，发送时，包体长度大小为132个字节
     */
    public static final int HEADER_BODY_LENGTH_132 = 132;

}
