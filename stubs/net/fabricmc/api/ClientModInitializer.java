// Stand-in for the Fabric loader's client entrypoint type, written for this project.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
