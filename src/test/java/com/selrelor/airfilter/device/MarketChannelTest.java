/*
 * Builds fake package files that end in a channel block and checks how MarketChannel reads them.
 * The channel must come from that block and be cached in a static field. A default must come back
 * when the magic is wrong or the length is zero.
 */
package com.selrelor.airfilter.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MarketChannelTest {

    private static final byte[] MAGIC = "!ZXK!".getBytes(StandardCharsets.US_ASCII);

    @After
    public void forget() {
        // The cache is static, so it is cleared after each test to keep one test's channel out of
        // the next.
        MarketChannel.channel = null;
    }

    private File packageFile(byte[] channel, int length, byte[] magic) throws IOException {
        File file = File.createTempFile("app", ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("PK-the-package-body".getBytes(StandardCharsets.US_ASCII));
            out.write(channel);
            // Two-byte little-endian length: for the 5-byte "C_123" this writes 5, then 0.
            out.write(new byte[]{(byte) length, (byte) (length >> 8)});
            out.write(magic);
        }
        return file;
    }

    private String channelOf(File file) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().publicSourceDir = file.getPath();
        // Clears the cache so the file just pointed at is read rather than an earlier result
        // returned.
        MarketChannel.channel = null;
        return MarketChannel.getChannel(app);
    }

    @Test
    public void channelComesFromTheTaggedBlockOnceElseTheDefault() throws IOException {
        byte[] channel = "C_123".getBytes(StandardCharsets.UTF_8);
        assertEquals("C_123", channelOf(packageFile(channel, channel.length, MAGIC)));
        // No reset here, so the cached "C_123" wins over the new default argument.
        assertEquals("C_123", MarketChannel.getChannel(RuntimeEnvironment.getApplication(), "other"));

        // A magic that differs in one byte, or a length of zero as below, yields the default
        // "C_000".
        assertEquals("C_000", channelOf(packageFile(channel, channel.length, "!ZXQ!".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("C_000", channelOf(packageFile(channel, 0, MAGIC)));
    }
}
