package com.aldarex.liveauth;

/**
 * The chip answered 6A 82: the selected application or file is not on it.
 */
public class FileNotFoundApduException extends Exception {
}
