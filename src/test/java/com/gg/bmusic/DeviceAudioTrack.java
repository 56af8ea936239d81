package com.gg.bmusic;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stands in for the device's audio output: a playing track consumes its frames at its sample
 * rate on the device clock, and takes no more data than its buffer holds.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /** The gain the app last set on a track, as the device's mixer applies it. */
    public static volatile float lastVolume = 1f;
    private static final java.util.List<AudioTrack> tracks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private long written;
    private double played;
    private long last = -1;

    private void advance() {
        long now = SystemClock.uptimeMillis();
        if (last >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            played = Math.min(written, played + (now - last) * track.getSampleRate() / 1000.0);
        }
        last = now;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) played;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        advance();
        int frame = track.getChannelCount() * (track.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        long space = track.getBufferSizeInFrames() - (written - (long) played);
        int bytes = (int) Math.min(size, Math.max(0, space) * frame);
        if (bytes <= 0) return 0;
        int done = super.native_write_native_bytes(data, position, bytes, format, blocking);
        written += done / frame;
        return done;
    }

    /** How many tracks are sounding at once. */
    public static long playing() {
        return tracks.stream().filter(t -> t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING).count();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (!tracks.contains(track)) tracks.add(track);
    }

    @Implementation
    protected void native_setVolume(float left, float right) {
        lastVolume = left;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        written = 0;
        played = 0;
    }
}
