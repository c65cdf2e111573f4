package b.e.a.a;

import app.io.binary.BinaryUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

// 从APK的ZIP注释末尾读取ks渠道：内容、内容长度（小端short）、签名
public class CommentChannelReader {

    /**
     * Returns the payload before the length and signature that end the file, or null when the
     * signature is not there.
     */
    public static String readChannel(File apk) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            // The end of the file holds payload, a 2-byte length, then SIGNATURE. A file shorter
            // than that gives a negative offset, and seek throws IOException.
            long lengthOffset = raf.length() - BinaryUtil.SIGNATURE.length - 2;
            byte[] signature = new byte[BinaryUtil.SIGNATURE.length];
            raf.seek(lengthOffset + 2);
            raf.readFully(signature);
            if (!BinaryUtil.matchesSignature(signature)) {
                // A missing signature means there is no channel: null, not an exception.
                return null;
            }
            raf.seek(lengthOffset);
            // The length is unsigned, 0..65535, and the payload ends right where it starts.
            byte[] payload = new byte[BinaryUtil.readLeShort(raf) & 0xFFFF];
            raf.seek(lengthOffset - payload.length);
            raf.readFully(payload);
            return new String(payload, StandardCharsets.UTF_8);
        }
    }
}
