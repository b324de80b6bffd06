/*
 * Turns WiFi provisioning fields into short text packets, each with a header, per-segment length
 * bytes, a reshuffled payload and two check bytes. buildPackets is the entry point: encodeSegments
 * first turns each data field into printable 6-bit symbols, then the encoded segments are cut or
 * merged into packets by buildPacket, and a last pass writes in the packet count and the
 * CRC8-derived check bytes. The shared state only supplies header byte 0. The string helpers at
 * the end decide which bytes a text field is made of.
 */
package com.evmeno.smartconfig;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 把WiFi网络信息打包为一组数据报文便于发送给设备
 */
final class PacketEncoder
{
    // SmartConfig配网状态数据
    SmartConfigState state = null;

    /**
     * The state is only read by buildPacket for header byte 0, so its total must be set before
     * packets are built.
     */
    PacketEncoder(SmartConfigState state)
    {
        super();
        this.state = state;
    }

    /**
     * Lookup table for a byte-at-a-time CRC8, indexed by (current crc XOR next byte) masked to
     * 0..255.
     */
    private static final char crcTable[] = {
            0, 145, 227, 114, 7, 150, 228, 117, 14, 159, 237, 124, 9, 152, 234, 123,
            28, 141, 255, 110, 27, 138, 248, 105, 18, 131, 241, 96, 21, 132, 246, 103,
            56, 169, 219, 74, 63, 174, 220, 77, 54, 167, 213, 68, 49, 160, 210, 67,
            36, 181, 199, 86, 35, 178, 192, 81, 42, 187, 201, 88, 45, 188, 206, 95,
            112, 225, 147, 2, 119, 230, 148, 5, 126, 239, 157, 12, 121, 232, 154, 11,
            108, 253, 143, 30, 107, 250, 136, 25, 98, 243, 129, 16, 101, 244, 134, 23,
            72, 217, 171, 58, 79, 222, 172, 61, 70, 215, 165, 52, 65, 208, 162, 51,
            84, 197, 183, 38, 83, 194, 176, 33, 90, 203, 185, 40, 93, 204, 190, 47,
            224, 113, 3, 146, 231, 118, 4, 149, 238, 127, 13, 156, 233, 120, 10, 155,
            252, 109, 31, 142, 251, 106, 24, 137, 242, 99, 17, 128, 245, 100, 22, 135,
            216, 73, 59, 170, 223, 78, 60, 173, 214, 71, 53, 164, 209, 64, 50, 163,
            196, 85, 39, 182, 195, 82, 32, 177, 202, 91, 41, 184, 205, 92, 46, 191,
            144, 1, 115, 226, 151, 6, 116, 229, 158, 15, 125, 236, 153, 8, 122, 235,
            140, 29, 111, 254, 139, 26, 104, 249, 130, 19, 97, 240, 133, 20, 102, 247,
            168, 57, 75, 218, 175, 62, 76, 221, 166, 55, 69, 212, 161, 48, 66, 211,
            180, 37, 87, 198, 179, 34, 80, 193, 186, 43, 89, 200, 189, 44, 94, 207 };

    /**
     * 计算校验码CRC8
     * 
     * @param data 数据
     * @param len 参与计算的字节数
     * @return 校验码
     */
    byte checksum(byte[] data, int len)
    {
        int w_crc = 0;
        int r_crc = 0;
        r_crc = len;
        int k = 0;
        int temp;
        // The CRC starts at 0 and each byte replaces it with a table entry. A len of 0 returns 0,
        // and a len larger than data.length throws ArrayIndexOutOfBoundsException.
        while ((r_crc--) != 0)
        {
            temp = data[k++];
            // Java bytes are signed, so for example -1 becomes 255 before it is used as a table
            // index.
            if (temp < 0)
                temp = 256 - (0 - temp);
            temp = (temp ^ w_crc) & 0x00ff;
            w_crc = crcTable[temp];
        }

        return ((byte) w_crc);
    }

    /**
     * 16进制的字符串每两个字节合并为一个字节，以便发送
     * 
     * @param buff 16进制字符串
     * @return 字节数组
     */
    byte[] toHexBytes(String buff)
    {
        String tmp = buff.toUpperCase();
        char[] ch = tmp.toCharArray();
        byte[] ret = new byte[buff.length()/2];
        for (int i=0; i<ret.length; i++)
        {
            // Each output byte is 16 times the first digit's index plus the second digit's index,
            // so "1a" gives 26. An odd-length string drops its last char, and a non-hex char gives
            // indexOf -1, which the mask folds, so "G0" gives 0xF0.
            ret[i] = (byte)(("0123456789ABCDEF".indexOf(ch[i*2])*16 + "0123456789ABCDEF".indexOf(ch[i*2+1]))&0x00ff);
        }
        return ret;
    }

