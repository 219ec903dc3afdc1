/*
 * Wraps the client calls the mod needs in small static helpers: key registration, HUD visibility,
 * the current screen, chat messages and the offscreen render target used for capture views.
 */
package dev.velnerix.fabric;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** Concentrates the Minecraft client API calls used by the mod. */
final class ClientCompat {
    /**
     * Registers G under the velnerix capture category; the tick handler in VelneRixClient polls it.
     */
    static KeyMapping registerOpenKey() {
        // G is only the default binding. Players can rebind it, and callers must keep the returned
        // mapping to read its clicks.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.velnerix.open", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("velnerix", "capture"))));
    }

    static boolean hudHidden(Minecraft client) { return client.gui.hud.isHidden(); }

    /**
     * toggle flips the state, so it runs only when the current state differs. Calling this twice
     * with the same flag leaves the HUD unchanged.
     */
    static void hudHidden(Minecraft client, boolean hidden) {
        if (client.gui.hud.isHidden() != hidden) {
            client.gui.hud.toggle();
        }
    }

    static Screen screen(Minecraft client) { return client.gui.screen(); }

    /**
     * Passing null closes the current screen, as capture does before it starts.
     */
    static void screen(Minecraft client, Screen screen) { client.gui.setScreen(screen); }

    static void message(Minecraft client, Component message) {
        client.gui.hud.getChat().addClientSystemMessage(message);
    }

    /**
     * Each call allocates a new square target whose side is Capture.SIZE.
     */
    static RenderTarget target() {
        return new TextureTarget("VelneRix capture", Capture.SIZE, Capture.SIZE, true, GpuFormat.RGBA8_UNORM);
    }
}
