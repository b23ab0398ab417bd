/*
 * Reads a MIDI karaoke file into a Sequence and turns the text and lyric meta events of track
 * index 2 (or of the last track, if there are fewer) into LyricsEvents with millisecond times.
 * Text starting with '@' is a header line, and "@T" supplies a title, which is returned alone when
 * gettitle is set. Otherwise an "&&&&&" marker is added after the latest final event across all
 * tracks. vec is kept on the instance, so a reused extractor appends to what earlier calls produced.
 */
package com.syririo.midi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class KarLyricsExtractor {


    private Vector<LyricsEvent> vec;

    public KarLyricsExtractor() {
        vec = new Vector<LyricsEvent>();
    }

    public Vector<LyricsEvent> ExtractLyrics(InputStream instream, boolean gettitle) throws
        InvalidMidiDataException, IOException {
        StandardMidiFileReader reader = new StandardMidiFileReader();
        Sequence sequence = reader.getSequence(instream);

        long max_ms = 0, ms;
        Track[] tracks = sequence.getTracks();
        // The lyrics are read from track index 2, or from the last track of a file with fewer
        // than three tracks.
        int kar_id = Math.min(2, tracks.length - 1);
        byte[] data;
        int status;
        String title = null;
        // data[0]: status; data[1]: type; data[2]...: length as a variable-length quantity
        for (int tick = 0; tick < tracks[kar_id].size(); tick++) {
            data = tracks[kar_id].get(tick).getMessage().getMessage();
            status = data[0];
            // Only searching for meta text and lyric events
            if (status == (byte)0xFF && (data[1] == (byte)0x01 || data[1] == (byte)0x05) ) {
                int len = 0, pos = 2;
                do {
                    len = (len << 7) | (data[pos] & 0x7F);
                } while ((data[pos++] & 0x80) != 0);
                String text = new String(data, pos, len);
                if (!text.startsWith("@")) {
                    // The tick is converted to microseconds and then divided by 1000 to get
                    // milliseconds.
                    ms = MidiUtils.tick2microsecond(sequence,
                                                    tracks[kar_id].get(tick).getTick(),
                                                    null) / 1000;
                    LyricsEvent le = new LyricsEvent(ms, text);
                    vec.add(le);
                }
                else if (text.startsWith("@L")) {
                    String filename = text.substring(2);
                }
                else if (title == null && text.startsWith("@T")) {
                    title = text.substring(2);
                    if (gettitle == true) {
                        LyricsEvent le = new LyricsEvent(0, title);
                        vec.add(le);
                        return vec;
                    }
                }
            }
            else if (status != (byte)0xFF)
                break;
        }

        if (gettitle == true) {
            return vec;
        }

        // Finds the time of each track's last event in milliseconds. For example, a latest end of
        // 120000 ms puts the marker at 120010.
        for (int i = 0; i < tracks.length; i++) {
            ms = MidiUtils.tick2microsecond(sequence,
                                            tracks[i].get(tracks[i].size() - 1).
                                            getTick(),
                                            null) / 1000;
            if (ms > max_ms)
                max_ms = ms;
        }
        // Add a stub marker to end lyrics
        LyricsEvent le = new LyricsEvent(max_ms + 10, "&&&&&");
        vec.add(le);
        return vec;
    }
}
