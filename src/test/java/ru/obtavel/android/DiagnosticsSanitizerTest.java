/*
 * Pins DiagnosticsSanitizer's exact output for header credentials, key=value secrets, link
 * credentials, UUIDs and e-mail addresses. It also pins safeLabel's masking, character replacement
 * and 240-character limit.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DiagnosticsSanitizerTest {
    @Test
    public void masksSecretsLinksIdsAndEmails() {
        String masked = DiagnosticsSanitizer.mask("Authorization: Bearer abc.def token=xyz vless://uuid@host:443?x=1 "
                + "id 123e4567-e89b-12d3-a456-426614174000 mail alice@example.com");
        assertEquals("Authorization=*** *** token=*** vless://*** id ********-****-****-****-************ mail a***@example.com", masked);
        // null yields an empty string, not an exception.
        assertEquals("", DiagnosticsSanitizer.mask(null));
        // A quoted header key, and a scheme other than Bearer, still lose the credential after the scheme.
        assertEquals("{\"Authorization=*** ***\"}", DiagnosticsSanitizer.mask("{\"Authorization\": \"Bearer abc.def\"}"));
        assertEquals("Authorization=*** ***", DiagnosticsSanitizer.mask("Authorization: Basic dXNlcjpwYXNz"));
    }

    @Test
    public void safeLabelIsMaskedCutAndPlain() {
        // Expected: hunter2 is masked as ___, the slash and the accented letter each become an
        // underscore, and the 300 extra x's are cut so the label is exactly 240 characters long.
        String label = DiagnosticsSanitizer.safeLabel("password=hunter2 path/é" + "x".repeat(300));
        assertEquals(240, label.length());
        assertFalse(label.contains("hunter2"));
        assertEquals("password=___ path__", label.substring(0, 19));
    }
}
