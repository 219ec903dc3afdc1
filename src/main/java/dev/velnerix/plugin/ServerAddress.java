/*
 * Checks and rewrites server addresses into a lowercase host with the port left off when it is
 * 25565, and requireMatch accepts a captured address only if it equals one of a comma-separated
 * list of allowed addresses after the same rewriting.
 */
package dev.velnerix.plugin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Normalizes user-supplied Minecraft server addresses. */
public final class ServerAddress {
    /**
     * Host is a bracketed IPv6 literal or letters, digits, dots and hyphens; the port is up to
     * five digits.
     */
    private static final Pattern ADDRESS = Pattern.compile(
        "^(\\[[0-9a-f:]+\\]|[a-z0-9.-]+)(?::([0-9]{1,5}))?$");

    /** Returns a canonical hostname and non-default port, or null when blank. */
    public static String normalize(String value) {
        String address = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (address.isEmpty()) return null;
        Matcher match = ADDRESS.matcher(address);
        if (address.length() > 255 || !match.matches()) {
            throw new IllegalArgumentException("Use a Minecraft hostname or IP, with an optional port.");
        }
        String host = match.group(1);
        if (host.startsWith("[")) {
            try {
                if (!host.contains(":")) throw new IllegalArgumentException();
                // A bracketed literal is parsed here without a name lookup; failure becomes the
                // IPv6 error.
                InetAddress.getByName(host);
            } catch (Exception ignored) {
                throw new IllegalArgumentException("Invalid IPv6 address.");
            }
        } else {
            // One trailing dot is dropped, so "a.b." becomes "a.b".
            host = host.replaceAll("\\.$", "");
            if (host.length() > 253) {
                throw new IllegalArgumentException("Invalid server hostname.");
            }
            // The -1 limit keeps empty labels, so "a..b" fails; each label needs 1 to 63
            // characters without a leading or trailing hyphen.
            for (String label : host.split("\\.", -1)) {
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                    throw new IllegalArgumentException("Invalid server hostname.");
                }
            }
        }
        // Five digits allow 99999, so the range is checked next.
        int port = match.group(2) == null ? 25565 : Integer.parseInt(match.group(2));
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Server port must be between 1 and 65535.");
        }
        // "host:25565" becomes "host", so both spellings compare equal.
        return host + (port == 25565 ? "" : ":" + port);
    }

    public static void requireMatch(String expected, String captured) throws IOException {
        // A blank expected list means any server is accepted.
        if (expected == null || expected.isBlank()) return;
        String actual = normalize(captured);
        for (String candidate : expected.split(",")) {
            // A blank capture never matches; an invalid candidate makes normalize throw instead.
            if (Objects.equals(normalize(candidate), actual) && actual != null) return;
        }
        throw new IOException("Wrong capture server: this map requires one of " + expected
            + ", but the export records " + (actual == null ? "no server address" : actual)
            + ". Join the correct server and capture again.");
    }
}
