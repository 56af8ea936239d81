package com.gg.bmusic.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 对媒体文件计算响度（积分 LUFS）。
 *
 * 实现：MediaExtractor + MediaCodec 解码为 PCM16，再交给 {@link LoudnessMeter.Accumulator}
 * 流式累加 K 加权响度。
 */
public final class LoudnessAnalyzer {

    /**
     * Ten seconds in microseconds. A dequeue call that times out returns a negative index, and the
     * loop simply tries again on its next pass.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000_000L;

    private LoudnessAnalyzer() {}

    /**
     * 同步计算积分响度。阻塞运行，请在后台线程调用。
     *
     * @param path 本地文件路径或 content://、file:// 的 URI 字符串
     * @return 积分响度（LUFS）；无法解码或没有有效音频时返回 NaN
     */
    public static double integratedLufs(Context context, String path) {
        if (path == null || path.isEmpty()) return Double.NaN;
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (path.startsWith("content://") || path.startsWith("file://")) {
                extractor.setDataSource(context, Uri.parse(path), null);
            } else {
                File f = new File(path);
                // Catches directories, missing files and zero-length files before the extractor is
                // touched.
                if (!f.isFile() || f.length() <= 0) return Double.NaN;
                extractor.setDataSource(path);
            }
            // Returns -1 when no audio track exists; selectTrack must come before readSampleData
            // can return samples from that track.
            int track = selectAudioTrack(extractor);
            if (track < 0) return Double.NaN;
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("audio/")) return Double.NaN;
            // These container values are only a first guess: an output format change in
            // decodeAndMeasure can replace them.
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            return decodeAndMeasure(extractor, format, mime, sampleRate, channels);
        } catch (Exception e) {
            return Double.NaN;
        } finally {
            // Runs on the early NaN returns as well; errors from release are swallowed so they
            // cannot replace the result.
            try { extractor.release(); } catch (Exception ignore) {}
        }
    }

    /**
     * Linear scan for the first track whose MIME starts with "audio/". For example, a video track
     * at index 0 and an audio track at 1 gives 1.
     */
    private static int selectAudioTrack(MediaExtractor ex) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) return i;
        }
        return -1;
    }

    /**
     * Each pass queues at most one input buffer and then takes at most one output buffer. Input
     * ends with an empty END_OF_STREAM buffer once the extractor runs dry, and the loop stops only
     * when an output buffer carries that flag.
     */
    private static double decodeAndMeasure(MediaExtractor extractor, MediaFormat format,
                                           String mime, int sampleRate, int channels) throws Exception {
        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        LoudnessMeter.Accumulator acc = new LoudnessMeter.Accumulator(channels, sampleRate);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            codec.configure(format, null, null, 0);
            codec.start();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    int idx = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    if (idx >= 0) {
                        ByteBuffer in = codec.getInputBuffer(idx);
                        // Stops decoding early; the result then covers only the audio fed so far.
                        if (in == null) break;
                        int size = extractor.readSampleData(in, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = true;
                        } else {
                            // The sample time must be read before advance, or it would belong to
                            // the next sample.
                            codec.queueInputBuffer(idx, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                if (outIdx >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIdx);
                    // Position and limit narrow the buffer to the valid decoded bytes, which feed
                    // reads through remaining().
                    if (out != null && info.size > 0) {
                        ((Buffer) out).position(info.offset);
                        ((Buffer) out).limit(info.offset + info.size);
                        feed(out, acc);
                    }
                    // Released only after feed has copied the samples, because the codec reuses
                    // the buffer once it is returned.
                    codec.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEOS = true;
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    int newChannels = newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                            ? newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channels;
                    int newRate = newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                            ? newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                    if (newChannels != channels || newRate != sampleRate) {
                        acc = new LoudnessMeter.Accumulator(newChannels, newRate);
                    }
                }
            }
        } finally {
            try { codec.stop(); } catch (Exception ignore) {}
            try { codec.release(); } catch (Exception ignore) {}
        }
        return acc.integratedLufs();
    }

    /**
     * Reads through a duplicate so the codec buffer's own position is untouched. A trailing odd
     * byte is ignored: 7 bytes give 3 shorts. Frames split across buffers are rejoined by the
     * accumulator's carry.
     */
    private static void feed(ByteBuffer buf, LoudnessMeter.Accumulator acc) {
        // 解码输出为 PCM16，按小端读取
        ByteBuffer le = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int bytes = le.remaining();
        if (bytes < 2) return;
        int shorts = bytes / 2;
        short[] tmp = new short[shorts];
        for (int i = 0; i < shorts; i++) tmp[i] = le.getShort();
        acc.add(tmp, 0, shorts);
    }
}
