package com.syririo.midi;

/**
 * Mutable holder pairing a millisecond timestamp with display text. text2 always starts empty.
 */
public class LyricsEvent {
    public long timestamp;
    public String text;
    public String text2;

    public LyricsEvent(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
        this.text2 = "";
    }
}
