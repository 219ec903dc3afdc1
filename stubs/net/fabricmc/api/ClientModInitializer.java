// Stand-in of Fabric Loader's client entrypoint type (Fabric Loader cannot be had here).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