    /**
     * 构建发送数据包
     * 
     * @param idx 数据包序号
     * @param mask 信息掩码
     * @param lengths 各段数据长度
     * @param data 数据内容
     * @return 构建的数据包
     */
    private String buildPacket(int idx, int mask, byte[] lengths, byte[] data)
    {
        int i = 0;
        // With lengths {7, 17} this gives 2 + 6 = 8 bytes of framing plus 24 of data, so a 32-byte
        // packet.
        int len = lengths.length + 6;// 4字节包头 + 各段长度 + 2字节校验
        int len_sum = 0;

        for (i = 0; i < lengths.length; i++)
        {
            len += lengths[i];
            len_sum += lengths[i];
        }

        ByteBuffer bb = ByteBuffer.allocate(len);
        // 0
        bb.put((byte) (state.total + 64));
        // 1
        bb.put((byte) (0x78)); // 120，之后替换为数据包总数
        // 2
        bb.put((byte) (idx + 64));
        // 3
        bb.put((byte) (mask + 64)); // mask : data type
        // 4,5...(4+len(lengths))
        for (i = 0; i < lengths.length; i++)
        {
            bb.put((byte) (lengths[i] + 64));
        }

        // Swap the high 4 bits of every byte pair unless either low 4 bits are 0x0f
        int step = len_sum / 2;
        for (i = 0; i < step; i++)
        {
            byte h4 = data[i*2];
            // Swaps the high nibbles of the pair, so 0x4A,0x63 becomes 0x6A,0x43. A pair is left
            // alone if either byte ends in F, and an odd last byte has no partner. This changes
            // the caller's array in place.
            if ((h4&0x0f) != 0x0f && (data[i*2+1]&0x0f) != 0x0f)
            {
                data[i*2] = (byte)((h4 & 0x0f)|(data[i*2+1]&0xf0));
                data[i*2+1] = (byte)((h4&0x0f0)|(data[i*2+1]&0x0f));
            }
        }

        // data is next piece
        for (i = 0; i < len_sum; i++)
        {
            // Remaps only the low nibble: 0..7 become the even values 0..14 (0x43 becomes 0x46),
            // and 8..15 become the odd values 1..15 (0x4A becomes 0x45, 0x4F stays). The high
            // nibble never changes, because 2*7 is 14 and at most 7 is subtracted from a nibble of
            // at least 8.
            if ((data[i]&0x0f) <= 7)
            {
                data[i] += (data[i]&0x0f);
            }
            else
            {
                data[i] -= (0x0f-(data[i]&0x0f));
            }
            bb.put(data[i]);
        }

        // ending, replaced by the two checksum bytes later
        bb.put((byte) (0x78));
        // These two placeholder bytes are replaced by the check bytes in buildPackets.
        bb.put((byte) (0x78));

        // Bytes become a String in the platform default charset, and buildPackets turns them back
        // into bytes with getBytes.
        return new String(bb.array(), 0, len);
    }

    /**
     * Every 3 bytes of data turn into 4 bytes, except fields whose type byte is 1.
     * 
     * @param fields 数据与类型交替排列的字段
     * @return 编码后的字段
     */
    private List<byte[]> encodeSegments(List<byte[]> fields)
    {
        int i = 0;
        int j = 0;
        byte[] e_data = null; // encrypted data
        List<byte[]> ret = new ArrayList<byte[]>();
        int len = fields.size();

        for (i = 0; i < len; i++)
        {
            // Odd indexes are type entries and are copied unchanged. A data entry is also copied
            // raw when its type's first byte is 1. Reading fields.get(i + 1) means the list must
            // have an even size.
            if (i % 2 == 1 || fields.get(i + 1)[0] == 1)
            {
                ret.add(fields.get(i));
                continue;
            }
            byte[] data = fields.get(i);
            int l = data.length;
            int h = l / 3;
            // Full groups of 3 give 4 symbols, and a remainder of r bytes gives r + 1 more. So 5
            // bytes give 4 + 3 = 7, 3 bytes give 4, and an empty field gives an empty array.
            e_data = new byte[(l % 3 > 0 ? l % 3 + 1 : 0) + h * 4];
            for (j = 0; j < e_data.length; j++)
            {
                // Each symbol takes 6 bits and adds 63, so output lies in 63..126. For "abc" (0x61
                // 0x62 0x63) the output is 87, 85, 72, 98.
                switch (j % 4)
                {
                    case 0:
                    {
                        e_data[j] = (byte) (((data[j / 4 * 3] >> 2) & 0x3f) + 63);
                        break;
                    }
                    case 1:
                    {
                        // When the group has no second input byte, the missing bits are zeros.
                        if ((j / 4 * 3 + 1) < data.length)
                        {
                            e_data[j] = (byte) (((data[j / 4 * 3] << 4)&0x30 | ((data[j / 4 * 3 + 1] >> 4)&0x0f)) + 63);
                        }
                        else
                        {
                            e_data[j] = (byte) (((data[j / 4 * 3] << 4)&0x30) + 63);
                        }
                        break;
                    }
                    case 2:
                    {
                        if ((j / 4 * 3 + 2) < data.length)
                        {
                            e_data[j] = (byte) (((data[j / 4 * 3 + 1] << 2)&0x3c | ((data[j / 4 * 3 + 2] >> 6)&0x03)) + 63);
                        }
                        else
                        {
                            e_data[j] = (byte) (((data[j / 4 * 3 + 1]<<2)&0x3c) + 63);
                        }
                        break;
                    }
                    case 3:
                        // Only reached for full groups, because a partial tail emits at most 3
                        // symbols, with j % 4 at most 2.
                        e_data[j] = (byte) ((data[j / 4 * 3 + 2] & 0x3f) + 63);
                    default:
                        break;
                } // switch
            } // for (j = 0; j < e_data.length; j++)
            ret.add(e_data);
        } //  for (i = 0; i < len; i++)
        return ret;
    }

