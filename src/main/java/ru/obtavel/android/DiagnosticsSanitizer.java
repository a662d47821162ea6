/*
 * Scrubs credentials, proxy share links, UUIDs, email addresses and phone numbers from text before
 * it is logged or shown. mask does the regex replacements, and safeLabel builds on it to also
 * bound the length and restrict the character set.
 */
package ru.obtavel.android;

public final class DiagnosticsSanitizer {
    private DiagnosticsSanitizer() {
    }

    public static String mask(String value) {
        if (value == null) {
            return "";
        }
        // Replacements run in order, each on the previous output; the scheme rule (Bearer, Basic or
        // any other, with the key quoted or not) masks the credential before the generic
        // authorization rule masks the scheme. Null gives "".
        return value
                .replaceAll("(?i)(authorization\"?\\s*[:=]\\s*\"?[A-Za-z][A-Za-z0-9_-]*\\s+)[^\\s,;\"}]+", "$1***")
                .replaceAll("(?i)(cookie\\s*[:=]\\s*)[^\\r\\n]+", "$1***")
                .replaceAll("(?i)(access_token|refresh_token|token|password|passwd|secret|authorization|cookie|private_key)[=:\" ]+[^,\\s\"}]+", "$1=***")
                .replaceAll("(?i)(auth|auth_str|obfs-password|obfs_password|pinSHA256|insecure)[=:\" ]+[^,\\s\"}]+", "$1=***")
                .replaceAll("(?i)(robokassa_[a-z0-9_]*pass(?:word)?[0-9]*\\s*[=:]\\s*)[^,\\s\"}]+", "$1***")
                .replaceAll("vless://[^\\s\"\\\\]+", "vless://***")
                .replaceAll("(?i)vmess://[^\\s\"\\\\]+", "vmess://***")
                .replaceAll("(?i)trojan://[^\\s\"\\\\]+", "trojan://***")
                .replaceAll("(?i)(?<![A-Za-z])ss://[^\\s\"\\\\]+", "ss://***")
                .replaceAll("(?i)hy2://[^\\s\"\\\\]+", "hy2://***")
                .replaceAll("(?i)hysteria2://[^\\s\"\\\\]+", "hysteria2://***")
                .replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", "********-****-****-****-************")
                .replaceAll("([A-Za-z0-9._%+-])([A-Za-z0-9._%+-]{1,64})@([A-Za-z0-9.-]+\\.[A-Za-z]{2,})", "$1***@$3")
                .replaceAll("(?i)(phone|tel|mobile)[=:\" ]+\\+?[0-9][0-9()\\-\\s]{6,}", "$1=***");
    }

    public static String safeLabel(String value) {
        String masked = mask(value).trim();
        if (masked.length() > 240) {
            masked = masked.substring(0, 240);
        }
        // Runs after the 240-character cut and replaces one character with one, so the length
        // stays within 240. The mask's stars also become underscores, so token=abc ends up as
        // token=___.
        return masked.replaceAll("[^A-Za-z0-9._:{}\\[\\],=\\- ]", "_");
    }
}
