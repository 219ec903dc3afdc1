/*
 * Builds a centered 260-pixel form whose buttons copy the typed target map ID into the shared
 * VelneRixClient and then call its capture, pairing, upload, rescan and new-map actions. Each
 * frame, the draw pass reads that same instance to show dataset counts and the latest status text.
 * Widgets are rebuilt whenever init runs, so a resize or the new-map button reloads both fields
 * from the client state.
 */
package dev.velnerix.fabric;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Form for naming the map, choosing a target map ID and driving capture, pairing and upload on the
 * shared VelneRixClient instance.
 */
public final class CaptureScreen extends Screen {
    private EditBox name;
    private EditBox target;

    public CaptureScreen() { super(Component.literal("VelneRix Capture")); }
    @Override protected void init() {
        VelneRixClient mod = VelneRixClient.INSTANCE;
        // Left edge of the 260-wide column. On a 480-pixel-wide screen this gives 110, which
        // leaves 110-pixel margins on both sides.
        int x = width / 2 - 130;
        addRenderableWidget(Button.builder(Component.literal("Log in"), button -> DesktopActions.openUri(VelneRixClient.website + "/log-in"))
            .bounds(x + 180, 42, 80, 20).build());
        name = new EditBox(font, x, 92, 260, 20, Component.literal("Map name"));
        name.setMaxLength(80);
        // With no dataset yet, a default name is shown. Otherwise the dataset's saved name is
        // reloaded each time init runs.
        name.setValue(mod.dataset == null ? "My Minecraft map" : mod.dataset.name);
        addRenderableWidget(name);
        target = new EditBox(font, x, 126, 260, 20, Component.literal("Add to map ID (optional)"));
        target.setMaxLength(36);
        target.setValue(mod.targetMap);
        addRenderableWidget(target);
        // The trimmed target is stored before the call, so saveConfig persists what was typed when
        // pairing and upload run it later.
        addRenderableWidget(Button.builder(Component.literal("Capture panorama"), button -> { mod.targetMap = target.getValue().trim(); mod.capture(); })
            .bounds(x, 154, 126, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Preview files"), button -> {
            // Does nothing until a dataset exists.
            if (mod.dataset != null) DesktopActions.openPath(mod.dataset.directory);
        }).bounds(x + 134, 154, 126, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Link account"), button -> { mod.targetMap = target.getValue().trim(); mod.pair(); })
            .bounds(x, 182, 126, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Upload / resume"), button -> { mod.targetMap = target.getValue().trim(); mod.upload(name.getValue()); })
            .bounds(x + 134, 182, 126, 20).build());
        // Unlike the buttons above, this one leaves targetMap untouched.
        addRenderableWidget(Button.builder(Component.literal("Rescan terrain"), button -> mod.rescanTerrain())
            .bounds(x, 210, 126, 20).build());
        // resize re-runs init, so the name field picks up the name of the freshly created dataset.
        addRenderableWidget(Button.builder(Component.literal("New map here"), button -> { mod.newMap(); resize(width, height); })
            .bounds(x + 134, 210, 126, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose()).bounds(x, 238, 260, 20).build());
    }

    @Override public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        int x = width / 2 - 130;
        context.centeredText(font, title, width / 2, 20, 0xFF8CDF6B);
        context.text(font, "VelneRix service", x, 38, 0xFFFFFFFF);
        context.text(font, VelneRixClient.website, x, 54, 0xFF8CDF6B);
        context.text(font, "Map name", x, 80, 0xFFFFFFFF);
        context.text(font, "Add to map ID (blank = new map)", x, 114, 0xFFFFFFFF);
        VelneRixClient mod = VelneRixClient.INSTANCE;
        // Outside the Overworld no dataset is opened, so the join prompt replaces the panorama and
        // chunk counts.
        String counts = mod.dataset == null
            ? "Join an Overworld to begin"
            : mod.dataset.points.size() + " panoramas · " + mod.dataset.coverage.size() + " explored chunks";
        context.centeredText(font, Component.literal(counts), width / 2, 270, 0xFFFFFFFF);
        int y = 292;
        for (FormattedCharSequence line : font.split(Component.literal(mod.status), 260)) {
            context.text(font, line, x, y, 0xFFD5D5D5);
            y += 10;
        }
    }
    /**
     * Returning false keeps a singleplayer world running while the form is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
