/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** An AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
}
