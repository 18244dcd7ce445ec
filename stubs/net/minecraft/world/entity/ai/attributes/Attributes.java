// Stand-in for the game's entity attributes, written for this project: the attributes read here.
package net.minecraft.world.entity.ai.attributes;

public enum Attributes {
    ARMOR_TOUGHNESS, ATTACK_SPEED
}
