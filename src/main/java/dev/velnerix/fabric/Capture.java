/*
 * Saves six square views from the player's current spot into a directory as PNG files, one per
 * cube face. start records the HUD, view-bobbing and camera settings, then switches to
 * first-person rendering at 1024 square. While a capture runs, beforeFrame cancels it if the
 * player moves, changes level or opens a screen, and afterFrame screenshots the buffer once a few
 * frames have passed. The screenshot callback writes the file, then moves to the next face on the
 * client thread. restore puts the settings back and frees the buffer, both after the last face and
 * on cancel.
 */
package dev.velnerix.fabric;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.phys.Vec3;

public final class Capture {
	public static final int SIZE = 1024;
	public static final String[] FACES = { "px", "nx", "py", "ny", "pz", "nz" };
	/**
	 * Yaw and pitch for each face, matched to FACES by index; for example, face 2 ("py") uses
	 * pitch -90.
	 */
	private static final float[] YAW = { -90, 90, 0, 0, 0, 180 };
	private static final float[] PITCH = { 0, 0, -90, 90, 0, 0 };
	private static boolean active;
	private static RenderTarget buffer;
	private static Path output;
	private static Vec3 position;
	private static Object world;
	private static int face, settle;
	private static boolean hud, bobbing;
	private static CameraType perspective;
	/**
	 * Set while a screenshot for the current face is outstanding, so afterFrame takes no second
	 * one until the callback advances face.
	 */
	private static final AtomicBoolean pending = new AtomicBoolean();

	public static boolean active() { return active; }
	public static RenderTarget framebuffer() { return buffer; }
	/**
	 * The clamp keeps the index inside the arrays once face has counted up to 6.
	 */
	public static float yaw() { return YAW[Math.min(face, FACES.length - 1)]; }
	public static float pitch() { return PITCH[Math.min(face, FACES.length - 1)]; }

	public static void start(Path directory) throws Exception {
		var minecraft = Minecraft.getInstance();
		if (active) throw new IllegalStateException("Capture already running");
		if (minecraft.player == null || minecraft.level == null || !minecraft.level.dimension().identifier().toString().equals("minecraft:overworld"))
			throw new IllegalStateException("Join an Overworld first");
		if (minecraft.player.isUnderWater()) throw new IllegalStateException("Capture from a dry surface location");
		output = directory;
		Files.createDirectories(output);
		// beforeFrame measures movement against this copied position.
		position = new Vec3(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ());
		world = minecraft.level;
		// The user's settings are stored before anything is changed, so restore can put them back.
		hud = ClientCompat.hudHidden(minecraft);
		bobbing = minecraft.options.bobView().get();
		perspective = minecraft.options.getCameraType();
		// If setup fails, cancel restores the stored settings and releases any buffer, and then
		// the error is rethrown.
		try {
			buffer = ClientCompat.target();
			face = 0; settle = 0; pending.set(false); active = true;
			ClientCompat.hudHidden(minecraft, true);
			minecraft.options.bobView().set(false);
			minecraft.options.setCameraType(CameraType.FIRST_PERSON);
			minecraft.gameRenderer.resize(SIZE, SIZE);
		} catch (Throwable e) { cancel("Capture setup failed: " + e.getMessage()); throw e; }
	}

	public static void beforeFrame() {
		if (!active) return;
		var minecraft = Minecraft.getInstance();
		// 0.0004 is a squared distance, so moving more than 0.02 blocks cancels the capture.
		if (minecraft.player == null || minecraft.level != world || ClientCompat.screen(minecraft) != null
			|| minecraft.player.position().distanceToSqr(position) > 0.0004)
			cancel("Capture cancelled. Stand still until all six views are saved.");
	}

	public static void afterFrame() {
		// settle counts frames since the last face change; the fourth call after each change is
		// the first one that captures.
		if (!active || pending.get() || ++settle < 4) return;
		pending.set(true);
		// The face and directory are copied for the async callback, which drops its result if the
		// capture ended or restarted into another directory.
		int index = face;
		Path directory = output;
		try {
			Screenshot.takeScreenshot(buffer, image -> {
				try (image) {
					if (!active || !output.equals(directory)) return;
					image.writeToFile(directory.resolve(FACES[index] + ".png"));
					var minecraft = Minecraft.getInstance();
					minecraft.execute(() -> {
						if (!active || !output.equals(directory)) return;
						// After the sixth face, restore runs before the finished directory is
						// reported.
						face++; settle = 0; pending.set(false);
						if (face == FACES.length) { restore(); VelneRixClient.INSTANCE.savedCapture(directory); }
					});
				} catch (Exception e) { Minecraft.getInstance().execute(() -> cancel("Capture failed: " + e.getMessage())); }
			});
		} catch (Exception e) { cancel("Capture failed: " + e.getMessage()); }
	}

	public static void cancel(String reason) {
		// Nothing happens when no capture is running and no buffer is held, so a second cancel
		// shows no second message.
		if (active || buffer != null) { restore(); VelneRixClient.INSTANCE.message(reason); }
	}

	private static void restore() {
		var minecraft = Minecraft.getInstance();
		active = false; pending.set(false);
		ClientCompat.hudHidden(minecraft, hud);
		minecraft.options.bobView().set(bobbing);
		if (perspective != null) minecraft.options.setCameraType(perspective);
		minecraft.gameRenderer.resize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
		// The buffer is cleared so that a later cancel or start finds no leftover target.
		if (buffer != null) { buffer.destroyBuffers(); buffer = null; }
	}
}
