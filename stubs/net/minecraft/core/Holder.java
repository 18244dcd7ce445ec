// Stand-in for the game's registry holder, written for this project: the key of a registered value.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public record Holder(ResourceKey key) {
    public Optional<ResourceKey> unwrapKey() { return Optional.ofNullable(key); }
}
