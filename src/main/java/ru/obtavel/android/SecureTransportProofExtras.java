/*
 * Chooses CA certificate text: a non-blank PEM is returned as given, otherwise the trimmed Base64
 * config is decoded as UTF-8; invalid Base64 or no usable input gives an empty string.
 */
package ru.obtavel.android;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class SecureTransportProofExtras {
    private SecureTransportProofExtras() {}

    static String resolveCaPem(String caPem, String caConfigBase64) {
        if (caPem != null && !caPem.trim().isEmpty()) return caPem;
        if (caConfigBase64 != null && !caConfigBase64.trim().isEmpty()) {
            try {
                return new String(Base64.getDecoder().decode(caConfigBase64.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {}
        }
        return "";
    }
}
