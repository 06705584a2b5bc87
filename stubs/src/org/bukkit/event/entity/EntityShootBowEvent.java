/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends Event implements Cancellable {
    private final Entity entity;
    private final ItemStack bow;

    public EntityShootBowEvent(Entity entity, ItemStack bow) {
        this.entity = entity;
        this.bow = bow;
    }

    public Entity getEntity() { return entity; }
    public ItemStack getBow() { return bow; }
}
