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
    private static byte[] sendBuffer = new byte[128];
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
     * @param keyS     RC4密钥，为空时不加密
     * @param dealy    发送间隔（毫秒）
     */
    public void send(byte[] ssid, byte[] password, byte[] keyXor, String keyS, final int dealy) {
        int i = 0;
        int checkSum = 0;
        try {
            // The setting obrotix.broadcast points the packets elsewhere (this machine, in tests).
            broadcastAddress = InetAddress.getByName(System.getProperty("obrotix.broadcast", "255.255.255.255"));
        } catch (Exception localUnknownHostException) {
            localUnknownHostException.printStackTrace();
        }
        int z = 0;
        if (ResultNotifier.isAllNonEmpty(keyS)) {
            this.segmentOne = Rc4Cipher.encrypt(ssid, keyS);
            this.segmentTwo = Rc4Cipher.encrypt(password, keyS);
            this.segmentThree = Rc4Cipher.encrypt(keyXor, keyS);
        } else {
            this.segmentOne = ssid;
            this.segmentTwo = password;
            this.segmentThree = keyXor;
        }
        /////////////////////////////////init packet/////////////////////////////
        sendBuffer[z] = (byte) (3 + segmentOne.length + segmentTwo.length + segmentThree.length + 2);
        z++;
        sendBuffer[z] = (byte) (segmentOne.length);
        z++;
        sendBuffer[z] = (byte) (segmentTwo.length);
        z++;
        for (i = 0; i < segmentOne.length; i++, z++) {
            sendBuffer[z] = segmentOne[i];
        }
        for (i = 0; i < segmentTwo.length; i++, z++) {
            sendBuffer[z] = segmentTwo[i];
        }
        for (i = 0; i < segmentThree.length; i++, z++) {
            sendBuffer[z] = segmentThree[i];
        }
        for (i = 0; i < z; i++) {
            checkSum += (sendBuffer[i] & 0xFF);
        }
        checkSum &= 0xFFFF;

        sendBuffer[z] = ((byte) (checkSum >> 8));
        z++;
        sendBuffer[z] = ((byte) (checkSum & 0xFF));
        BroadcastSender.this.stopRequested = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop(dealy);
            }
        }).start();
    }

    /**
     * 配网广播循环发送
     *
     */
    private void sendLoop(int dealy) {
        while (!stopRequested) {
            try {
                int step = 1;
                int code = 0;
                destPort = port;
                sendPacket(syncLengthA, dealy);
                sendPacket(syncLengthB, dealy);
                sendPacket(syncLengthC, dealy);
                for (int j = 0; j < sendBuffer[0]; j++) {
                    packetCode = 256 * step + (sendBuffer[j] & 0xFF);
                    sendPacket(packetCode, dealy);

                    if (j % 4 == 3) {
                        code++;
                        packetCode = 1280 + code;
                        sendPacket(packetCode, dealy);
                    }
                    step++;
                    if (step == 5) {
                        step = 1;
                    }
                }
            } catch (Exception localException) {
                localException.printStackTrace();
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
     * @param dealy      发送后的等待时间（毫秒）
     */
    private void sendPacket(int packetCode, int dealy) {
        DatagramSocket localDatagramSocket = null;
        try {
            localDatagramSocket = new DatagramSocket();
            localDatagramSocket.setBroadcast(true);

            int code = packetCode;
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

            localDatagramSocket.send(this.packet);

            Thread.sleep(dealy);
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            if (localDatagramSocket != null) {
                localDatagramSocket.close();
            }
        }
    }

    public void stop() {
        stopRequested = true;
    }
}
