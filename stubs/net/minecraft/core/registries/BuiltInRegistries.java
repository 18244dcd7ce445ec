// Stand-in for the game's built-in registries, written for this project: the item registry, which
// reads the id each item carries.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        public Identifier getKey(Item item) { return item.id(); }
    }
}
