// Stand-in of the client's main: starts the stand-in client in a game directory, then reads typed player
// input from standard input, one command a line, until quit or the end of input (see the README).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import org.lwjgl.glfw.GLFW;

public final class Main {
    public static void start(String[] args) {
        // Defaults to a folder named run and reads only --gameDir, whereas the game's main
        // defaults to the working directory and parses many more options.
        File gameDirectory = new File("run");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDirectory = new File(args[i + 1]);
        new Minecraft(gameDirectory);
    }

    public static void run() throws Exception {
        Minecraft client = Minecraft.getInstance();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            Screen screen = client.gui.screen();
            try {
            switch (words[0]) {
                case "" -> { }
                case "server" -> client.join(rest.isEmpty() ? null : new ServerData(rest));
                case "dimension" -> client.setLevel(rest);
                case "pos" -> {
                    String[] xyz = rest.split("\\s+");
                    client.player.setPos(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                }
                case "key" -> KeyMapping.click(GLFW.GLFW_KEY_G);
                case "click" -> {
                    Button button = screen == null ? null : screen.renderables.stream().filter(widget -> widget instanceof Button b
                        && b.getMessage().getString().equals(rest)).map(Button.class::cast).findFirst().orElse(null);
                    if (button == null) System.out.println("No button " + rest);
                    else button.onPress();
                }
                case "type" -> {
                    String[] field = rest.split(" ", 2);
                    var boxes = screen == null ? java.util.List.<EditBox>of() : screen.renderables.stream()
                        .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
                    int index = Integer.parseInt(field[0]) - 1;
                    if (index < 0 || index >= boxes.size()) System.out.println("No text field " + field[0]);
                    else boxes.get(index).setValue(field.length > 1 ? field[1] : "");
                }
                case "tick" -> {
                    for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                        // Each tick also renders one frame, whereas the game renders frames apart
                        // from its 20 ticks a second.
                        client.tick();
                        Thread.sleep(50);
                    }
                }
                case "screen" -> {
                    System.out.println("view " + client.gameRenderer.width + "x" + client.gameRenderer.height
                        + (client.gui.hud.isHidden() ? ", HUD hidden" : ", HUD shown")
                        + (client.options.bobView().get() ? ", bobbing on, " : ", bobbing off, ") + client.options.getCameraType());
                    if (screen != null) {
                        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                        screen.extractRenderState(graphics, 0, 0, 0);
                        graphics.texts.forEach(System.out::println);
                    }
                }
                default -> System.out.println("Unknown command: " + line);
            }
            } catch (RuntimeException e) {
                System.out.println("Could not run " + line + ": " + e);
            }
        }
    }
}
