/*
 * Tests the karaoke screen's static audio helpers on synthetic sine tones: mixing with an offset,
 * the per-frame pitch file, pruning of short voiced runs, and key shifting. Each test builds a Wav
 * with tone and writes it with writeWav, so the method under test reads a real file. Results are
 * read back with readWav or as text lines. Robolectric supplies the Android classes these methods
 * touch.
 */
package com.syririo.karaokegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syririo.karaokegallery.AndroidKaraokeGalleryActivity.Wav;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The karaoke screen's audio methods: mix, pitch track, note segmentation, key change. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Each test gets its own folder, removed afterwards, for every file written here.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Mono 16-bit: a sine of the given frequency, then as much silence. */
    static Wav tone(int rate, double hz, double seconds, double silence, int amplitude) {
        Wav w = new Wav();
        w.rate = rate;
        w.channels = 1;
        // The array holds tone plus silence, but only the first rate * seconds samples are filled
        // and the rest stay zero. For example, 8000 Hz with 1 s of tone and 0.5 s of silence gives
        // 12000 samples, 8000 of them sine.
        w.data = new short[(int) (rate * (seconds + silence))];
        for (int i = 0; i < rate * seconds; i++) w.data[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / rate));
        return w;
    }

    private String write(Wav w) throws Exception {
        String path = tmp.newFile().getPath();
        AndroidKaraokeGalleryActivity.writeWav(path, w);
        return path;
    }

    /** getPitch's lines, each "frame freqHz voiced weight". */
    private List<String> pitch(Wav w) throws Exception {
        // getPitch takes an input WAV path and writes its text result to the given output path.
        String out = tmp.newFile().getPath();
        AndroidKaraokeGalleryActivity.getPitch(write(w), out);
        return Files.readAllLines(new File(out).toPath());
    }

    @Test
    public void mixwavAddsVoiceShiftedByOffset() throws Exception {
        // Both tones are at 8000 Hz, so 100 ms of offset is 800 samples, and the voice's 4000
        // samples end well before the music's 8000.
        Wav music = tone(8000, 300, 1, 0, 5000), voice = tone(8000, 500, 0.5, 0, 3000);
        String out = tmp.newFile().getPath();
        AndroidKaraokeGalleryActivity.mixwav(write(music), write(voice), out, 100);
        Wav mixed = AndroidKaraokeGalleryActivity.readWav(out);
        // The mix keeps the music's length, whatever the voice's length.
        assertEquals(music.data.length, mixed.data.length);
        for (int i = 0; i < music.data.length; i++) {
            // music sample i is heard with voice sample i + 100 ms
            assertEquals(music.data[i] + (i + 800 < voice.data.length ? voice.data[i + 800] : 0), mixed.data[i]);
        }
    }

    @Test
    public void getPitchFindsToneAndSilence() throws Exception {
        // 44100 Hz: one second of 440 Hz, then half a second of silence.
        List<String> lines = pitch(tone(44100, 440, 1, 0.5, 6000));
        assertTrue(lines.size() >= 28);
        for (int f = 0; f < lines.size(); f++) {
            String[] v = lines.get(f).split(" ");
            assertEquals(String.valueOf(f), v[0]);
            // Frames 0 to 17 lie in the tone and frames above 20 in the silence. Frames 18 to 20
            // straddle the boundary and are left unchecked.
            if (f < 18) {
                assertEquals(lines.get(f), 440, Double.parseDouble(v[1]), 2);
                assertEquals("1", v[2]);
                // The weight is expected near the tone's RMS, 6000 / sqrt(2) ≈ 4243, within 150.
                assertEquals(6000 / Math.sqrt(2), Integer.parseInt(v[3]), 150);
            } else if (f > 20) {
                // After the frame number, a silent frame prints a two-decimal zero frequency,
                // unvoiced, and zero weight.
                assertEquals(lines.get(f), " 0.00 0 0", lines.get(f).substring(v[0].length()));
            }
        }
    }

    @Test
    public void pitchSegDropsRunsShorterThanANote() throws Exception {
        File f = tmp.newFile();
        // a 2-frame run, a 4-frame note, then a 2-frame run a fifth above it
        Files.write(f.toPath(), ("0 440 1 900\n1 440 1 900\n2 0 0 10\n3 440 1 900\n4 445 1 900\n5 440 1 900\n"
                + "6 440 1 900\n7 660 1 900\n8 660 1 900\n9 0 0 10\n").getBytes(StandardCharsets.US_ASCII));
        // pitchSeg rewrites the file in place.
        AndroidKaraokeGalleryActivity.pitchSeg(f.getPath());
        // Short runs lose their frequency and voicing but keep their weights. The four-frame run
        // survives although one frame reads 445, while the jump to 660 starts a separate run too
        // short to keep.
        assertEquals("0 0 0 900\n1 0 0 900\n2 0 0 10\n3 440 1 900\n4 445 1 900\n5 440 1 900\n"
                + "6 440 1 900\n7 0 0 900\n8 0 0 900\n9 0 0 10\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void shiftPitchRaisesKeyKeepingLength() throws Exception {
        Wav w = tone(44100, 440, 1, 0, 6000);
        // Shifts up two semitones in place on w.
        AndroidKaraokeGalleryActivity.shiftPitch(w, 2);
        // The sample count is unchanged, so only pitch moves and not duration.
        assertEquals(44100, w.data.length);
        List<String> lines = pitch(w);
        // Edge frames are skipped; the expected frequency is 440 * 2^(2/12) ≈ 493.9 Hz, within 3.
        for (int f = 2; f < 16; f++) {
            assertEquals(lines.get(f), 440 * Math.pow(2, 2 / 12.0), Double.parseDouble(lines.get(f).split(" ")[1]), 3);
        }
    }
}
