/*
 * Holds a fixed set of separator characters: whitespace, ASCII punctuation and their full-width
 * counterparts, all boxed as Character.
 */
package com.netease.autotext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The characters that end a keyword: the word before the cursor starts after the last of them.
 */
class CustomerTokenizer {
    /**
     * Built once when the class loads and shared by every caller; the HashSet makes each
     * membership check a constant-time contains.
     */
    static final Set<Character> characters = new HashSet<>(Arrays.asList(
            ' ', '\t', '\n', ',', '.', ';', ':', '!', '?', '"', '\'', '(', ')', '[', ']',
            '，', '。', '；', '：', '！', '？', '、', '“', '”', '‘', '’', '（', '）', '【', '】'));
}
