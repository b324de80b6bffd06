/*
 * Encodes Wi-Fi provisioning data into the lengths of UDP broadcast datagrams rather than their
 * contents, so a listener can read it from packet sizes alone. send optionally RC4-encrypts the
 * three segments, frames them with a length header and checksum in the static sendBuffer, then
 * starts a thread running sendLoop. sendLoop repeats rounds of three sync lengths followed by
 * lengths for each frame byte until stop sets the volatile flag. sendPacket opens a new broadcast
 * socket for each datagram and sleeps the given delay after sending.
 */
package com.obrotix;

import com.util.ResultNotifier;
import com.util.Rc4Cipher;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * @Description: 配网工具包的配网广播包发送类
 */
public class BroadcastSender {

    private  byte[] segmentTwo = new byte[65];
    private  byte[] segmentOne = new byte[65];
    private  byte[] segmentThree = new byte[65];

    private static int syncLengthA = 1450;
    private static int syncLengthB = 1451;
    private static int syncLengthC = 1452;
    private static int port = 50000;
    /**
     * Holds the frame: total count, first and second segment lengths, the three segments, then the
     * 16-bit checksum.
     */
    private static byte[] sendBuffer = new byte[128];
    /**
     * Only the first code bytes are sent, so this array's contents never matter; the datagram
     * length alone carries the data.
     */
    private static byte[] packetBuffer = new byte[1500];
    private InetAddress broadcastAddress = null;
    private DatagramPacket packet = null;
    private static int packetCode;
    private static volatile boolean stopRequested;
    private int destPort = 0;
    private static BroadcastSender instance;
    private boolean compatMode;

    private BroadcastSender() {
        this.stopRequested = false;
    }

    public static BroadcastSender getInstance() {
        if (instance == null) {
            instance = new BroadcastSender();
        }
        return instance;
    }

    /**
     * 发送配网广播包
     *
     * @param ssid     第一段数据（ssid）
     * @param password 第二段数据（密码）
     * @param keyXor   第三段数据
     * @param rc4Key   RC4密钥，为空时不加密
     * @param delay    发送间隔（毫秒）
     */
    public void send(byte[] ssid, byte[] password, byte[] keyXor, String rc4Key, final int delay) {
        int i = 0;
        int checkSum = 0;
        try {
            // The setting obrotix.broadcast points the packets elsewhere (this machine, in tests).
            broadcastAddress = InetAddress.getByName(System.getProperty("obrotix.broadcast", "255.255.255.255"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int pos = 0;
        if (ResultNotifier.isAllNonEmpty(rc4Key)) {
            // Each segment gets its own fresh key schedule, so every one starts at the beginning
            // of the keystream; RC4 keeps lengths unchanged.
            this.segmentOne = Rc4Cipher.encrypt(ssid, rc4Key);
            this.segmentTwo = Rc4Cipher.encrypt(password, rc4Key);
            this.segmentThree = Rc4Cipher.encrypt(keyXor, rc4Key);
        } else {
            this.segmentOne = ssid;
            this.segmentTwo = password;
            this.segmentThree = keyXor;
        }
        /////////////////////////////////init packet/////////////////////////////
        sendBuffer[pos] = (byte) (3 + segmentOne.length + segmentTwo.length + segmentThree.length + 2);
        pos++;
        sendBuffer[pos] = (byte) (segmentOne.length);
        pos++;
        sendBuffer[pos] = (byte) (segmentTwo.length);
        pos++;
        for (i = 0; i < segmentOne.length; i++, pos++) {
            sendBuffer[pos] = segmentOne[i];
        }
        for (i = 0; i < segmentTwo.length; i++, pos++) {
            sendBuffer[pos] = segmentTwo[i];
        }
        for (i = 0; i < segmentThree.length; i++, pos++) {
            sendBuffer[pos] = segmentThree[i];
        }
        // The checksum covers everything written so far, including the three header bytes. It is
        // cut to 16 bits and stored high byte first.
        for (i = 0; i < pos; i++) {
            checkSum += (sendBuffer[i] & 0xFF);
        }
        checkSum &= 0xFFFF;

        sendBuffer[pos] = ((byte) (checkSum >> 8));
        pos++;
        sendBuffer[pos] = ((byte) (checkSum & 0xFF));
        // Cleared before the thread starts so that an earlier stop does not end the new loop at
        // once.
        stopRequested = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop(delay);
            }
        }).start();
    }

    /**
     * 配网广播循环发送
     *
     */
    private void sendLoop(int delay) {
        // The flag is checked only between rounds, so after stop the current round still finishes.
        while (!stopRequested) {
            try {
                int step = 1;
                int code = 0;
                destPort = port;
                sendPacket(syncLengthA, delay);
                sendPacket(syncLengthB, delay);
                sendPacket(syncLengthC, delay);
                for (int j = 0; j < sendBuffer[0]; j++) {
                    // Each byte is sent as 256 times a step cycling 1 to 4, plus its unsigned
                    // value. Byte 0x41 at j=0 gives 256+65 = 321, and at j=3 gives 1024+65 = 1089.
                    packetCode = 256 * step + (sendBuffer[j] & 0xFF);
                    sendPacket(packetCode, delay);

                    // After every fourth byte a marker of 1280 plus a running group number is
                    // sent: 1281 after the first group, 1282 after the second. The number restarts
                    // each round.
                    if (j % 4 == 3) {
                        code++;
                        packetCode = 1280 + code;
                        sendPacket(packetCode, delay);
                    }
                    step++;
                    if (step == 5) {
                        step = 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCompatMode(boolean compatMode) {
        this.compatMode = compatMode;
    }

    /**
     * 发送一个配网UDP广播包
     *
     * @param packetCode 编码值，作为广播包的长度发送
     * @param delay      发送后的等待时间（毫秒）
     */
    private void sendPacket(int packetCode, int delay) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);

            int code = packetCode;
            // Compat mode first subtracts 1280 from lengths above 1280, then adds 176 to lengths
            // below 64. Marker 1281 becomes 1, then 177. Sync length 1450 becomes 170. Data codes
            // run from 256 to 1279, so they are left unchanged.
            if (compatMode) {
                if (code > 1280) {
                    code = code - 1280;
                }
                if (code < 64) {
                    code = code + 176;
                }
            }

            this.packet = new DatagramPacket(packetBuffer,
                    code, this.broadcastAddress, this.destPort);

            socket.send(this.packet);

            // The sleep runs inside the try, so the socket is closed only after the delay.
            Thread.sleep(delay);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void stop() {
        stopRequested = true;
    }
}