    /**
     * 将数据预处理后构建数据包返回
     * 每个字段占两项：数据和类型；放不满一包的字段先暂存，与后面的字段合并发送
     * 
     * @param fields 待发送多段数据包
     * @return 返回构建的数据包
     */
    List<String> buildPackets(List<byte[]> fields)
    {
        int len = 0; //要发送的每组包的长度
        int pos = 0;
        int i = 0;
        int j = 0;
        int k = 0;
        int mask = 0;
        byte[] data = null;
        byte[] lenStr = null; //每个数据段的长度
        // Holds the lengths of tails from the segments just before the current one that are
        // waiting to be merged. With six slots, more than six held at once would throw.
        int[] shouldLen = new int[6];
        int shouldLenNum = 0;
        List<byte[]> e_data = encodeSegments(fields);

        // One packet segment per data/type pair.
        int packetsNum = e_data.size() / 2;
        List<String> packets = new ArrayList<String>();

        for (i = 0; i < packetsNum; i++)
        {
            int data1_len = e_data.get(i * 2).length; //得到当前段长度
            mask = e_data.get(i * 2 + 1)[0];
            // 单包上限25，减去暂存各段的长度字节和数据
            int shouldTotalLen = 25 - shouldLenNum;
            for (k = 0; k < shouldLenNum; k++) // shouldLenNum 为暂存的数据段数量
            {
                shouldTotalLen -= shouldLen[k]; 
            }
            
            // 放不满一包且不是最后一段，先暂存
            if (data1_len < shouldTotalLen && i < packetsNum - 1)
            {
                // A segment held here is held whole, and its data is read back later as its tail.
                shouldLen[shouldLenNum] = data1_len;
                shouldLenNum++;
            }
            else
            {
                // Sends no more of the current segment than fits beside the held tails.
                int will_send = shouldTotalLen; //当前段还要发送的长度
                if (data1_len < will_send)
                {
                    will_send = data1_len;
                }
                pos = 0;
                // Example: with encoded lengths 7 and 30, segment 0 is held. Segment 1 then gets
                // room 25 - 1 - 7 = 17, and packet 0 carries 7 + 17 bytes. The loop runs again for
                // the last 13 bytes because this is the last segment, and it stops at 0.
                while (shouldLenNum > 0 || will_send >= 25 || i == (packetsNum - 1) && will_send > 0)
                {
                    // This is 25 when the rest is at least 25 and nothing is held. Otherwise it is
                    // the amount to send plus all held tails.
                    len = 25 - shouldLenNum;
                    if (will_send < 25)
                    {
                        len = will_send;
                        for (k = 0; k < shouldLenNum; k++)
                        {
                            len += shouldLen[k];
                        }
                    }

                    data = new byte[len]; //存放将要发送数据(配网信息段)
                    lenStr = new byte[shouldLenNum + 1]; //存放将要发送数据段长度

                    if (shouldLenNum > 0) // 先放入暂存的各段
                    {
                        int offset = 0;
                        k = 0;
                        while (shouldLenNum > 0)
                        {
                            // Held segments are the ones directly before i, reached through i -
                            // shouldLenNum. Their types are ORed into mask, so a merged packet's
                            // mask covers each segment it carries.
                            mask |= e_data.get((i - shouldLenNum) * 2 + 1)[0];
                            int stored_len = e_data.get((i - shouldLenNum) * 2).length;
                            for (j = 0; j < shouldLen[k]; j++)
                            {
                                // 暂存的是该段末尾的数据
                                data[j + offset] = e_data.get((i - shouldLenNum) * 2)[stored_len - shouldLen[k] + j];
                            }
                            lenStr[k] = (byte) shouldLen[k];
                            offset += shouldLen[k];
                            shouldLenNum--;
                            k++;
                        }

                        for (j = 0; j < will_send; j++)
                        {
                            data[j + offset] = e_data.get(i * 2)[j];
                        }
                        lenStr[k++] = (byte) will_send;
                        pos += will_send;
                        // pos was 0 on entry here, so the current segment was read from its start.
                        // What is left carries on through the loop with nothing held.
                        will_send = data1_len - will_send;
                        packets.add(buildPacket(packets.size(), mask, lenStr, data));
                        continue;
                    }

                    // Nothing is held, so the packet carries only this segment, read from pos.
                    mask = e_data.get(i * 2 + 1)[0];
                    for (j = 0; j < data.length; j++)
                        data[j] = e_data.get(i * 2)[j + pos];
                    lenStr[0] = (byte) data.length;
                    pos += data.length;
                    will_send = data1_len - pos;
                    // 根据lenStr\mask\data\包号，得到构造的数据包
                    packets.add(buildPacket(packets.size(), mask, lenStr, data));
                }
                
                // shouldLenNum is 0 here, so the leftover tail becomes the only held entry, and
                // its tail-based indexing stays correct when the next segment merges it.
                if (will_send > 0) //剩余部分暂存，和后面的段一起发送
                {
                    shouldLen[shouldLenNum++] = will_send;
                }
            }
        } //  for (i = 0; i < packetsNum; i++)

        // The count is known only after every packet is built, hence this second pass.
        int count = packets.size();
        for (i = 0; i < count; i++)
        {
            byte[] temp_packet = packets.get(i).getBytes();
            temp_packet[1] = (byte) (count + 64);

            // crc1 covers everything but the last two bytes. crc2 covers everything but the last
            // byte, including the raw crc1, so both must be computed before either is folded to 6
            // bits plus 63.
            byte crc1 = checksum(temp_packet, temp_packet.length - 2);
            temp_packet[temp_packet.length - 2] = crc1;
            byte crc2 = checksum(temp_packet, temp_packet.length - 1);

            crc1 = (byte) ((crc1 & 0x3f) + 63);
            crc2 = (byte) ((crc2 & 0x3f) + 63);

            temp_packet[temp_packet.length - 2] = crc1;
            temp_packet[temp_packet.length - 1] = crc2;

            packets.set(i, new String(temp_packet));
        }
        return packets;
    }
    
