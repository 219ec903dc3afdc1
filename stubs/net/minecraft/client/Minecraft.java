// Stand-in of Minecraft's client: its state, a work queue for the client thread, and one tick at a time
// (queued work, one frame, the end-of-tick listeners). net.minecraft.client.main.Main drives it.
package net.minecraft.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    private ServerData currentServer;
    private final Window window = new Window();
    private final RenderTarget mainTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), true, GpuFormat.RGBA8_UNORM);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        gameRenderer = new GameRenderer(window.getWidth(), window.getHeight());
    }

    public static Minecraft getInstance() { return instance; }
    public ServerData getCurrentServer() { return currentServer; }
    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainTarget; }
    public void execute(Runnable task) { tasks.add(task); }

    /** Joins a server (null: singleplayer) in the Overworld; the player spawns on the ground at 8.5, 8.5. */
    public void join(ServerData server) {
        currentServer = server;
        setLevel("minecraft:overworld");
        player = new LocalPlayer();
        player.setPos(8.5, ClientLevel.ground(8, 8) + 1, 8.5);
    }

    /** Moves the player to a new level of that dimension. */
    public void setLevel(String dimension) {
        String[] id = dimension.split(":", 2);
        level = new ClientLevel(id.length == 2 ? Identifier.fromNamespaceAndPath(id[0], id[1]) : Identifier.fromNamespaceAndPath("minecraft", id[0]));
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        gameRenderer.update(1f);
        gameRenderer.render(1f);
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners) listener.onEndTick(this);
    }
}
