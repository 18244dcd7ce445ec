// Stand-in for the game's resource manager, written for this project: finds
// assets/<namespace>/<path> in resourcepacks/*/ under the game directory, then on the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        String asset = "assets/" + id.getNamespace() + "/" + id.getPath();
        Path packs = Path.of("resourcepacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> stream = Files.list(packs)) {
                // Unlike the game, this searches every pack folder, enabled or not, skips zipped
                // packs, and takes the first match in listing order.
                Optional<Path> file = stream.map(pack -> pack.resolve(asset)).filter(Files::isRegularFile).findFirst();
                if (file.isPresent()) {
                    return Optional.of(new Resource(() -> Files.newInputStream(file.get())));
                }
            } catch (IOException e) {
                return Optional.empty();
            }
        }
        if (ResourceManager.class.getResource("/" + asset) != null) {
            return Optional.of(new Resource(() -> ResourceManager.class.getResourceAsStream("/" + asset)));
        }
        return Optional.empty();
    }
}
