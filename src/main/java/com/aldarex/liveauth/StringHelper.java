/*
 * A static wrapper around new StringBuilder(text), used for log lines.
 */
package com.aldarex.liveauth;

/**
 * String helpers for the NFC reader's log lines.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Starts a builder with the given text.
     */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
