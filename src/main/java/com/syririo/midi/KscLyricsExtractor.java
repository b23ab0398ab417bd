/*
 * Converts a karaoke script made of karaoke.songname, karaoke.offset and karaoke.add lines, read
 * as UTF-8, into LyricsEvents with millisecond times. ExtractLyrics dispatches on each line's
 * prefix. A songname line sets a pending title, an offset line sets offset_ for the add lines
 * after it, and each add line goes through parseLine, which splits the lyrics into events timed by
 * the line's duration list. vec and offset_ persist on the instance, so a second call starts from
 * the first call's state.
 */
package com.syririo.midi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.BreakIterator;
import java.util.Vector;

public class KscLyricsExtractor {

    /**
     * Milliseconds added to every later add line's start time. An offset line only affects the add
     * lines after it.
     */
    private long offset_;
    private Vector<LyricsEvent> vec;

    public KscLyricsExtractor() {
        offset_ = 0;
        vec = new Vector<LyricsEvent>();
    }

    // convert the text timestamp to long value of millisecond
    private long convertTime(String start_time) {
        // Parses "mm:ss.x". For example, "01:02.345" gives (1*60+2)*1000+345 = 62345. A missing
        // colon or dot throws.
        String[] substr = start_time.split(":");
        int mm = Integer.parseInt(substr[0]);

        String[] substr2 = substr[1].split("\\.");
        int ss = Integer.parseInt(substr2[0]);
        int ms = Integer.parseInt(substr2[1]);
        return (mm * 60 + ss) * 1000 + ms;
    }

