/*
 * Hands a link or folder to the operating system's default handler. Any failure is reported
 * through the client status and chat instead of being thrown to the button.
 */
package dev.velnerix.fabric;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

/** Opens links and folders through the system desktop. */
final class DesktopActions {
    private DesktopActions() { }

    static void openUri(String uri) {
        try {
            // An unsupported desktop is turned into an exception so that it takes the same catch
            // path. A malformed string rejected by URI.create is caught there too.
            if (!Desktop.isDesktopSupported()) throw new IOException("Desktop links are not supported on this system");
            Desktop.getDesktop().browse(URI.create(uri));
        } catch (Exception error) {
            VelneRixClient.INSTANCE.message("Could not open the browser: " + error.getMessage());
        }
    }

    static void openPath(Path path) {
        try {
            if (!Desktop.isDesktopSupported()) throw new IOException("Opening files is not supported on this system");
            Desktop.getDesktop().open(path.toFile());
        } catch (Exception error) {
            VelneRixClient.INSTANCE.message("Could not open the capture folder: " + error.getMessage());
        }
    }
}
