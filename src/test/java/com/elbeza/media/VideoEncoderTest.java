/*
 * Checks VideoEncoder with Robolectric's codec and muxer shadows, whose encoders hand back their
 * input as output. The AVC encoder is registered by codec name and the AAC encoder by MIME type,
 * before every test. The audio encoder keeps the last PCM it received in audioInput, so tests can
 * check the float-to-16-bit conversion. The written file holds the samples back to back in the
 * order they are written, which lets tests compare exact bytes or lengths. That shows the muxer
 * waits for both tracks when audio is on, and the frames held back are still written.
 */
package com.elbeza.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    private static final int WIDTH = 16;
    private static final int HEIGHT = 8;
    /**
     * 16 x 8 x 1.5 = 192 bytes per YUV 4:2:0 frame.
     */
    private static final int FRAME_BYTES = WIDTH * HEIGHT * 3 / 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;
    /** The PCM bytes that reached the audio encoder last. */
    private byte[] audioInput;

    @Before
    public void registerEncoders() throws Exception {
        // A device's AVC encoder; the shadow codecs pass their input through.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder("test.avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            // audioInput stays null until the audio encoder gets input, which is what
            // withoutAudioOnlyVideoIsRecorded relies on.
            audioInput = new byte[in.remaining()];
            in.get(audioInput);
            out.put(audioInput);
        }));
        // The recording goes into a fresh, empty temporary file that is removed after each test.
        file = folder.newFile("record.mp4");
    }

    private static byte[] rgba(int... pixels) {
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            // Each int is 0xRRGGBB. The byte casts keep the low eight bits of each shift, and
            // alpha is always opaque.
            bytes[i * 4] = (byte) (pixels[i] >> 16);
            bytes[i * 4 + 1] = (byte) (pixels[i] >> 8);
            bytes[i * 4 + 2] = (byte) pixels[i];
            bytes[i * 4 + 3] = (byte) 0xFF;
        }
        return bytes;
    }

    private static float[] samples(float value) {
        // 16 mono samples give 32 bytes of 16-bit PCM.
        float[] samples = new float[16];
        Arrays.fill(samples, value);
        return samples;
    }

    @Test
    public void recordWritesVideoAndAudioSamples() throws Exception {
        // As a device's encoder does, this one gives each frame back one frame late.
        byte[][] held = {new byte[0]};
        // Registering the same codec name again replaces the pass-through config from the @Before
        // method for this test. The first output is empty.
        ShadowMediaCodec.addEncoder("test.avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> {
            out.put(held[0]);
            held[0] = new byte[in.remaining()];
            in.get(held[0]);
        }));
        VideoEncoder encoder = new VideoEncoder(30, WIDTH, HEIGHT, 44100, 1, file.getPath());
        for (int n = 0; n < 3; n++) {
            encoder.appendVideoFrame(new byte[WIDTH * HEIGHT * 4], 33);
            encoder.appendAudioFrame(samples(0.25f), n * 1000L);
        }
        encoder.release();

        // The first frame comes before the audio track exists and waits for it; release writes the
        // frame that the encoder still holds.
        byte[] audio = new byte[32];
        for (int i = 0; i < audio.length; i += 2) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = 0x1F;
        }
        byte[] video = new byte[FRAME_BYTES];
        // An all-zero RGBA frame converts to luma 16 and chroma 128.
        Arrays.fill(video, 0, WIDTH * HEIGHT, (byte) 16);
        Arrays.fill(video, WIDTH * HEIGHT, FRAME_BYTES, (byte) 128);
        // Three audio blocks and three frames make 3 * 32 + 3 * 192 = 672 bytes.
        ByteBuffer expected = ByteBuffer.allocate(3 * audio.length + 3 * FRAME_BYTES)
                .put(video).put(audio).put(audio).put(video).put(audio).put(video);
        assertArrayEquals(expected.array(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void muxerStartsOnceBothTracksExist() throws Exception {
        // At two channels, the 16 floats per call are still 32 bytes.
        VideoEncoder encoder = new VideoEncoder(30, WIDTH, HEIGHT, 44100, 2, file.getPath());
        for (int n = 0; n < 3; n++) {
            encoder.appendVideoFrame(new byte[WIDTH * HEIGHT * 4], 33);
        }
        // With no audio track yet, the muxer has not started and nothing is written.
        assertEquals(0, file.length());
        encoder.appendAudioFrame(samples(0f), 0);
        encoder.appendAudioFrame(samples(0f), 1000);
        encoder.appendVideoFrame(new byte[WIDTH * HEIGHT * 4], 33);
        // The video frames from before the audio track are written too.
        assertEquals(2 * 32 + 4 * FRAME_BYTES, file.length());
    }

    @Test
    public void withoutAudioOnlyVideoIsRecorded() throws Exception {
        // A sample rate and channel count of 0 mean no audio track. appendAudioFrame then does
        // nothing, and the muxer starts on video alone.
        VideoEncoder encoder = new VideoEncoder(30, WIDTH, HEIGHT, 0, 0, file.getPath());
        encoder.appendVideoFrame(new byte[WIDTH * HEIGHT * 4], 33);
        encoder.appendVideoFrame(new byte[WIDTH * HEIGHT * 4], 33);
        encoder.appendAudioFrame(samples(0.5f), 0);
        encoder.release();
        assertNull(audioInput);
        assertEquals(2 * FRAME_BYTES, file.length());
    }

    @Test
    public void samplesBecomeLittleEndianPcm16() throws Exception {
        VideoEncoder encoder = new VideoEncoder(30, WIDTH, HEIGHT, 44100, 1, file.getPath());
        encoder.appendAudioFrame(new float[] {0.5f, -1f, 0f, 1f}, 0);
        // 0.5 becomes 16383 (0x3FFF), -1 becomes -32767 (0x8001), and 1 becomes 32767. Each is
        // written low byte first.
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x3F, 0x01, (byte) 0x80, 0, 0, (byte) 0xFF, 0x7F}, audioInput);
        encoder.appendAudioFrame(new float[] {0f, 0f, 0f, 0f, 0.5f}, 1000);
        // audioInput is replaced on each call: five samples give 10 bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0x3F}, audioInput);
    }

    @Test
    public void oddSizesAreRefused() {
        // A width of 15 and a height of 7 are each refused alone.
        assertThrows(IllegalArgumentException.class, () -> new VideoEncoder(30, 15, 8, 0, 0, file.getPath()));
        assertThrows(IllegalArgumentException.class, () -> new VideoEncoder(30, 16, 7, 0, 0, file.getPath()));
    }

    @Test
    public void convertersTurnBottomUpRgbaIntoTheirPlanes() {
        // 4x2: the top input row is red, red, green, green; the bottom row white. Output rows run
        // bottom-up, and chroma is taken from the even pixels of the top row.
        byte[] frame = rgba(0xFF0000, 0xFF0000, 0x00FF00, 0x00FF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        // The bottom input row (white, 235) comes first, then red (82) and green (144).
        byte[] luma = {(byte) 235, (byte) 235, (byte) 235, (byte) 235, 82, 82, (byte) 144, (byte) 144};
        VideoEncoder encoder = new VideoEncoder(30, 4, 2, 0, 0, file.getPath());
        // A copy is taken before the second conversion is called.
        byte[] nv12 = encoder.rgbaToNV12(frame, 4, 2).clone();
        byte[] yv12 = encoder.rgbaToYV12(frame, 4, 2);

        // NV12: U and V interleaved; the planar one: the U plane, then the V plane.
        assertArrayEquals(concat(luma, new byte[] {90, (byte) 240, 54, 34}), nv12);
        assertArrayEquals(concat(luma, new byte[] {90, 54, (byte) 240, 34}), yv12);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // allocate's backing array is exactly as long as both inputs together, so array() returns
        // just their joined bytes.
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }
}
