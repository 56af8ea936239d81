/*
 * Checks loudness levelling between tracks. Each song's cached audio file is registered with
 * Robolectric's extractor as a 1 kHz sine at a given amplitude, and a pass-through raw-audio
 * decoder hands the samples on unchanged. The first track played sets the reference level, so its
 * volume stays at about 1. The second, ten times the amplitude, must be turned down to about 0.1,
 * as read from the audio track's last set volume.
 */
package com.gg.bmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.DeviceAudioTrack;
import com.gg.bmusic.R;
import com.gg.bmusic.storage.AudioPrefetchStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Job 25: the first measured track sets the level, a louder one after it is turned down. */
@RunWith(RobolectricTestRunner.class)
public class LoudnessTest {

    /** The device's decoder: a stream of 48 kHz mono PCM at the given amplitude. */
    private static void deviceDecodes(String bvid, double amplitude) {
        // Four seconds of 16-bit mono at 48 kHz: 48000 samples × 2 bytes × 4 = 384000 bytes,
        // little-endian as PCM samples are.
        ByteBuffer pcm = ByteBuffer.allocate(48000 * 2 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // At sample i = 12 the phase is 2π·1000·12/48000 = π/2, the peak, so that sample is
        // 32767·amplitude, e.g. 1638 for 0.05.
        for (int i = 0; i < 48000 * 4; i++) pcm.putShort((short) (32767 * amplitude * Math.sin(2 * Math.PI * 1000 * i / 48000.0)));
        // The samples are tied to the cache file the prefetch store uses for this id and key
        // suffix, so the extractor finds them when the app opens that path.
        String path = AudioPrefetchStore.fileFor(RuntimeEnvironment.getApplication().getCacheDir(),
                bvid + "#1:q30280").getAbsolutePath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 48000, 1), pcm.array());
    }

    @Test
    public void louderTrackIsTurnedDownToTheFirstOnesLevel() {
        // The decoder copies each input buffer straight to output, with 8192-byte buffers on both
        // sides.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        deviceDecodes("BV1stub00100", 0.05);
        // 0.5 is ten times 0.05, i.e. 20·log10(10) = 20 dB louder.
        deviceDecodes("BV1stub00101", 0.5);
        AppHost host = AppHost.launch();
        PlaybackService service = host.play(0);
        // The first measured track becomes the reference, so its own gain stays at 1.
        assertTrue(AppHost.waitFor(() -> Math.abs(DeviceAudioTrack.lastVolume - 1f) < 0.01f));
        host.click(R.id.mini_next);
        // 20 dB louder: one tenth of the volume.
        assertTrue(String.valueOf(DeviceAudioTrack.lastVolume),
                AppHost.waitFor(() -> service.isPlaying() && Math.abs(DeviceAudioTrack.lastVolume - 0.1f) < 0.01f));
        assertEquals("BV1stub00101", service.getCurrent().bvid);
    }
}
