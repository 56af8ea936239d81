/*
 * Computes integrated loudness from interleaved 16-bit PCM and maps it to a playback volume.
 * Accumulator accepts samples in chunks of any size and rebuilds whole frames. It passes each
 * channel through KWeighting and keeps only the mean power of each finished block, and its
 * integratedLufs applies the two gates to those blocks. gainDbFor turns a loudness into a clamped
 * gain, gainToVolume turns that gain into a linear factor, and volumeFor chains the two.
 */
package com.gg.bmusic.util;

/**
 * ITU-R BS.1770 积分响度（LUFS）计算器 + 响度归一算法。
 *
 * 本类做三件事：
 *  1. {@link Accumulator} —— 流式累加，边解码边算，整首不占大内存。
 *  2. {@link #integratedLufs} —— 一次性给定样本的便捷入口。
 *  3. 参考值换算 —— 参考响度与积分响度之差即建议增益（dB）。
 *
 * 算法记录：
 *  - K 加权：两级 biquad（44.1 kHz 用专用系数，其余采样率用 48 kHz 系数）。
 *  - 分块：400 ms 不重叠块，块功率为各声道加权平方和按帧取平均。
 *  - 门限：先绝对门限 -70 LUFS，再相对门限（均值 -10 LU）。
 */
public final class LoudnessMeter {

    /** 参考响度（LUFS）。 */
    public static final float REFERENCE_LUFS = -18f;
    /** 最大允许升益（dB）。安静曲目不提响。 */
    private static final double MAX_GAIN_DB = 0.0;
    /** 最大允许降益（dB）。 */
    private static final double MIN_GAIN_DB = -24.0;

    /**
     * At 48000 Hz this is 19200 frames per block, and at 44100 Hz it is 17640.
     */
    private static final int BLOCK_MS = 400;
    private static final double ABSOLUTE_GATE_LUFS = -70.0;
    private static final double RELATIVE_GATE_LU = -10.0;

    private LoudnessMeter() {}

    /**
     * 增益 dB → 播放器音量系数（0..1）。
     *   {@code gainDb} 为 NaN 或 > 0 → 1.0
     *   {@code gainDb} ≤ 0 → {@code 10^(gainDb/20)}
     * 上限钳在 1.0。
     */
    public static float gainToVolume(double gainDb) {
        // A positive gain would need a volume above 1, which a player volume factor cannot give,
        // so it is treated as unity.
        if (Double.isNaN(gainDb) || gainDb > 0.0) return 1f;
        // Converts an amplitude dB value to a linear factor: -6 dB gives 10^(-0.3), about 0.501,
        // and -24 dB gives about 0.063.
        double linear = Math.pow(10.0, gainDb / 20.0);
        if (linear < 0.0) return 0f;
        return (float) Math.min(linear, 1.0);
    }

    /**
     * 建议增益（dB）：{@code referenceLufs - lufs}，夹到 [{@link #MIN_GAIN_DB}, {@link #MAX_GAIN_DB}]。
     * NaN / Infinity 的响度 → 0。
     *
     * @param lufs 介质积分响度；NaN 视为未知。
     */
    public static double gainDbFor(double lufs, double referenceLufs) {
        if (Double.isNaN(lufs) || Double.isInfinite(lufs)) return 0.0;
        // With the -18 reference: a -12 LUFS track gives -6 dB, a -30 LUFS track gives +12 and is
        // clamped to 0, and a +10 LUFS track gives -28 and is clamped to -24.
        double gain = referenceLufs - lufs;
        if (gain > MAX_GAIN_DB) return MAX_GAIN_DB;
        if (gain < MIN_GAIN_DB) return MIN_GAIN_DB;
        return gain;
    }

    /** 自定义参考的建议音量系数（gainDbFor + gainToVolume）。 */
    public static float volumeFor(double lufs, double referenceLufs) {
        // For example, -12 LUFS against -18 gives -6 dB and a volume of about 0.501; an unknown
        // (NaN) loudness gives 1.0.
        return gainToVolume(gainDbFor(lufs, referenceLufs));
    }

