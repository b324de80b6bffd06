/*
 * Finds the app's distribution channel by reading a string stored at the very end of the installed
 * APK file. getChannel caches the result in a static field under the class lock, so the file is
 * read again only while that field is still null. readChannel gets the APK path from
 * ApkCommentReader through reflection on an Android Context, then parses the trailer, and uses the
 * default channel when any step throws. From the end of the file backwards, the trailer is five
 * magic bytes, a two-byte little-endian length, and that many bytes of UTF-8 text.
 */
package com.selrelor.airfilter.device;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MarketChannel {
    private static final String tag = MarketChannel.class.getSimpleName();

    /*
     * 配置渠道名称
     */
    public static String channel;

    public static String getChannel(Object context) {
        return getChannel(context, "C_000");
    }

    /**
     * 根据Context获取渠道名称
     *
     * @param context
     *            Context
     * @param defaultChannel
     *            默认channel
     * @return String channel
     */
    public synchronized static String getChannel(Object context,
                                                 String defaultChannel) {
        // Only the first call that fills the cache applies its default; later calls get the cached
        // value whatever default they pass. A null default leaves the cache empty, so the next
        // call reads the file again.
        if (channel == null) {
            MarketInfo info = readChannel(context, defaultChannel);
            channel = info.market;
        }
        return channel;
    }

    /**
     * 读取渠道
     *
     * @param context
     *            Context
     * @param defaultChannel
     *            默认channel
     * @return MarketInfo
     */
    private static MarketInfo readChannel(Object context, String defaultChannel) {
        String channel = null;
        Exception exception = null;
        try {
            String apkPath = ApkCommentReader.getApkPath(context);
            File file = new File(apkPath);
            // Exceptions from the path lookup or the read are kept only for MarketInfo; getChannel
            // keeps just the market string.
            channel = ApkCommentReader.readComment2(file);
        } catch (Exception e) {
            exception = e;
        }

        if (channel == null) {
            channel = defaultChannel;
        }

        return new MarketInfo(channel,exception);
    }

    public static class ApkCommentReader {

        static final byte[] MAGIC = {0x21, 0x5a, 0x58, 0x4b, 0x21};// !ZXK!

        /**
         * Android classes are looked up by name, so the caller may pass any Object. An Object
         * without getApplicationInfo makes this throw, and readChannel then uses the default. The
         * path falls back from publicSourceDir to sourceDir to getPackageCodePath, each tried only
         * while the previous one is null.
         */
        private static String getApkPath(Object context) throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
            Class<?> Context = Class.forName("android.content.Context");
            Class<?> ApplicationInfo = Class.forName("android.content.pm.ApplicationInfo");
            Method getApplicationInfo = Context.getMethod("getApplicationInfo");
            Object applicationInfo = getApplicationInfo.invoke(context);
            Field publicSourceDir = ApplicationInfo.getField("publicSourceDir");
            String apkPath = (String) publicSourceDir.get(applicationInfo);


            if (null==apkPath){
                Field sourceDir = ApplicationInfo.getField("sourceDir");
                apkPath = (String) sourceDir.get(applicationInfo);
            }

            if (null==apkPath) {
                Method getPackageCodePath = Context.getMethod("getPackageCodePath");
                apkPath = (String) getPackageCodePath.invoke(context);
            }

            return apkPath;
        }

        private static boolean hasMagic(byte[] b) {
            // The length must match exactly; readComment always passes an array of MAGIC.length,
            // so the byte loop decides.
            if (b.length == MAGIC.length) {
                for (int i = 0; i < MAGIC.length; ++i) {
                    if (b[i] != MAGIC[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        private static short readLittleEndianShort(DataInput data)
                throws IOException {
            byte[] bytes = new byte[2];
            data.readFully(bytes);
            // Example: the bytes 0x10, 0x00 read as 16.
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    .getShort(0);
        }

        public static String readComment(File file) throws IOException {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                long fileSize = raf.length();
                byte[] magicPattern = new byte[MAGIC.length];
                // Example: for a 1000-byte file, the magic is read at 995 to 999 and the length at
                // 993 to 994. A length of 16 then means the text is read at 977 to 992.
                long magicPosition = fileSize - MAGIC.length;

                raf.seek(magicPosition);
                raf.readFully(magicPattern);
                if (!hasMagic(magicPattern)) {
                    throw new IOException(
                            "zip comment magic bytes not found");
                }

                long commentLengthPosition = magicPosition - 2;
                raf.seek(commentLengthPosition);
                short metaContentLength = readLittleEndianShort(raf);
                // Zero is rejected, and so is any stored value above 32767, which the signed short
                // turns negative.
                if (metaContentLength <= 0) {
                    throw new IOException("zip comment content not found");
                }

                raf.seek(commentLengthPosition - metaContentLength);

                byte[] meta = new byte[metaContentLength];
                raf.readFully(meta);

                return new String(meta, "UTF-8");


            } finally {
                // The file is closed on every path, including the IOExceptions thrown above.
                if (raf != null) {
                    raf.close();
                }
            }
        }

        public static String readComment2(File file) throws IOException {
            return readComment(file);
        }
    }

    /**
     * error is set exactly when reading failed, and market then holds the default channel.
     */
    public static class MarketInfo {
        public final String market;
        public final Exception error;

        public MarketInfo(String market, Exception error) {
            this.market = market;
            this.error = error;
        }

        @Override
        public String toString() {
            return "MarketInfo{" +
                    "market='" + market + '\'' +
                    ", error=" + error +
                    '}';
        }
    }

}
