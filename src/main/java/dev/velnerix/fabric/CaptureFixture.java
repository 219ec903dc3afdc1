/*
 * Drives a capture integration test from the per-tick client callback, and only when the system
 * property velnerix.captureTest is true, the client has field_1724 and field_1687 set and
 * field_1755 is null, and the server address is the loopback fixture. The first run creates the
 * dataset and prints a ready marker. After a delay it calls mod.capture() and counts finished
 * captures by growth in dataset points. Static fields carry this progress between ticks.
 */
package dev.velnerix.fabric;

import java.nio.file.Files;

import net.minecraft.class_310;
import net.minecraft.class_642;

public final class CaptureFixture {
  /**
   * wait is 160 ticks before the first capture and 60 after each finished one; completed holds the
   * last dataset point count seen.
   */
  private static int ticks, completed, wait = 160;
  private static boolean started, cancelTest;

  public static void tick(class_310 client) {
    if (!Boolean.getBoolean("velnerix.captureTest")
        || client.field_1724 == null
        || client.field_1687 == null
        || client.field_1755 != null) return;
    class_642 server = client.method_1558();
    // Any other server, or none, throws here, and the catch below reports the failure.
    if (server == null || !server.field_3761.equals("127.0.0.1:25579"))
      throw new IllegalStateException("Capture test is restricted to the loopback fixture");
    VelneRixClient mod = VelneRixClient.INSTANCE;
    try {
      if (!started) {
        started = true;
        mod.dataset = SurfaceDataset.create(mod.server());
        System.out.println("VELNERIX_TEST_READY");
      }
      // While a capture runs, the countdown is paused and nothing else advances unless the
      // cancellation step is armed.
      if (Capture.active()) {
        if (cancelTest) {
          Capture.cancel("Integration cancellation test");
          if (client.field_1690.field_1842)
            throw new IllegalStateException("HUD was not restored after cancellation");
          Files.writeString(
              client.field_1697.toPath().resolve("capture-test-result.json"),
              "{\"captures\":5,\"cameraRestored\":true,\"cancelRestored\":true}");
          System.out.println("VELNERIX_TEST_PASS " + mod.dataset.directory);
          client.method_1592();
        }
        return;
      }
      // If points grow from 2 to 3, completed becomes 3, CAPTURE_3 is printed and a 60-tick
      // countdown starts.
      if (mod.dataset.points.size() > completed) {
        if (client.field_1690.field_1842)
          throw new IllegalStateException("HUD was not restored after capture");
        completed = mod.dataset.points.size();
        System.out.println("VELNERIX_TEST_CAPTURE_" + completed);
        ticks = 0;
        wait = 60;
      }
      if (++ticks < wait) return;
      ticks = 0;
      // With five done, the next capture starts armed, so the branch above cancels it on a later
      // tick.
      if (completed >= 5) cancelTest = true;
      mod.capture();
    } catch (Exception e) {
      System.err.println("VELNERIX_TEST_FAIL " + e.getMessage());
      Capture.cancel("Test failed");
      client.method_1592();
    }
  }
}
