package com.aldarex.liveauth;

/**
 * The chip answered 69 82 (security status not satisfied): it refused the access keys.
 */
public class SecurityStatusException extends Exception {
}