    private boolean isCjkChar(char ch)
    {
        // Block membership alone decides, so general punctuation and half- or full-width forms
        // also count, not just ideographs.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
        if(ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS // CJK统一汉字
                  || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS // CJK兼容汉字
                  || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A // CJK统一汉字扩展A汉字
                  || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B // CJK统一汉字扩展B汉字
                  || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION // CJK符号标点
                  || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS  //半角全角字符集
                  || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION  // 常用标点
                )
        {
            return true;
        }
        return false;
    }
    
    /**
     * 判断字符串是否包含中文字符
     * @param msg 字符串
     * @return 是否包含中文：true为包含，false不包含
     */
    public boolean containsCjk(String msg) 
    {
        // Stops at the first match. An empty string gives false.
        boolean bContainCjk = false;
        char[] ch = msg.toCharArray();
        for (int i=0; i<ch.length; i++)
        {
            if (isCjkChar(ch[i]))
            {
                bContainCjk = true;
                break;
            }
        }
        return bContainCjk;
    }

    /**
     * 判断字符串是否全都是单字节字符
     * @param str 字符串
     * @return 全部为单字节字符时为true
     */
    public boolean isSingleByte(String str)
    {
        // Null gives false and an empty string gives true. Length is compared under the platform
        // default charset.
        if (str != null && str.getBytes().length == str.length())
        {
            return true;
        }
        return false;
    }
    
    /**
     * 返回字符串的数据交换字节，中文等字符转换为UTF-8
     * @param str 字符串
     * @return 字节数组
     */
    public byte[] toBytes(String str)
    {
        // Only text with these characters is forced to UTF-8. Other non-ASCII text, and CJK text
        // when UTF-8 is unsupported, uses the platform default charset.
        if (containsCjk(str))
        {
            if (Charset.isSupported("UTF-8"))
            {
                Charset utf8 = Charset.forName("UTF-8");
                return str.getBytes(utf8);
            }
            return str.getBytes();
        }
        else
        {
            return str.getBytes();
        }
    }
}
