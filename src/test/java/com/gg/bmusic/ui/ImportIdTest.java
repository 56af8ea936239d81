/*
 * Checks FavoritesFragment.parseMediaId: a bare number with spaces, an fid query parameter, an
 * ml-prefixed list path, and text with two numbers, which gives 9876543.
 */
package com.gg.bmusic.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The folder id that an import accepts (job 5). */
public class ImportIdTest {

    @Test
    public void folderIdFromTextOrUrl() {
        assertEquals(12345L, FavoritesFragment.parseMediaId(" 12345 "));
        assertEquals(678L, FavoritesFragment.parseMediaId("https://space.bilibili.com/1/favlist?fid=678&ftype=create"));
        assertEquals(1234567L, FavoritesFragment.parseMediaId("https://www.bilibili.com/medialist/detail/ml1234567"));
        assertEquals(9876543L, FavoritesFragment.parseMediaId("abc 123456 x 9876543"));
        // Inputs that yield 0: a three-digit ml id, and a 20-digit number, which is too large for
        // a long.
        assertEquals(0L, FavoritesFragment.parseMediaId("ml123"));
        assertEquals(0L, FavoritesFragment.parseMediaId("99999999999999999999"));
    }
}
