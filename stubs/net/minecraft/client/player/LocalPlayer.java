// Stand-in for the game's local player, written for this project: position, vitals, state flags,
// equipment, inventory, effects and attributes as plain fields, defaulting to a fresh player.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

/**
 * Vitals here are plain public fields that keep any value written, so health may go above
 * maxHealth or below zero, unlike the game, whose setHealth clamps it between zero and the
 * maximum.
 */
public class LocalPlayer {
    public UUID uuid = UUID.randomUUID();
    public double x, y, z;
    public float yRot, xRot;
    public float health = 20, maxHealth = 20, absorption;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    public int armorValue;
    public int airSupply = 300, maxAirSupply = 300, ticksFrozen;
    public boolean shiftKeyDown, sprinting, swimming, blocking, sleeping, onFire, inWater, onGround, fallFlying;
    public final FoodData foodData = new FoodData();
    public final Abilities abilities = new Abilities();
    public final Inventory inventory = new Inventory();
    public ItemStack mainHand = new ItemStack(), offHand = new ItemStack();
    public final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public final List<MobEffectInstance> effects = new ArrayList<>();
    public final Map<Attributes, Double> attributes = new EnumMap<>(Map.of(
        Attributes.ARMOR_TOUGHNESS, 0.0, Attributes.ATTACK_SPEED, 4.0));

    {
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, new ItemStack());
    }

    /** Prints the sound id and volume instead of playing it. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        System.out.println("sound: " + sound.location() + " volume " + volume);
    }

    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public float getAbsorptionAmount() { return absorption; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public int getArmorValue() { return armorValue; }
    public int getAirSupply() { return airSupply; }
    public int getMaxAirSupply() { return maxAirSupply; }
    public int getTicksFrozen() { return ticksFrozen; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isBlocking() { return blocking; }
    public boolean isSleeping() { return sleeping; }
    public boolean isDeadOrDying() { return health <= 0; }
    public boolean isOnFire() { return onFire; }
    public boolean isInWater() { return inWater; }
    public boolean onGround() { return onGround; }
    public boolean isFallFlying() { return fallFlying; }
    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects; }
    public double getAttributeValue(Attributes attribute) { return attributes.getOrDefault(attribute, 0.0); }
}
