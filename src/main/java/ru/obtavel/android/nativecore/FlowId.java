/*
 * Wraps a non-blank flow id and replaces each character other than a letter, digit, dot,
 * underscore or hyphen with an underscore, so "a b/c" becomes "a_b_c".
 */
package ru.obtavel.android.nativecore;

public final class FlowId {
    private final String value;

    public FlowId(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("flow id is empty");
        }
        this.value = value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String value() {
        return value;
    }
}
