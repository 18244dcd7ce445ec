// Stand-in for Fabric API's data generator, written for this project: it keeps the packs created,
// each with the folder it would write to.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FabricDataGenerator {
    private final String modId;
    private final Path outputFolder;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(String modId, Path outputFolder) {
        this.modId = modId;
        this.outputFolder = outputFolder;
    }

    public Pack createPack() {
        Pack pack = new Pack(modId, outputFolder);
        packs.add(pack);
        return pack;
    }

    public List<Pack> getPacks() {
        return packs;
    }

    public record Pack(String modId, Path outputFolder) {
    }
}
