/*
 * One timed lyric row: start time in milliseconds plus text, with null text stored as empty.
 */
package com.gg.bmusic.model;

public class LyricsLine {

    public long timeMs;
    public String text = "";

    public LyricsLine() {
    }

    public LyricsLine(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text == null ? "" : text;
    }
}