    /**
     * 一次性计算一段 PCM 的积分响度（LUFS）。
     *
     * @param pcm        交错 16 位 PCM，short 范围按满幅（±1）归一
     * @param channels   声道数
     * @param sampleRate 采样率（Hz）
     * @return 积分响度；无样本或无有效块时返回 NaN
     */
    public static double integratedLufs(short[] pcm, int channels, int sampleRate) {
        // Returns before any filter is built; a buffer shorter than one block still reaches the
        // accumulator and comes back NaN.
        if (pcm == null || pcm.length == 0) return Double.NaN;
        Accumulator acc = new Accumulator(channels, sampleRate);
        acc.add(pcm, 0, pcm.length);
        return acc.integratedLufs();
    }

    /**
     * 流式响度累加器。边喂 PCM 边算，只保留块级功率，整首不占大内存。
     */
    public static final class Accumulator {
        private final int channels;
        private final int blockFrames;
        private final KWeighting filter;

        // 当前块累加
        private int framesInBlock;
        /**
         * Sum of the per-frame weighted squares in the unfinished block. A final partial block is
         * never pushed, so it does not count toward the result.
         */
        private double powerInBlock;

        // 各已完成块的功率（按需扩容）
        private double[] blockPower;
        /**
         * Only the first blockCount entries of blockPower are meaningful.
         */
        private int blockCount;

        // 未凑满一帧的采样先暂存
        private final short[] carry;
        /**
         * Stays between 0 and channels-1 between calls to add.
         */
        private int carryCount;

        /**
         * Channel count and rate are clamped to at least 1. blockFrames is rate*400/1000,
         * truncated, so 22050 Hz gives 8820 frames.
         */
        public Accumulator(int channels, int sampleRate) {
            this.channels = Math.max(1, channels);
            int rate = Math.max(1, sampleRate);
            this.blockFrames = Math.max(1, rate * BLOCK_MS / 1000);
            this.filter = new KWeighting(sampleRate, this.channels);
            // 1024 blocks cover about 409.6 s before the first growth.
            this.blockPower = new double[1024];
            this.carry = new short[this.channels];
        }

        /**
         * 喂入一段交错 PCM。
         *
         * @param pcm    16 位交错 PCM
         * @param offset 起始采样下标
         * @param count  采样个数（非帧数）
         */
        public void add(short[] pcm, int offset, int count) {
            // end is clamped to the array length, so a count that runs past the end reads only
            // what is there.
            if (pcm == null || count <= 0) return;
            int end = Math.min(offset + count, pcm.length);
            int i = offset;
            // 先补满 carry 跨段残留的半帧
            while (carryCount > 0 && carryCount < channels && i < end) {
                carry[carryCount++] = pcm[i++];
                if (carryCount == channels) {
                    consumeFrame(carry, 0);
                    carryCount = 0;
                }
            }
            // 按整帧消费
            while (i + channels <= end) {
                consumeFrame(pcm, i);
                i += channels;
            }
            // 残留半帧存进 carry
            while (i < end && carryCount < channels) {
                carry[carryCount++] = pcm[i++];
            }
        }

        /** 一帧 = {@link #channels} 个交错采样，做 K 加权后累计进当前块。 */
        private void consumeFrame(short[] frame, int off) {
            double frameSum = 0.0;
            for (int ch = 0; ch < channels; ch++) {
                // Dividing by 32768 maps -32768 to exactly -1.0, so full scale is ±1.
                double s = frame[off + ch] / 32768.0;
                double weighted = filter.process(ch, s);
                frameSum += weighted * weighted;
            }
            // 各声道加权平方按 1.0 权重求和后计入当前块
            powerInBlock += frameSum;
            framesInBlock++;
            // The block's mean power per frame is stored and the block sums reset. Filter state is
            // kept, so filtering runs on across block edges.
            if (framesInBlock >= blockFrames) {
                pushBlock(powerInBlock / blockFrames);
                framesInBlock = 0;
                powerInBlock = 0.0;
            }
        }

        private void pushBlock(double meanPower) {
            // Capacity doubles when full, so pushing stays amortised constant time.
            if (blockCount == blockPower.length) {
                double[] grown = new double[blockPower.length * 2];
                System.arraycopy(blockPower, 0, grown, 0, blockPower.length);
                blockPower = grown;
            }
            blockPower[blockCount++] = meanPower;
        }

