/*
 * While Capture is active, pins the camera to Capture's yaw and pitch and fixes its field of view
 * at 90; otherwise both hooks leave vanilla behaviour untouched.
 */
package dev.velnerix.fabric.mixin;

import dev.velnerix.fabric.Capture;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    /**
     * At TAIL, so this overwrites the rotation that update has just computed.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void direction(CallbackInfo ci) {
        if (Capture.active()) setRotation(Capture.yaw(), Capture.pitch());
    }

    /**
     * Setting a return value at HEAD skips the original FOV calculation entirely.
     */
    @Inject(method = "getFov", at = @At("HEAD"), cancellable = true)
    private void fov(CallbackInfoReturnable<Float> ci) {
        if (Capture.active()) ci.setReturnValue(90f);
    }
}
