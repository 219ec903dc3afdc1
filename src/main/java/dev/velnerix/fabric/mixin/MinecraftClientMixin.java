package dev.velnerix.fabric.mixin;

import dev.velnerix.fabric.Capture;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public class MinecraftClientMixin {
  @Inject(method = "method_1522", at = @At("HEAD"), cancellable = true)
  private void square(CallbackInfoReturnable<class_276> ci) {
    if (Capture.active() && Capture.framebuffer() != null) ci.setReturnValue(Capture.framebuffer());
  }
}