    private Vector<LyricsEvent> parseLine(String line, long offset) {
        // milliseconds
        long start_time;
        long[] times;
        Vector<LyricsEvent> linevec = new Vector<LyricsEvent>();

        // Distinguish the real lyrics part which is enclosed by a pair of "','"

        int pos1 = line.indexOf("','");
        // pos2 is the separator after the end time and pos3 the one before the duration list.
        // Everything between them is the lyrics, which may hold quotes of their own.
        int pos2 = line.indexOf("','", pos1+1);
        int pos3 = line.lastIndexOf("','");
        String cmds, lyrics = "";
        // cmds is karaoke.add command without lyrics, lyrics is the real lyrics
        // part
        if (pos2 >= 0 && pos3 >= 0) {
            // With "karaoke.add('00:12.345','00:15.000','[Ge]','300');", cmds becomes
            // "karaoke.add('00:12.345','00:15.000','','300');" and lyrics becomes "[Ge]".
            cmds = line.substring(0, pos2+3) + line.substring(pos3);
            lyrics = line.substring(pos2+3, pos3);
        } else {
            cmds = line;
        }

        // Splitting on single quotes puts the start time at index 1, the end time at 3, the lyrics
        // field at 5 and the durations at 7.
        String[] substr_array = cmds.split("\\'");

        start_time = convertTime(substr_array[1]);
        convertTime(substr_array[3]);

        String[] substr_array_char = substr_array[7].split(",");

        // times[i] holds the duration of the previous syllable, times[0] is 0
        times = new long[substr_array_char.length];
        // For durations "300,200,400", times becomes {0,300,200}. The last duration is never used.
        for (int i = 0; i < substr_array_char.length; i++) {
            if (i == 0)
                times[i] = 0;
            else
                times[i] = Integer.parseInt(substr_array_char[i-1]);
        }

        if (lyrics.length() == 0) {
            // No separate lyrics part: take the lyrics field of the command
            lyrics = substr_array[5];
        }
        // A doubled single quote stands for a literal single quote
        lyrics = lyrics.replace("''","'");

        // For "[Ge][Tian]" the pieces are "[Ge" and "[Tian". String.split drops the trailing empty
        // piece.
        substr_array_char = lyrics.split("]");
        long last_timestamp = start_time + offset;

        // Avoid non-positive timestamps caused by a negative offset
        if (last_timestamp <= 0)
            last_timestamp = 10;

        // This path needs one bracket group per duration and the lyrics to end with one. With
        // start 12345, offset 0 and times {0,300}, it yields "Ge" at 12345 and "Tian" at 12645.
        if (substr_array_char.length > 1 && substr_array_char.length == times.length
                && lyrics.endsWith("]")) {
            for (int i = 0; i < substr_array_char.length; i++) {
                last_timestamp += times[i];
                // Get rid of the unimportant leading [
                String text = substr_array_char[i].substring(1);
                LyricsEvent le = new LyricsEvent(last_timestamp, text);
                linevec.add(le);
            }
        }
        else {
            // Otherwise the lyrics are counted in units. Each plain character is one unit, a whole
            // bracket group is one, and text in parentheses counts nothing.
            int char_count = 0;

            // Count the number of single characters
            boolean par_on = false, br_on = false;

            // The character instance steps over user-perceived characters, so a character made of
            // several chars counts once.
            BreakIterator bit_char = BreakIterator.getCharacterInstance();
            bit_char.setText(lyrics);
            int firstIndex = bit_char.first();
            int lastIndex = bit_char.next();

            while (lastIndex != BreakIterator.DONE) {
                if (lyrics.substring(firstIndex, lastIndex).equals("(")) {
                    par_on = true;
                }
                else if (lyrics.substring(firstIndex, lastIndex).equals(")")) {
                    par_on = false;
                }
                else if (lyrics.substring(firstIndex, lastIndex).equals("[")) {
                    // There might be no single character, E.g. [(Ge)Tian]
                    br_on = true;
                    ++char_count;
                }
                else if (lyrics.substring(firstIndex, lastIndex).equals("]")) {
                    br_on = false;
                }
                else if (par_on == false && br_on == false)
                    ++char_count;

                firstIndex = lastIndex;
                lastIndex = bit_char.next();
            }

            // Events are produced only when the unit count equals the number of durations.
            // Otherwise this line adds no events.
            if(char_count == times.length) { 
            int h_timer = 0; // Internal timer of times[]

            par_on = false;
            br_on = false;
            String parentheses = ""; // () resides within [], need to combine them together
            String brackets = "";

            bit_char.setText(lyrics);
            firstIndex = bit_char.first();
            lastIndex = bit_char.next();

            while (lastIndex != BreakIterator.DONE) {
                if (lyrics.substring(firstIndex, lastIndex).equals("(")) {
                    par_on = true;
                    parentheses = "(";
                }
                else if (lyrics.substring(firstIndex, lastIndex).equals(")")) {
                    par_on = false;
                    parentheses += ")";
                }
                else if (lyrics.substring(firstIndex, lastIndex).equals("[")) {
                    br_on = true;
                    brackets = "";
                }
                else if (lyrics.substring(firstIndex, lastIndex).equals("]")) {
                    br_on = false;

                    // A closing bracket emits the group's text without brackets, after any
                    // parenthesis text pending before it, and uses up one duration.
                    last_timestamp += times[h_timer];
                    // Emit the whole bracketed group as one event
                    LyricsEvent le = new LyricsEvent(last_timestamp, parentheses + brackets);

                    linevec.add(le);
                    parentheses = "";
                    brackets = "";
                    ++h_timer;
                }
                else if (par_on == false && br_on == false) {
                    // Pending parenthesis text is put in front of the next plain character. For
                    // example, "ab(x)c" with times {0,300,200} from 1000 gives "a" at 1000, "b" at
                    // 1300 and "(x)c" at 1500.
                    last_timestamp += times[h_timer];
                    LyricsEvent le =
                        new LyricsEvent(last_timestamp,
                                        parentheses +
                                        lyrics.substring(firstIndex, lastIndex));

                    linevec.add(le);
                    parentheses = "";
                    ++h_timer;
                }
                else if (par_on == true) {
                    parentheses += lyrics.substring(firstIndex, lastIndex);
                }
                else {
                    brackets += lyrics.substring(firstIndex, lastIndex);
                }

                firstIndex = lastIndex;
                lastIndex = bit_char.next();
            }
        }
        }
        return linevec;
    }

