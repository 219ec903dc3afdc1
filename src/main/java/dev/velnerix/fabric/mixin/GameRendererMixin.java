/*
 * Brackets each frame with Capture.beforeFrame and Capture.afterFrame, and while Capture is active
 * suppresses the held-item view, view bobbing and hurt shake.
 */
package dev.velnerix.fabric.mixin;

import dev.velnerix.fabric.Capture;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererMixin {
    @Inject(method = "update", at = @At("HEAD"))
    private void before(CallbackInfo ci) { Capture.beforeFrame(); }

    /**
     * RETURN fires at every exit point of render, so afterFrame runs after the frame's drawing.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void after(CallbackInfo ci) { Capture.afterFrame(); }

    @Inject(method = { "renderItemInHand", "bobView", "bobHurt" }, at = @At("HEAD"), cancellable = true)
    private void clean(CallbackInfo ci) { if (Capture.active()) ci.cancel(); }
}
