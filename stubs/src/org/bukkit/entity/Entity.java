/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();
    /** The entities within x, y and z of this one on each axis, this one left out. */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
