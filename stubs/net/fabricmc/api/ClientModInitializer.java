// Stand-in for the host (Fabric loader): the client entrypoint that fabric.mod.json names.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
