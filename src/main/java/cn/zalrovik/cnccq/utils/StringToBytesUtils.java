/*
 * Encodes a string as UTF-8 into a fixed-width field; a cut can split a multi-byte character.
 */
package cn.zalrovik.cnccq.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 字符串转定长字节数组
 */
public class StringToBytesUtils {

    /**
     * 返回恰好length个字节：字符串的字节在前，不足补0，超长截断
     */
    public static byte[] stringToBytes(String str, int length) {
        return Arrays.copyOf(str.getBytes(StandardCharsets.UTF_8), length);
    }
}
