/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    String getName();
    PlayerInventory getInventory();
    /** Cooldowns are counted in server ticks. */
    boolean hasCooldown(Material material);
    int getCooldown(Material material);
    void setCooldown(Material material, int ticks);
}
