package com.obrotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.util.Rc4Cipher;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The packets go to 127.0.0.1 (the obrotix.broadcast setting in the pom); their lengths carry the
 * data.
 */
public class BroadcastSenderTest {

    private static final byte[] SSID = "home-wifi".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PASSWORD = "secret-123".getBytes(StandardCharsets.UTF_8);
    private static final byte[] XOR = {0x11, 0x22};

    @After
    public void stop() throws InterruptedException {
        BroadcastSender.getInstance().stop();
        // a stopped loop ends after the round it is in
        Thread.sleep(300);
        BroadcastSender.getInstance().setCompatMode(false);
    }

    /** The lengths of one whole round, from the first sync packet on. */
    private static List<Integer> oneRound(DatagramSocket socket) throws IOException {
        List<Integer> lengths = new ArrayList<>();
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        boolean synced = false;
        while (true) {
            socket.receive(packet);
            int length = packet.getLength();
            if (length == 1450 || length == 1450 - 1280) {
                if (synced && lengths.size() > 3) {
                    return lengths;
                }
                synced = true;
                lengths.clear();
            }
            if (synced) {
                lengths.add(length);
            }
        }
    }

    private static List<Integer> send(boolean compat, String key) throws IOException {
        // The socket is bound before the sender starts. The 5000 ms timeout makes oneRound fail
        // with SocketTimeoutException instead of hanging.
        try (DatagramSocket socket = new DatagramSocket(50000, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            BroadcastSender.getInstance().setCompatMode(compat);
            BroadcastSender.getInstance().send(SSID, PASSWORD, XOR, key, 1);
            List<Integer> round = oneRound(socket);
            BroadcastSender.getInstance().stop();
            return round;
        }
    }

    @Test
    public void theLengthsCarryTheEncryptedSegmentsAndTheirChecksum() throws IOException {
        List<Integer> round = send(false, "k3y");
        // In normal mode the sync 1450 is followed by 1451 and 1452.
        assertEquals(Integer.valueOf(1451), round.get(1));
        assertEquals(Integer.valueOf(1452), round.get(2));
        List<Integer> bytes = new ArrayList<>();
        int step = 1;
        // From index 3 on, lengths from 1281 to 1535 are skipped. Each other length is
        // step*256+byte, and the step cycles 1, 2, 3, 4. For example, 2*256+9 = 521 gives step 2
        // and byte 9.
        for (int i = 3; i < round.size(); i++) {
            int code = round.get(i);
            if (code > 1280 && code < 1280 + 256) {
                continue;
            }
            assertEquals(step, code / 256);
            bytes.add(code % 256);
            step = step == 4 ? 1 : step + 1;
        }
        // 3 header bytes + 9 SSID + 10 password + 2 XOR + 2 checksum = 26. Both the first byte and
        // the decoded count must equal it.
        int total = 3 + SSID.length + PASSWORD.length + XOR.length + 2;
        assertEquals(total, (int) bytes.get(0));
        assertEquals(total, bytes.size());
        assertEquals(SSID.length, (int) bytes.get(1));
        byte[] ssid = new byte[SSID.length];
        for (int i = 0; i < ssid.length; i++) {
            ssid[i] = (byte) (int) bytes.get(3 + i);
        }
        // The SSID bytes start at index 3. Running RC4 again with the same key turns them back
        // into the plain SSID.
        assertArrayEquals(SSID, Rc4Cipher.encrypt(ssid, "k3y"));
        int sum = 0;
        // The checksum is the sum of the first total-2 bytes, cut to 16 bits and stored high byte
        // first in the last two bytes.
        for (int i = 0; i < total - 2; i++) {
            sum += bytes.get(i);
        }
        assertEquals(sum & 0xFFFF, bytes.get(total - 2) * 256 + bytes.get(total - 1));
    }

    @Test
    public void compatModeShiftsTheLengths() throws IOException {
        // Compat mode with an empty key: the sync is 170, and the next lengths hold step 1 with
        // the total (256+26 = 282), then step 2 with the SSID length (512+9 = 521). Every length
        // is at least 64.
        List<Integer> round = send(true, "");
        assertEquals(Integer.valueOf(1450 - 1280), round.get(0));
        assertEquals(Integer.valueOf(256 + 3 + SSID.length + PASSWORD.length + XOR.length + 2), round.get(3));
        assertEquals(Integer.valueOf(256 * 2 + SSID.length), round.get(4));
        for (int length : round) {
            assertEquals(true, length >= 64);
        }
    }
}
