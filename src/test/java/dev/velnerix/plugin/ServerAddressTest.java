/*
 * Pins ServerAddress by results and messages: normalize turns a typed address into one canonical
 * string or null. requireMatch checks the address a capture recorded against a comma-separated
 * list of allowed servers, throwing IOException on a mismatch and IllegalArgumentException on a
 * malformed list entry.
 */
package dev.velnerix.plugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ServerAddressTest {
    @Test void normalizesCaseDefaultPortTrailingDotAndIpv6() {
        // A blank address gives null, not an empty string.
        assertNull(ServerAddress.normalize("  "));
        // Surrounding spaces are trimmed, letters are lower-cased, and the default port 25565 is
        // dropped.
        assertEquals("play.example.com", ServerAddress.normalize(" Play.Example.COM:25565 "));
        // A trailing dot on the hostname is dropped, while a port other than 25565 is kept.
        assertEquals("play.example.com:25566", ServerAddress.normalize("play.example.com.:25566"));
        // An IPv6 address keeps its brackets and its port.
        assertEquals("[::1]:25570", ServerAddress.normalize("[::1]:25570"));
    }

    @Test void refusesMalformedAddresses() {
        assertEquals("Use a Minecraft hostname or IP, with an optional port.",
            assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("bad host!")).getMessage());
        // An empty label between dots is refused, and 448 refuses a label that starts with a
        // hyphen.
        assertEquals("Invalid server hostname.", assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("a..b")).getMessage());
        assertEquals("Invalid server hostname.", assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("-a.com")).getMessage());
        assertEquals("Invalid IPv6 address.", assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("[1234]")).getMessage());
        // 70000 is above 65535.
        assertEquals("Server port must be between 1 and 65535.",
            assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("a.com:70000")).getMessage());
    }

    @Test void requireMatchAcceptsAnyListedServerAndRefusesOthers() {
        // A blank list lets any recorded address through, even null.
        assertDoesNotThrow(() -> ServerAddress.requireMatch(" ", null));
        // Entries are trimmed and matched without regard to case; a match with any one entry is
        // enough.
        assertDoesNotThrow(() -> ServerAddress.requireMatch("a.com, B.com:25566", "b.com:25566"));
        IOException wrong = assertThrows(IOException.class, () -> ServerAddress.requireMatch("a.com", "c.com:25565"));
        // The recorded c.com:25565 appears as c.com, its normalised form.
        assertTrue(wrong.getMessage().contains("requires one of a.com, but the export records c.com."), wrong.getMessage());
        // A blank entry does not let a capture without an address through.
        assertTrue(assertThrows(IOException.class, () -> ServerAddress.requireMatch("a.com,", null))
            .getMessage().contains("records no server address"));
        // A malformed allowed entry throws IllegalArgumentException, not IOException.
        assertThrows(IllegalArgumentException.class, () -> ServerAddress.requireMatch("a..b", "a.com"));
    }
}
