/*
 * Encodes RGBA video frames to H.264 and float audio samples to AAC, and writes both into an
 * MPEG-4 file through a MediaMuxer. The constructor takes the first AVC encoder that accepts a
 * fixed YUV color format, falls back to the flexible format if none does, and creates the audio
 * encoder only for a positive sampling rate and channel count. appendVideoFrame converts each
 * frame with the converter matching the chosen format, and appendAudioFrame converts samples to
 * 16-bit PCM; each queues one input and then drains whatever output is ready. The muxer starts
 * only when both track flags are set: video samples ready before then wait in the pending lists,
 * while earlier audio samples are dropped. release is the last call, since it drains both encoders
 * to end of stream, stops and frees them, and stops the muxer only if it ran.
 */
package com.elbeza.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoEncoder {
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final int VIDEO_IFRAME_INTERVAL = 5;
    private static final int AUDIO_BIT_RATE = 128000;
    private static final int AUDIO_MAX_SAMPLE_SIZE = 8192;
    /**
     * Bit rate per pixel per frame, applied in the constructor; for example 1280x720 at 30 fps
     * gives 1280*720*30*0.1 = 2,764,800 bits per second.
     */
    private static final double VIDEO_BIT_RATE_COEFFICIENT = 0.1;
    /**
     * Wait used by each output dequeue in drainToEndOfStream; 100 ms with no output ends the
     * drain.
     */
    private static final long END_OF_STREAM_TIMEOUT_US = 100000;
    private final int width;
    private final int height;

    /**
     * Time stamp given to the next video frame, starting at 0 and advanced by each frame's
     * duration after it is queued.
     */
    private long videoPresentationTimeUs = 0L;

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer muxer;
    private ByteBuffer videoBuffer;
    private ByteBuffer audioBuffer;
    private MediaCodec.BufferInfo videoBufferInfo;
    private MediaCodec.BufferInfo audioBufferInfo;
    /**
     * The two track flags decide when the muxer may start; audioTrackAdded is also set up front
     * when no audio encoder is created, so a video-only file can start on its first video sample.
     */
    private boolean muxerStarted = false;
    private boolean videoTrackAdded = false;
    private boolean audioTrackAdded = false;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * Chosen once in createVideoEncoder; true selects rgbaToYV12, false selects rgbaToNV12.
     */
    private boolean useYV12 = false;

    // Video samples that come out before the muxer starts, written as soon as it does.
    private final List<ByteBuffer> pendingVideoData = new ArrayList<>();
    private final List<MediaCodec.BufferInfo> pendingVideoInfo = new ArrayList<>();

    /**
     * Creates the video and audio encoders and the muxer writing to fileName.
     * No audio encoder is created when audioSamplingRate or audioChannels is not positive.
     */
    public VideoEncoder(
            int videoFps,
            int videoWidth,
            int videoHeight,
            int audioSamplingRate,
            int audioChannels,
            String fileName
    ) {
        // Even sizes keep the 2x2 chroma subsampling in the converters exact, with one U and one V
        // per four pixels.
        if(videoWidth % 2 != 0 || videoHeight % 2 != 0) {
            throw new IllegalArgumentException("Width and height must be even number");
        }
        width = videoWidth;
        height = videoHeight;

        int videoBitRate = (int)(videoWidth * videoHeight * videoFps * VIDEO_BIT_RATE_COEFFICIENT);

        // An IOException is only printed, so the object can be left without a video encoder, audio
        // encoder or muxer; the append methods then return at once. Audio is created after video,
        // so a video failure also leaves audio and the muxer unset.
        try {
            createVideoEncoder(videoBitRate, videoFps);
            createAudioEncoder(audioSamplingRate, audioChannels);
            muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts samples to signed 16-bit little-endian PCM. For example 0.5 becomes 16383 (0x3FFF),
     * stored as 0xFF then 0x3F, and -0.5 becomes -16383 (0xC001), stored as 0x01 then 0xC0.
     */
    private byte[] convertFloatArrayToPCM16ByteArray(float[] samples) {
        int sampleSize = samples.length;
        // The buffer is sized to the samples and reused while their count stays the same. Its
        // backing array is returned, so each call overwrites the previous result.
        if (audioBuffer == null || audioBuffer.capacity() != sampleSize * 2) {
            audioBuffer = ByteBuffer.allocate(sampleSize * 2);
        }

        // The puts below use absolute indices, so the position stays at 0 and the whole backing
        // array is the result.
        audioBuffer.clear();

        for (int i = 0; i < sampleSize; i++) {
            // Scale the sample to the range of signed 16-bit integers
            int scaledSample = (int) (samples[i] * Short.MAX_VALUE);

            // Extract the low and high bytes from the scaled sample
            byte lowByte = (byte) (scaledSample & 0xFF);
            byte highByte = (byte) ((scaledSample >> 8) & 0xFF);

            // Store the bytes in little-endian order
            audioBuffer.put(i * 2, lowByte);
            audioBuffer.put(i * 2 + 1, highByte);
        }

        return audioBuffer.array();
    }

    private void createAudioEncoder(final int samplingRate, final int channels) throws IOException {
        // With no audio, the audio track counts as already added, so the muxer can start with the
        // video track alone.
        if(samplingRate <= 0 || channels <= 0) {
            audioTrackAdded = true;
            return;
        }

        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, samplingRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                AUDIO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                AUDIO_MAX_SAMPLE_SIZE);

        audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();

        audioBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Builds and configures one AVC encoder from codecInfo, or returns null when the codec is
     * missing or rejects the format; a codec created before the failure is released first.
     */
    private MediaCodec createCodec(int videoBitRate, int videoFps, MediaCodecInfo codecInfo, boolean useFlexibleFormat) {
        MediaCodec encoder = null;
        if(codecInfo == null) return null;
        try {
            encoder = MediaCodec.createByCodecName(codecInfo.getName());

            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);

            // The flexible format is requested only on the fallback pass; otherwise planar is
            // requested on Android S and later and semi-planar below, matching the converter
            // chosen through useYV12.
            if(useFlexibleFormat) {
                format.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                );
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                format.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                );
            } else {
                format.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                );
            }
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_IFRAME_INTERVAL);

            // Codecs that do not support the requested color format or size typically throw here,
            // which sends createVideoEncoder on to the next candidate.
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            if(encoder != null) encoder.release();
            return null;
        }

        return encoder;
    }

    private void createVideoEncoder(int videoBitRate, int videoFps) throws IOException {
        List<MediaCodecInfo> infoList = getCodecList();
        if(infoList.isEmpty()) {
            throw new IOException("No codec found for " + VIDEO_MIME_TYPE);
        }

        boolean useFlexibleFormat = false;

        // First pass keeps the first codec, in MediaCodecList order, that accepts the fixed color
        // format.
        for(MediaCodecInfo codecInfo: infoList) {
            MediaCodec encoder = createCodec(videoBitRate, videoFps, codecInfo, false);
            if(encoder != null) {
                videoEncoder = encoder;
                break;
            }
        }
        if(videoEncoder == null) {
            // Fall back to the flexible YUV format when no encoder accepts the fixed one
            for(MediaCodecInfo codecInfo: infoList) {
                MediaCodec encoder = createCodec(videoBitRate, videoFps, codecInfo, true);
                if(encoder != null) {
                    videoEncoder = encoder;
                    useFlexibleFormat = true;
                    break;
                }
            }
        }
        if(videoEncoder == null) {
            throw new IOException("Failed to configure video encoder");
        }

        // Selects the converter for the color format that was requested. Planar, requested on S
        // and later, uses separate U then V planes. Semi-planar and flexible both use NV12 ordering.
        useYV12 = !useFlexibleFormat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        // Only the chosen encoder is started; the ones rejected in createCodec were released
        // already.
        videoEncoder.start();
        videoBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Collects every encoder that lists the AVC type, compared without case, in the order the
     * platform reports them.
     */
    private List<MediaCodecInfo> getCodecList() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecs = list.getCodecInfos();

        List<MediaCodecInfo> infoList = new ArrayList<>();
        for(MediaCodecInfo info: codecs) {
            if(!info.isEncoder()) continue;
            String[] types = info.getSupportedTypes();
            for(String name: types) {
                if(name.equalsIgnoreCase(VIDEO_MIME_TYPE)) {
                    infoList.add(info);
                }
            }
        }

        return infoList;
    }

    /**
     * Add audio frame.
     * @param floatBuffer audio samples
     * @param presentationTimeUs presentation time in us
     */
    public void appendAudioFrame(float[] floatBuffer, long presentationTimeUs) {
        // Both checks cover a constructor that failed or an object with no audio encoder.
        if(audioEncoder ==  null) return;
        if(muxer ==  null) return;
        byte[] audioData = convertFloatArrayToPCM16ByteArray(floatBuffer);

        // A timeout of -1 blocks until the encoder frees an input buffer, so a caller can stall
        // here while output stays undrained.
        int inputIndex = audioEncoder.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer buffer = audioEncoder.getInputBuffer(inputIndex);
            if(buffer != null) {
                buffer.clear();
                buffer.put(audioData);
                audioEncoder.queueInputBuffer(inputIndex, 0, audioData.length, presentationTimeUs, 0);
            } else {
                return;
            }
        }

        // Timeout 0 drains only the output already ready; the rest comes out on later calls or in
        // drainToEndOfStream.
        int outputIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo,0);
        while (outputIndex >= 0) {
            ByteBuffer encodedData = audioEncoder.getOutputBuffer(outputIndex);
            if(encodedData == null) return;

            // Codec config data is not written as a sample; setting its size to 0 skips it, and
            // the muxer gets that data from the output format instead.
            if((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                audioBufferInfo.size = 0;
            }
            if (audioBufferInfo.size != 0) {
                // The track is added on the first real sample, when getOutputFormat already holds
                // the encoder's final format.
                if(audioTrackIndex == -1) {
                    audioTrackIndex = muxer.addTrack(audioEncoder.getOutputFormat());
                    audioTrackAdded = true;
                }
                // The muxer starts only once both tracks are added. Audio samples dequeued before
                // that are released without being written; the video samples kept until then are
                // written first.
                if(!muxerStarted && videoTrackAdded && audioTrackAdded) {
                    muxer.start();
                    muxerStarted = true;
                    for (int i = 0; i < pendingVideoData.size(); i++) {
                        muxer.writeSampleData(videoTrackIndex, pendingVideoData.get(i), pendingVideoInfo.get(i));
                    }
                    pendingVideoData.clear();
                    pendingVideoInfo.clear();
                }

                // Position and limit frame exactly the bytes the encoder reported, as
                // writeSampleData reads from position to limit.
                encodedData.position(audioBufferInfo.offset);
                encodedData.limit(audioBufferInfo.offset + audioBufferInfo.size);

                if(muxerStarted) {
                    muxer.writeSampleData(audioTrackIndex, encodedData, audioBufferInfo);
                }
            }

            audioEncoder.releaseOutputBuffer(outputIndex, false);
            outputIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo,0);
        }
    }

    /**
     * Add video frame.
     * @param rgbaFrame RGBA frame byte array
     * @param frameDurationMs frame duration in ms, added to the video presentation time
     */
    public void appendVideoFrame(byte[] rgbaFrame, long frameDurationMs) {
        // Same early return as for audio when construction did not complete.
        if(videoEncoder ==  null) return;
        if(muxer ==  null) return;

        // The converter must match the color format configured in createCodec, or the encoder
        // reads the chroma bytes in the wrong layout.
        byte[] videoData = useYV12 ? rgbaToYV12(rgbaFrame, width, height) : rgbaToNV12(rgbaFrame, width, height);

        int inputIndex = videoEncoder.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer buffer = videoEncoder.getInputBuffer(inputIndex);
            if(buffer != null) {
                buffer.clear();
                buffer.put(videoData);
                videoEncoder.queueInputBuffer(inputIndex, 0, videoData.length, videoPresentationTimeUs, 0);
            } else {
                return;
            }
        }
        // The time is advanced after queueing, so durations of 33 ms give stamps 0, 33000 and
        // 66000 microseconds; the duration passed with a frame applies to the frame after it.
        videoPresentationTimeUs += frameDurationMs * 1000;

        int outputIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo,0);
        while (outputIndex >= 0) {
            ByteBuffer encodedData = videoEncoder.getOutputBuffer(outputIndex);
            if(encodedData == null) return;

            if((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                videoBufferInfo.size = 0;
            }
            if (videoBufferInfo.size != 0) {
                if(videoTrackIndex == -1) {
                    videoTrackIndex = muxer.addTrack(videoEncoder.getOutputFormat());
                    videoTrackAdded = true;
                }
                // Same start rule as for audio: both track flags must be set. Earlier samples are
                // kept, so the first key frame is not lost.
                if(!muxerStarted && videoTrackAdded && audioTrackAdded) {
                    muxer.start();
                    muxerStarted = true;
                }

                encodedData.position(videoBufferInfo.offset);
                encodedData.limit(videoBufferInfo.offset + videoBufferInfo.size);

                if(muxerStarted) {
                    muxer.writeSampleData(videoTrackIndex, encodedData, videoBufferInfo);
                } else {
                    // Offset 0 matches the copy below, which starts at index 0, unlike the codec
                    // buffer, whose data starts at videoBufferInfo.offset.
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, videoBufferInfo.size, videoBufferInfo.presentationTimeUs, videoBufferInfo.flags);
                    pendingVideoInfo.add(info);
                    // The bytes must be copied because the codec buffer is returned to the encoder
                    // right after; flip leaves the copy ready for writeSampleData.
                    pendingVideoData.add(ByteBuffer.allocate(videoBufferInfo.size).put(encodedData).flip());
                }
            }

            videoEncoder.releaseOutputBuffer(outputIndex, false);
            outputIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo,0);
        }
    }

    /**
     * Stop encoding and release resources.
     */
    public void release() {
        // An IllegalStateException from any step ends the sequence there; the log line below still
        // runs.
        try {
            if(videoEncoder != null) {
                // Video is closed at its last presentation time; the end of stream is signalled
                // before stop so the frames still inside the encoder reach the file.
                drainToEndOfStream(videoEncoder, videoBufferInfo, videoTrackIndex, videoPresentationTimeUs);
                videoEncoder.stop();
                videoEncoder.release();
            }
            if(videoBuffer != null) {
                videoBuffer.clear();
                videoBuffer = null;
            }
            if(audioEncoder != null) {
                // Audio uses the time of its last dequeued output buffer as the end-of-stream
                // time.
                drainToEndOfStream(audioEncoder, audioBufferInfo, audioTrackIndex, audioBufferInfo.presentationTimeUs);
                audioEncoder.stop();
                audioEncoder.release();
            }
            if(audioBuffer != null) {
                audioBuffer.clear();
                audioBuffer = null;
            }
            // The muxer is stopped only if it was started, and always released.
            if(muxerStarted) {
                muxer.stop();
            }
            if(muxer != null) {
                muxer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Log.d("VideoCapture", "release");
    }

    /**
     * Signals the end of the stream and writes what the encoder still holds, up to its last
     * buffer, so the frames queued last are not lost. Nothing is written unless the muxer runs.
     */
    private void drainToEndOfStream(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, int trackIndex, long presentationTimeUs) {
        // Blocks until an input buffer is free, then queues an empty buffer that carries only the
        // end-of-stream flag.
        int inputIndex = encoder.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            encoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, END_OF_STREAM_TIMEOUT_US);
        // Negative codes other than try-again, such as a format change, only lead to another
        // dequeue; the loop ends on a 100 ms wait with no output or on the buffer flagged end of
        // stream.
        while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputIndex >= 0) {
                ByteBuffer encodedData = encoder.getOutputBuffer(outputIndex);
                if (muxerStarted && encodedData != null && bufferInfo.size != 0
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputIndex, false);
                // The flag is read after the buffer is released, from bufferInfo, which still
                // holds that buffer's values.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            outputIndex = encoder.dequeueOutputBuffer(bufferInfo, END_OF_STREAM_TIMEOUT_US);
        }
    }

    /**
     * Converts RGBA to a full Y plane followed by interleaved U,V pairs, one pair per 2x2 block.
     * For 4x2 the result is 8 Y bytes at 0..7 and 2 pairs at 8..11, 12 bytes in all.
     */
    public byte[] rgbaToNV12(byte[] input, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        if (videoBuffer == null) {
            // Allocated once at width*height*3/2 and shared with rgbaToYV12; each call overwrites
            // the array returned before.
            videoBuffer = ByteBuffer.allocate(frameSize / 2 + frameSize);
        }
        videoBuffer.clear();
        // Rows are read from the last to the first, so the output image is flipped vertically
        // relative to the input; each pixel takes 4 input bytes and the fourth is ignored.
        for (int j = height - 1; j >= 0; j--) {
            for (int i = 0; i < width; i++) {
                int index = (j * width + i) * 4;

                int R = (input[index] & 0xff);
                int G = (input[index + 1] & 0xff);
                int B = (input[index + 2] & 0xff);

                 // Integer colour conversion; white (255,255,255) gives Y 235 with U and V 128,
                 // and black gives Y 16 with U and V 128.
                 int U = (((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128);
                 int V = (((112 * R - 94 * G - 18 * B + 128) >> 8) + 128);

                 videoBuffer.put(yIndex++, (byte) (((66 * R + 129 * G + 25 * B + 128) >> 8) + 16));

                // Only pixels with even column and even row give chroma, so each 2x2 block
                // contributes its top-left pixel's U and V.
                if (((i & 1) == 0) && ((j & 1) == 0)) {
                    videoBuffer.put(uvIndex++, (byte) U);
                    videoBuffer.put(uvIndex++, (byte) V);
                }
            }
        }

        return videoBuffer.array();
    }

    public byte[] rgbaToYV12(byte[] input, int width, int height) {
        int frameSize = width * height;
        // Each chroma plane holds one byte per 2x2 block, a quarter of the pixel count.
        int chromasize = frameSize / 4;
        int yIndex = 0;
        // The U plane comes first at frameSize and the V plane follows a quarter frame later, as
        // the planar format expects. With 4x2, U starts at 8 and V at 10.
        int uIndex = frameSize;
        int vIndex = frameSize + chromasize;

        if (videoBuffer == null) {
            videoBuffer = ByteBuffer.allocate(frameSize / 2 + frameSize);
        }
        videoBuffer.clear();

        // Same bottom-up row order and 4-byte pixels as rgbaToNV12.
        for (int j = height - 1; j >= 0; j--) {
            for (int i = 0; i < width; i++) {
                int index = (j * width + i) * 4;

                int R = (input[index] & 0xff);
                int G = (input[index + 1] & 0xff);
                int B = (input[index + 2] & 0xff);

                int U = (((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128);
                int V = (((112 * R - 94 * G - 18 * B + 128) >> 8) + 128);

                videoBuffer.put(yIndex++, (byte) (((66 * R + 129 * G + 25 * B + 128) >> 8) + 16));

                // As in rgbaToNV12, one U and one V per 2x2 block, but written to the separate
                // planes, each index advancing by one.
                if (j % 2 == 0 && i % 2 == 0) {
                    videoBuffer.put(vIndex++, (byte) V);
                    videoBuffer.put(uIndex++, (byte) U);
                }
            }
        }

        return videoBuffer.array();
    }
}
