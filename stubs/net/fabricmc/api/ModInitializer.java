// Stand-in for the Fabric loader's common entrypoint type, written for this project.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
