/*
 * Converts a hex string to bytes, two characters per byte, upper-casing first so lower-case digits
 * work. Null or empty input returns null.
 */
package com.util;

/**
 * @Description: 二进制转换工具类
 */

public class HexUtils {
    public static byte[] hexToBytes(String hexString) {
        if (!(hexString == null||hexString .equals(""))) {
            hexString = hexString.toUpperCase();
            // Only whole pairs are read, so an odd final character is dropped: "ABC" gives the
            // single byte 0xAB.
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
            }
            return d;
        }
        return null;
    }

    public static byte hexCharToNibble(char a) {
        String hexChars = "0123456789ABCDEF";
        return (byte) hexChars.indexOf(a);
    }
}
