/*
 * Builds minimal APK-shaped files in memory and checks both channel readers and the channel values
 * that reach the game URL. apk lays out an optional signing block, an empty central directory and
 * an end record whose comment can carry the ks trailer. write saves those bytes to a temporary
 * file, and gameUrlFor points the application's sourceDir at that file before launching. Channel
 * state is static, so it is reset before and after each test and between launches.
 */
package com.dorvera.app;

import app.io.binary.BinaryUtil;
import b.b.a.a.ChannelData;
import b.d.a.a.SigningBlockReader;
import b.e.a.a.CommentChannelReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void reset() {
        TestApp.resetChannels();
    }

    /** A signing block holding value under id (none when null), then an empty zip whose comment carries ks. */
    byte[] apk(int id, String value, String ks) {
        byte[] signed = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // The block is the 8-byte leading size, one pair of 8 + 4 + value bytes, then the 24-byte
        // footer; a 10-byte value gives 54.
        int blockLength = value == null ? 0 : 8 + 12 + signed.length + 24;
        byte[] comment = ks == null ? new byte[0] : ByteBuffer.allocate(ks.length() + 10).order(ByteOrder.LITTLE_ENDIAN)
                .put(ks.getBytes(StandardCharsets.UTF_8)).putShort((short) ks.length()).put(BinaryUtil.SIGNATURE).array();
        ByteBuffer file = ByteBuffer.allocate(blockLength + 22 + comment.length).order(ByteOrder.LITTLE_ENDIAN);
        if (value != null) {
            file.putLong(blockLength - 8).putLong(4 + signed.length).putInt(id).put(signed)
                    .putLong(blockLength - 8).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        // The central directory offset written is blockLength, where the empty central directory
        // starts right after the block; with no block it is 0.
        file.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(blockLength)
                .putShort((short) comment.length).put(comment);
        return file.array();
    }

    File write(byte[] data) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    String gameUrlFor(byte[] apk) throws IOException {
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = write(apk).getPath();
        return shadowOf(TestApp.launchAfterAgreement().get().gameWebView).getLastLoadedUrl();
    }

    @Test
    public void channelValuesFromTheApkReachTheGameUrl() throws IOException {
        // Here the signing-block JSON supplies both values. In the second launch, whose JSON has
        // no third-channel field, the ks comment fills thirdChannel. With neither present, the URL
        // gets channelId 1 and an empty thirdChannel.
        String both = gameUrlFor(apk(0x71777777, "{\"channel\":\"77\",\"hume_channel_id\":\"dy9\"}", "ks3"));
        assertTrue(both, both.contains("&channelId=77&thirdChannel=dy9&"));

        reset();
        String ks = gameUrlFor(apk(0x71777777, "{\"channel\":\"5\"}", "ks3"));
        assertTrue(ks, ks.contains("&channelId=5&thirdChannel=ks3&"));

        reset();
        String neither = gameUrlFor(apk(0, null, null));
        assertTrue(neither, neither.contains("&channelId=1&thirdChannel=&"));
    }

    @Test
    public void readersAnswerNullForWhatIsNotThere() throws IOException {
        byte[] noMagic = apk(0x71777777, "{\"channel\":\"5\"}", null);
        // With no comment the file ends in the 22-byte end record, so this byte is the last byte
        // of the signing block magic.
        noMagic[noMagic.length - 22 - 1] = 'x';
        assertNull(SigningBlockReader.readChannel(write(noMagic)));
        assertNull(SigningBlockReader.readChannel(write(apk(0x7109871a, "{\"channel\":\"5\"}", null))));
        // With no block the central directory sits at 0, which leaves no room for a signing block.
        assertNull(SigningBlockReader.readChannel(write(apk(0, null, "ks3"))));
        assertNull(CommentChannelReader.readChannel(write(apk(0x71777777, "{\"channel\":\"5\"}", null))));

        File truncated = write(new byte[] { 1, 2, 3 });
        assertNull(SigningBlockReader.readChannel(truncated));
        // Three bytes are too short for either layout: the signing-block reader answers null, the
        // comment reader throws, and load catches that so both slots stay null.
        assertThrows(IOException.class, () -> CommentChannelReader.readChannel(truncated));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = truncated.getPath();
        ChannelData.load(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[2], ChannelData.payloads);
    }
}
