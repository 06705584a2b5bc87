/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends HumanEntity, CommandSender, ProjectileSource {
    UUID getUniqueId();
    boolean isOnline();
    boolean isGliding();
    /** 0 kills the player. */
    void setHealth(double health);
    Player getKiller();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void updateInventory();
}
