// Stand-in for the game's texture manager, written for this project: keeps registered textures by id
// and, like the game, makes one on first use for an id that names a resource.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The registered texture, one made for a resource with this id, or null. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, key ->
            Minecraft.getInstance().getResourceManager().getResource(key).isPresent() ? new AbstractTexture() { } : null);
    }
}
