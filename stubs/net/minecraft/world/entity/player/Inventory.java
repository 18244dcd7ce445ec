// Stand-in for the game's player inventory, written for this project: 41 slots, all empty at first.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final ItemStack[] items = new ItemStack[41];

    {
        Arrays.setAll(items, i -> new ItemStack());
    }

    public ItemStack getItem(int slot) { return items[slot]; }
}
