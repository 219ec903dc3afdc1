// Stand-in of Fabric Loader's API: knows the stand-in game as the "minecraft" mod, with the stand-in's own version.
package net.fabricmc.loader.api;

import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Optional<ModContainer> getModContainer(String id) {
        return id.equals("minecraft") ? Optional.of(new ModContainer(new ModMetadata(new Version("stand-in")))) : Optional.empty();
    }

    public record ModContainer(ModMetadata getMetadata) {}
    public record ModMetadata(Version getVersion) {}
    public record Version(String getFriendlyString) {}
}
