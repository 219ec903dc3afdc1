// Stand-in of the game's formatted text line: plain text only.
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