        /**
         * 返回积分响度（LUFS）。
         * - 样本未满一个 400 ms 块 → NaN
         * - 经绝对 / 相对门限后无有效块 → NaN（静音 / 全门控）
         * - 功率为 0（全零样本）→ NaN（log10(0) 不可用）
         */
        public double integratedLufs() {
            // No block has finished, meaning the input was shorter than one 400 ms block.
            if (blockCount == 0) return Double.NaN;
            // 绝对门限
            double absLin = Math.pow(10.0, (ABSOLUTE_GATE_LUFS + 0.691) / 10.0);
            double sumAbove = 0.0;
            int countAbove = 0;
            for (int i = 0; i < blockCount; i++) {
                if (blockPower[i] > absLin) {
                    sumAbove += blockPower[i];
                    countAbove++;
                }
            }
            if (countAbove == 0) return Double.NaN;
            // 相对门限 = 绝对门限后均值 - 10
            double relThreshold = (sumAbove / countAbove) * Math.pow(10.0, RELATIVE_GATE_LU / 10.0);
            double sumFinal = 0.0;
            int countFinal = 0;
            for (int i = 0; i < blockCount; i++) {
                // A block must be strictly above both gates to count.
                if (blockPower[i] > absLin && blockPower[i] > relThreshold) {
                    sumFinal += blockPower[i];
                    countFinal++;
                }
            }
            if (countFinal == 0) return Double.NaN;
            double meanPower = sumFinal / countFinal;
            if (meanPower <= 0.0) return Double.NaN;
            // Turns mean power into LUFS: 0.01 gives -0.691 - 20 = -20.691.
            return -0.691 + 10.0 * Math.log10(meanPower);
        }

        /** 已完成的块数。 */
        public int blockCount() {
            return blockCount;
        }
    }

    /**
     * K 加权滤波：两级 biquad，每声道独立状态。
     * 44.1 kHz 用专用系数，其余采样率用 48 kHz 系数。
     */
    private static final class KWeighting {
        /**
         * Each stage holds its numerator (b) and denominator (a) coefficients in the order b0, b1,
         * b2, a0, a1, a2, taken from s1 and s2.
         */
        private final double b1a, b1b, b1c, a1a, a1b, a1c;
        private final double b2a, b2b, b2c, a2a, a2b, a2c;
        // 每声道两级 × (x1,x2,y1,y2) 状态
        private final double[][] state;

        KWeighting(int sampleRate, int channels) {
            double[] s1;
            double[] s2;
            // Only an exact 44100 picks the first set; every other rate, including 0, uses the 48
            // kHz set.
            if (sampleRate == 44100) {
                s1 = new double[] { 1.53084123005095, -2.65097999515473, 1.16907907992159,
                        1.0, -1.66365511325602, 0.712595428073225 };
                s2 = new double[] { 1.0, -2.0, 1.0, 1.0, -1.9891696736298, 0.989199035787039 };
            } else {
                s1 = new double[] { 1.53512485958697, -2.69169618940638, 1.19839281085285,
                        1.0, -1.69065929318241, 0.73248077421585 };
                s2 = new double[] { 1.0, -2.0, 1.0, 1.0, -1.99004745483398, 0.99007225036621 };
            }
            this.b1a = s1[0]; this.b1b = s1[1]; this.b1c = s1[2];
            this.a1a = s1[3]; this.a1b = s1[4]; this.a1c = s1[5];
            this.b2a = s2[0]; this.b2b = s2[1]; this.b2c = s2[2];
            this.a2a = s2[3]; this.a2b = s2[4]; this.a2c = s2[5];
            // Eight slots per channel: 0 to 3 hold stage one's x1, x2, y1, y2, and 4 to 7 hold
            // stage two's.
            this.state = new double[Math.max(1, channels)][8];
        }

        /** 处理一个采样，返回 K 加权输出。 */
        double process(int channel, double x) {
            // An out-of-range channel index shares channel 0's state instead of throwing.
            int ch = (channel >= 0 && channel < state.length) ? channel : 0;
            double[] s = state[ch];
            // stage 1
            double y1 = b1a * x + b1b * s[0] + b1c * s[1] - a1b * s[2] - a1c * s[3];
            // Delays shift only after the output is computed, and x2 takes x1 before x1 is
            // overwritten.
            s[1] = s[0]; s[0] = x;
            s[3] = s[2]; s[2] = y1;
            // stage 2
            double y2 = b2a * y1 + b2b * s[4] + b2c * s[5] - a2b * s[6] - a2c * s[7];
            s[5] = s[4]; s[4] = y1;
            s[7] = s[6]; s[6] = y2;
            return y2;
        }
    }
}