    public Vector<LyricsEvent> ExtractLyrics(InputStream instream, boolean gettitle) throws
        IOException {
        String line;
        boolean display_title_info = false;
        // The song name from a songname line is appended to this fixed prefix.
        String title_display = "歌名：";
        Vector<LyricsEvent> linevec = new Vector<LyricsEvent>();
        try {
            InputStreamReader inputreader = new InputStreamReader(instream,
                    "utf8");
            BufferedReader buffreader = new BufferedReader(inputreader);
            while ( (line = buffreader.readLine()) != null) {
                linevec = new Vector<LyricsEvent>();

                if (line.startsWith("karaoke.songname")) {
                    int index_l = line.indexOf("'");
                    int index_r = line.lastIndexOf("'");
                    String title = "";
                    if (index_l >= 0 && index_r >= 0) {
                        // The title is the text between the first and last single quote on the
                        // line. If there is no quote, it stays empty.
                        title = line.substring(index_l+1, index_r);
                    }
                    title_display = title_display + title;
                    display_title_info = true;
                    if (gettitle == true) {
                        LyricsEvent le = new LyricsEvent(0, title);
                        vec.add(le);
                        return vec;
                    }
                }


                if (line.startsWith("karaoke.offset")) {
                    // extract the offset value and set offset_
                    String []offset_substr = line.split(":=");
                    String offset_value = offset_substr[1].trim();

                    // Cuts the value at the last ';'. For example, "karaoke.offset := -200;" gives
                    // -200. A line without ';' throws.
                    offset_value = offset_value.substring(0, offset_value.lastIndexOf(";"));
                    offset_ = Integer.parseInt(offset_value);
                }


                if (line.startsWith("karaoke.add")) {
                    // In title mode, reaching an add line means no songname line came first, so
                    // vec is returned without any lyrics.
                    if (gettitle == true) {
                        return vec;
                    }
                    linevec = parseLine(line, offset_);
                    for (int i = 0; i < linevec.size(); i++) {
                        String text = linevec.get(i).text;
                        // Add the flag character / at the beginning of lyrics
                        if (i == 0 && display_title_info == false) {
                            text = "/" + text;
                        }
                        // Show the title first, then count-in dots before the first lyric

                        if (display_title_info == true && gettitle == false) {
                            // This runs only for the first event after a songname line. The title
                            // goes at 0, then "/." goes 3000 ms before the first lyric and "." at
                            // 2000 and 1000 before it. For a first lyric at 12345, that gives
                            // 9345, 10345 and 11345.
                            for (int j = 0; j < 4; j++) {
                                if (!title_display.equals("")) {
                                    // First display this event
                                    if (j == 0) {
                                        LyricsEvent le = new LyricsEvent(0, "/" + title_display);
                                        vec.add(le);
                                    }
                                    else {
                                        // Too little time before the first lyric, cancel adding dots.
                                        if ( (linevec.get(0).timestamp < 3000) ) {
                                            text = "/" + text;
                                            break;
                                        }
                                        if (j == 1) {
                                            LyricsEvent le =
                                                new LyricsEvent(linevec.get(0).timestamp -
                                                                (4 - j) * 1000,
                                                                "/.");
                                            vec.add(le);
                                        }
                                        else {
                                            LyricsEvent le =
                                                new LyricsEvent(linevec.get(0).timestamp -
                                                                (4 - j) * 1000,
                                                                ".");
                                            vec.add(le);
                                        }
                                    }
                                }
                            }
                            // Clearing the flag means the title and count-in are added only once,
                            // and later lines get their usual "/" mark.
                            display_title_info = false;
                        }
                        LyricsEvent le = new LyricsEvent(linevec.get(i).timestamp,
                            text);

                        vec.add(le);
                    }
                }
            }

            instream.close();
        }
        catch (java.io.IOException e) {
            // A read failure is only printed. The events gathered so far are still returned, along
            // with the stubs.
            e.printStackTrace();
        }
        // Add a stub for easy stopping the thread of lyrics changing
        if(vec.size() > 0){
            // The second stub is based on the first, so a last time of 60000 gives stubs at 60001
            // and 60003.
            LyricsEvent le = new LyricsEvent( (
                vec.get(vec.size() - 1).timestamp + 1),
                                             "/ ");
            vec.add(le);
            LyricsEvent le2 = new LyricsEvent( (
                vec.get(vec.size() - 1).timestamp + 2),
                                             "/ ");
            vec.add(le2);
        }
        return vec;
    }
}
