// Stand-in for the game's equipment slots, written for this project: the armour slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    HEAD, CHEST, LEGS, FEET
}
