/*
 * Guesses an audio file's lowercase extension from its leading bytes by checking signatures at
 * fixed offsets, with an MPEG frame sync as the last fallback.
 */
package com.gg.bmusic.util;

/**
 * 按文件头（魔数）判断音频格式，返回小写扩展名；认不出时返回空串。
 */
public final class AudioFormatSniffer {

    private AudioFormatSniffer() {
    }

    public static String extensionOf(byte[] head, int length) {
        if (head == null) return "";
        // Only the first n bytes count, so a 3-byte head can still match ID3 but none of the
        // 4-byte signatures.
        int n = Math.min(length, head.length);
        if (startsWith(head, n, 0, "fLaC")) return "flac";
        if (startsWith(head, n, 0, "OggS")) return "ogg";
        if (startsWith(head, n, 0, "RIFF") && startsWith(head, n, 8, "WAVE")) return "wav";
        if (startsWith(head, n, 4, "ftyp")) return "m4a";
        if (startsWith(head, n, 0, "ID3")) return "mp3";
        // A bare MPEG audio frame starts with an 11-bit sync word.
        if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0) return "mp3";
        return "";
    }

    private static boolean startsWith(byte[] head, int length, int offset, String magic) {
        // This bound turns a too-short head into a plain mismatch instead of an index error.
        if (length < offset + magic.length()) return false;
        for (int i = 0; i < magic.length(); i++) {
            if (head[offset + i] != (byte) magic.charAt(i)) return false;
        }
        return true;
    }
}
