/*
 * Feeds small .ksc texts to two readers and pins their output. KscLyricsExtractor turns a file
 * into a flat list of timed LyricsEvent, and KscLyricsParser turns it into lines and words looked
 * up by playback time. Each test writes its lyrics into a temporary file through ksc, in UTF-8,
 * and reads them back from that path.
 */
package com.syririo.karaokegallery;

import static org.junit.Assert.assertEquals;

import com.syririo.karaokegallery.ringdroid.KscLyricsParser;
import com.syririo.midi.KscLyricsExtractor;
import com.syririo.midi.LyricsEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/** A .ksc read as the karaoke screen (KscLyricsExtractor) and the playback screens (KscLyricsParser) read it. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder gives each test its own folder, but newFile throws if the name already
     * exists, so a test may call this only once.
     */
    private File ksc(String text) throws Exception {
        File f = tmp.newFile("lyrics.ksc");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Holds a title, a singer, an offset of -200 ms and two lines: the first splits its words with
     * brackets, and the second has three words, one carrying a parenthesized prefix.
     */
    private static final String SONG = "karaoke.songname := 'Moon River';\n"
            + "karaoke.singer := 'Ann';\n"
            + "karaoke.offset := -200;\n"
            + "karaoke.add('00:05.000','00:07.000','[Moon ][riv][er]','500,500,1000');\n"
            + "karaoke.add('00:08.000','00:09.500','你(x)好吗','500,500,500');\n";

    @Test
    public void extractorTimesEveryWordWithTitleCountInAndOffset() throws Exception {
        Vector<LyricsEvent> v = new KscLyricsExtractor().ExtractLyrics(new FileInputStream(ksc(SONG)), false);
        StringBuilder sb = new StringBuilder();
        // Flattens the events as timestamp=text| so that the whole sequence is checked in one
        // compare.
        for (LyricsEvent e : v) sb.append(e.timestamp).append('=').append(e.text).append('|');
        // The offset moves the first word from 5000 to 4800 ms, and each later word starts after
        // the previous one's duration (4800, 5300, 5800); count-in dots fall 3000, 2000 and 1000
        // ms before it, a leading slash marks each line start, and (x) joins the character after
        // it.
        assertEquals("0=/歌名：Moon River|1800=/.|2800=.|3800=.|4800=Moon |5300=riv|5800=er|"
                + "7800=/你|8300=(x)好|8800=吗|8801=/ |8803=/ |", sb.toString());
    }

    @Test
    public void extractorSkipsLineWhoseWordsDontMatchDurations() throws Exception {
        Vector<LyricsEvent> v = new KscLyricsExtractor().ExtractLyrics(new FileInputStream(ksc(
                "karaoke.add('00:01.000','00:02.000','[a][b]','500');\n"
                + "karaoke.add('00:02.000','00:03.000','ab','400,600');\n")), false);
        // The first line has two words but only one duration, so it yields no event; b then starts
        // at 2000 + 400.
        assertEquals(4, v.size());
        assertEquals("/a", v.get(0).text);
        assertEquals(2400, v.get(1).timestamp);
    }

    @Test
    public void parserFindsLinesAndWordsSungByTime() throws Exception {
        KscLyricsParser p = new KscLyricsParser(ksc(SONG).getPath(), "UTF-8");
        assertEquals("Moon River", p.getSongName());
        assertEquals("Ann", p.getSingerName());
        assertEquals(2, p.getLyricsLineCount());
        // Bracket marks are dropped from a line's text.
        assertEquals("Moon river", p.getLineLyrics(0));
        assertEquals("你x好吗", p.getLineLyrics(1));
        // Before the first line and between lines, the earlier line counts as current; past the
        // last line's end, there is none.
        assertEquals(0, p.getLineNumberFromCurPlayingTime(1000));
        assertEquals(0, p.getLineNumberFromCurPlayingTime(7500));
        assertEquals(1, p.getLineNumberFromCurPlayingTime(9000));
        assertEquals(-1, p.getLineNumberFromCurPlayingTime(9600));
        // Only words whose start has passed are returned: at 5600, Moon and riv have begun but er
        // has not.
        assertEquals("Moon riv", p.getDisWordsFromCurPlayingTime(0, 5600));
        assertEquals("你x好", p.getDisWordsFromCurPlayingTime(1, 8600));
    }

    @Test
    public void parserReplacesCompanyFirstLineWithSongName() throws Exception {
        KscLyricsParser p = new KscLyricsParser(ksc("karaoke.songname := 'Moon River';\n"
                + "karaoke.add('00:00.500','00:02.000','蓝天阁[OK]吧','300,300,300,300,300');\n").getPath(), "UTF-8");
        // This first line's text is replaced by the prefixed song name, and the word lookup
        // returns that whole text at any time.
        assertEquals("歌曲：Moon River", p.getLineLyrics(0));
        assertEquals("歌曲：Moon River", p.getDisWordsFromCurPlayingTime(0, 600));
        assertEquals("歌曲：Moon River", p.getDisWordsFromCurPlayingTime(0, 1900));
    }

    @Test
    public void extractorKeepsReadingInBracketGroup() throws Exception {
        Vector<LyricsEvent> v = new KscLyricsExtractor().ExtractLyrics(new FileInputStream(ksc(
                "karaoke.add('00:01.000','00:02.000','[(Ge)Tian]','500');\n")), false);
        assertEquals("/(Ge)Tian", v.get(0).text);
    }

    @Test
    public void extractorTakesEmptyTitleAndCharAfterBracketGroup() throws Exception {
        Vector<LyricsEvent> v = new KscLyricsExtractor().ExtractLyrics(new FileInputStream(ksc("karaoke.songname := '';\n"
                + "karaoke.add('00:05.000','00:06.000','[Hi]你','500,500');\n")), false);
        assertEquals("/歌名：", v.get(0).text);
        // Index 5 comes after the title, three dots and /Hi, so the character after a bracket
        // group is a word of its own.
        assertEquals("你", v.get(5).text);
    }

    @Test
    public void parserKeepsLaterParenthesisGroupsWhole() throws Exception {
        KscLyricsParser p = new KscLyricsParser(ksc(
                "karaoke.add('00:01.000','00:02.000','(x)好(吗呢)啊','500,500');\n").getPath(), "UTF-8");
        // (x)好 starts at 1000 and (吗呢)啊 at 1500, so both show by 1600, each without its
        // parentheses.
        assertEquals("x好吗呢啊", p.getDisWordsFromCurPlayingTime(0, 1600));
    }

    @Test
    public void parserWithoutLyricsLinesFindsNoLine() throws Exception {
        KscLyricsParser p = new KscLyricsParser(ksc("karaoke.songname := 'Moon River';\n").getPath(), "UTF-8");
        assertEquals(-1, p.getLineNumberFromCurPlayingTime(1000));
    }
}
