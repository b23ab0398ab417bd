package com.syririo.karaokegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syririo.midi.LyricsEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/** AndroidKaraokeUtils.rateSinging on a pitch file (one 50 ms frame a line: frame freqHz voiced weight). */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Rates `voiced` frames at freq, after as many silent and weak frames, against 4 s of lyrics. */
    private Vector<Integer> rate(double freq, int voiced, File score) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int f = 0; f < voiced; f++) sb.append(f).append(f % 2 == 0 ? " 0.00 0 0\n" : " 300.00 1 50\n");
        for (int f = voiced; f < 2 * voiced; f++) sb.append(f).append(' ').append(freq).append(" 1 200\n");
        File pitch = tmp.newFile();
        Files.write(pitch.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
        Vector<LyricsEvent> lyrics = new Vector<>(Arrays.asList(
                new LyricsEvent(1000, "/Moon"), new LyricsEvent(5000, "/ ")));
        return AndroidKaraokeUtils.rateSinging(pitch.getPath(), lyrics, score.getPath());
    }

    @Test
    public void inTuneSingingScoresPitchAndCompleteness() throws Exception {
        File score = tmp.newFile("1.score");
        // 440 Hz is on the semitone grid; 20 voiced frames are 1 s of the 4 s of lyrics
        assertEquals(Arrays.asList(99, 50), rate(440, 20, score));
        String text = new String(Files.readAllBytes(score.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.endsWith("\npitch:99\ncomplete:50"));
    }

    @Test
    public void lowVoiceOffKeyIsNotRewarded() throws Exception {
        // 100 Hz lies between G2 and G#2, as far off as 200 Hz an octave up
        int low = rate(100, 20, tmp.newFile()).get(0), high = rate(200, 20, tmp.newFile()).get(0);
        assertTrue(low + " vs " + high, low <= 100 && Math.abs(low - high) <= 2);
        assertEquals(0, (int) rate(440 * Math.pow(2, 1 / 24.0), 20, tmp.newFile()).get(0));
    }
}
