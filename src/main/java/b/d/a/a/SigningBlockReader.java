/*
 * Finds the APK signing block through the ZIP end-of-central-directory record and returns the
 * UTF-8 value of one id-value pair from it. readChannel calls centralDirectoryOffset to locate the
 * central directory, then calls signingBlock to slice out the pairs that sit just before it, and
 * walks those pairs. All file reads go through read as little-endian buffers. Layout mismatches
 * throw ChannelException and I/O failures throw IOException; readChannel logs either one and
 * returns null.
 */
package b.d.a.a;

import android.util.Log;

import app.channel.ChannelException;
import app.channel.Constants;
import app.channel.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// 从APK签名块（APK Signing Block）中读取渠道信息
public class SigningBlockReader {
    // ks渠道是否已读取，及其缓存值
    public static boolean ksChannelRead;
    public static String ksChannel;

    public static final int CHANNEL_BLOCK_ID = 0x71777777;
    public static final int EOCD_SIGNATURE = 0x06054b50;
    public static final int EOCD_SIZE = 22;
    public static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns the UTF-8 value stored under CHANNEL_BLOCK_ID in the signing block, or null.
     */
    public static String readChannel(File apk) {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            ByteBuffer pairs = signingBlock(raf, centralDirectoryOffset(raf)).first;
            // Each pair is an 8-byte length, then a 4-byte id and length - 4 value bytes, so a
            // length of 16 gives a 12-byte value. Fewer than 8 trailing bytes end the loop.
            while (pairs.remaining() >= 8) {
                long length = pairs.getLong();
                // A length under 4 could not hold the id, and a length past the remaining bytes
                // would read beyond the block.
                if (length < 4 || length > pairs.remaining()) {
                    throw new ChannelException("bad pair length " + length);
                }
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            throw new ChannelException("no channel id in the signing block");
        } catch (IOException | ChannelException e) {
            Log.w(Constants.logTag, "no channel in " + apk + ": " + e.getMessage());
            return null;
        }
    }

    // The End of Central Directory record is the last record of the file, before a comment of
    // at most 65535 bytes; it holds the central directory's offset.
    public static long centralDirectoryOffset(RandomAccessFile raf) throws IOException, ChannelException {
        long fileLength = raf.length();
        if (fileLength < EOCD_SIZE) {
            throw new ChannelException("file too short for a zip");
        }
        int tailLength = (int) Math.min(fileLength, EOCD_SIZE + 0xFFFF);
        ByteBuffer tail = read(raf, fileLength - tailLength, tailLength);
        // Scans backwards from the last place a 22-byte record fits. A match also needs the
        // record's comment length to reach exactly to the end of the file, which skips signature
        // bytes inside a comment. In a 100-byte file with a 10-byte comment, pos 68 passes because
        // 100 - 22 - 68 = 10.
        for (int pos = tailLength - EOCD_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_SIGNATURE
                    && (tail.getShort(pos + 20) & 0xFFFF) == tailLength - EOCD_SIZE - pos) {
                // The offset at byte 16 is read as an unsigned 32-bit value.
                return tail.getInt(pos + 16) & 0xFFFFFFFFL;
            }
        }
        throw new ChannelException("no end of central directory");
    }

    // The signing block ends right before the central directory with its size and the magic;
    // returns its id-value pairs and the block's offset.
    public static Pair<ByteBuffer, Long> signingBlock(RandomAccessFile raf, long centralDirOffset)
            throws IOException, ChannelException {
        // The block needs 8 bytes for its leading size plus the 24-byte footer.
        if (centralDirOffset < 8 + 24) {
            throw new ChannelException("no room for a signing block");
        }
        ByteBuffer footer = read(raf, centralDirOffset - 24, 24);
        byte[] magic = new byte[16];
        footer.position(8);
        footer.get(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new ChannelException("no signing block magic");
        }
        // The size counts everything after the leading size field, pairs and footer included, so
        // the block starts size + 8 bytes before the central directory. The upper bound keeps size
        // + 8 within an int for read.
        long blockSize = footer.getLong(0);
        long blockOffset = centralDirOffset - blockSize - 8;
        if (blockSize < 24 || blockOffset < 0 || blockSize > Integer.MAX_VALUE - 8) {
            throw new ChannelException("bad signing block size " + blockSize);
        }
        ByteBuffer block = read(raf, blockOffset, (int) (blockSize + 8));
        if (block.getLong(0) != blockSize) {
            throw new ChannelException("signing block sizes differ");
        }
        block.position(8);
        // This drops the leading size and the 24-byte footer. slice starts out big-endian, hence
        // the order call.
        block.limit(block.capacity() - 24);
        return new Pair<>(block.slice().order(ByteOrder.LITTLE_ENDIAN), blockOffset);
    }

    public static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] data = new byte[length];
        raf.seek(offset);
        raf.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
