/*
 * Wraps a session identifier that must not be blank, rewriting it to a restricted character set.
 */
package ru.obtavel.android.nativecore;

public final class SessionId {
    private final String value;

    public SessionId(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("session id is empty");
        }
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a b/c" becomes "a_b_c"; surrounding spaces are replaced, not trimmed.
        this.value = value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String value() {
        return value;
    }
}
