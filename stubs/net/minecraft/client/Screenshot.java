// Stand-in of the game's screenshot: hands an image of the target's size and pixels to the consumer.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public class Screenshot {
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        consumer.accept(new NativeImage(target.width, target.height, target.pixels.clone()));
    }
}
