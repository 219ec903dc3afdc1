/*
 * While a capture is active and has a framebuffer, Minecraft.getMainRenderTarget returns that
 * framebuffer instead of its own result.
 */
package dev.velnerix.fabric.mixin;

import dev.velnerix.fabric.Capture;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class MinecraftClientMixin {
  @Inject(method = "getMainRenderTarget", at = @At("HEAD"), cancellable = true)
  private void square(CallbackInfoReturnable<RenderTarget> ci) {
    // An active capture with no framebuffer falls through to the normal render target.
    if (Capture.active() && Capture.framebuffer() != null) ci.setReturnValue(Capture.framebuffer());
  }
}
