// Stand-in for the game's item stack, written for this project: item, count, damage and data
// components; empty when it has no item or no count, damageable when it has a maximum damage.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public class ItemStack {
    public Item item;
    public int count;
    public int damage, maxDamage;
    public final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack() {
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return item; }
    public int getCount() { return count; }
    public boolean isDamageableItem() { return maxDamage > 0; }
    public int getDamageValue() { return damage; }
    public int getMaxDamage() { return maxDamage; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
}
