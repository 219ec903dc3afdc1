package dev.velnerix.fabric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.launch.StandInLauncher;

/** Starts the stand-in client with the mod through the stand-in launcher, and types to it as a player does. */
final class GameSession implements AutoCloseable {
    private final PipedOutputStream keyboard = new PipedOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final Thread game;

    GameSession(Path gameDirectory) throws IOException {
        System.setIn(new PipedInputStream(keyboard, 1 << 16));
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { write(new byte[] { (byte) b }, 0, 1); }
            @Override public void write(byte[] bytes, int offset, int length) {
                printed.write(bytes, offset, length);
                stdout.write(bytes, offset, length);
            }
        }, true));
        game = new Thread(() -> {
            try {
                StandInLauncher.main(new String[] { "--gameDir", gameDirectory.toString() });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        game.start();
    }

    /** Runs a whole session and returns what the client printed. */
    static String play(Path gameDirectory, String... lines) throws Exception {
        try (GameSession session = new GameSession(gameDirectory)) {
            session.type(lines);
            session.close();
            return session.printed();
        }
    }

    void type(String... lines) throws IOException {
        for (String line : lines) keyboard.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        keyboard.flush();
    }

    String printed() { return printed.toString(StandardCharsets.UTF_8); }

    /**
     * Waits up to 30 seconds for the printed text to match. A tick a second lets the client run the work that
     * its background thread hands it, with little left queued behind the typed lines.
     */
    Matcher await(String regex) throws Exception {
        for (int i = 0; i < 600; i++, Thread.sleep(50)) {
            Matcher match = Pattern.compile(regex).matcher(printed());
            if (match.find()) return match;
            if (i % 20 == 19) type("tick");
        }
        throw new AssertionError("Nothing printed matches " + regex + ":\n" + printed());
    }

    @Override public void close() throws Exception {
        if (game.isAlive()) {
            type("quit");
            keyboard.close();
            game.join(60_000);
        }
        System.setIn(stdin);
        System.setOut(stdout);
    }
}
