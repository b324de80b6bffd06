/*
 * Applies RC4 to a byte array using a string key. buildKeyState runs the key schedule over a
 * 256-entry permutation, and transform walks that permutation to produce keystream bytes. These
 * are XORed into a new array of the same length. Since XOR undoes itself, the same call with the
 * same key both encrypts and decrypts.
 */
package com.util;

/**
 * @Description: 配网广播包的RC4加密工具包
 */


public class Rc4Cipher {
    /**
     * @param content 输入字节数组
     * @param secKey  密钥
     * @return RC4处理后的字节数组，参数为空时返回null
     * @description RC4加密
     */
    public static byte[] encrypt(byte[] content, String secKey) {
        // An empty key is turned away here, so buildKeyState always receives at least one key
        // byte.
        if (content != null && secKey != null && secKey.length() > 0) {
            return transform(content, secKey);
        } else {
            return null;
        }
    }


    private static byte[] buildKeyState(String keyStr) {
        // Uses the platform default charset, so the key bytes for non-ASCII keys depend on it.
        byte[] bKey = keyStr.getBytes();
        byte[] S = new byte[256];

        for (int i = 0; i < 256; i++) {
            S[i] = (byte) i;
        }

        int j = 0;
        int keyIndex = 0;
        int N = 256;

        if (bKey != null && bKey.length != 0) {

            for (int i = 0; i < N; i++) {
                j = j + (bKey[keyIndex] & 0xFF) + (S[i] & 0xFF) & 0xFF;
                byte swap = S[i];
                S[i] = S[j];
                S[j] = swap;
                keyIndex = (keyIndex + 1) % bKey.length;
            }
        } else {
            S = null;
        }
        return S;
    }

    private static byte[] transform(byte[] content, String key) {
        int i = 0;
        int j = 0;
        // The state is rebuilt on every call, so separate calls never share a keystream position.
        byte[] S = buildKeyState(key);
        byte[] cipherText = new byte[content.length];
        for (int k = 0; k < content.length; k++) {
            i = i + 1 & 0xFF;
            j = j + (S[i] & 0xFF) & 0xFF;
            byte swap = S[i];
            S[i] = S[j];
            S[j] = swap;
            int t = (S[i] & 0xFF) + (S[j] & 0xFF) & 0xFF;
            cipherText[k] = ((byte) (S[t] ^ content[k]));
        }
        return cipherText;
    }

}
