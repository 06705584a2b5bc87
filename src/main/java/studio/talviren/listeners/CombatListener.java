/*
 * Tags players who hurt each other and, while a player stays tagged, limits what they can do:
 * commands the config does not allow are cancelled, ender chests stay shut, and items with a
 * configured cooldown get a per-material player cooldown. Tag state lives in CombatManager; this
 * class only reads it with isInCombat and passes damage, death, quit and join events on to it.
 * Cooldowns are configured in seconds and multiplied by 20 to give ticks, so 3 seconds becomes 60
 * ticks. Some cooldowns start one tick after the interact event so the use in progress still goes
 * through, and a later use is then refused.
 */
package studio.talviren.listeners;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

import studio.talviren.OutCombatLog;
import studio.talviren.managers.CombatManager;
import studio.talviren.managers.ConfigManager;

public class CombatListener implements Listener {
    private final OutCombatLog plugin;
    private final CombatManager combatManager;
    private final ConfigManager configManager;
    
    public CombatListener(OutCombatLog plugin) {
        this.plugin = plugin;
        this.combatManager = plugin.getCombatManager();
        this.configManager = plugin.getConfigManager();
    }
    
    /**
     * MONITOR with ignoreCancelled means only hits that other handlers left uncancelled start a
     * tag.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (e.isCancelled()) return;
        
        if (!(e.getEntity() instanceof Player)) return;
        
        Player victim = (Player) e.getEntity();
        Player attacker = null;
        
        // The attacker is a player hitting directly or the player who shot the projectile; damage
        // from mobs, or from projectiles without a player shooter, tags nobody.
        if (e.getDamager() instanceof Player) {
            attacker = (Player) e.getDamager();
        } else if (e.getDamager() instanceof Projectile) {
            Projectile projectile = (Projectile) e.getDamager();
            if (projectile.getShooter() instanceof Player) {
                attacker = (Player) projectile.getShooter();
            }
        }
        
        if (attacker == null) return;
        // Hitting yourself, for example with your own arrow, does not tag.
        if (victim.equals(attacker)) return;
        
        // Both players get the same end time, and each is recorded as the other's last damager.
        combatManager.addPlayersToCombat(victim, attacker);
    }
    
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent e) {
        if (!(e.getEntity().getShooter() instanceof Player)) return;
        
        Player shooter = (Player) e.getEntity().getShooter();
        
        if (!(e.getHitEntity() instanceof Player)) return;
        
        if (!combatManager.isInCombat(shooter)) return;
        
        // The weapon is read from the main hand when the projectile lands, not when it was fired.
        // If the shooter has switched items since the shot, the type check below returns and no
        // cooldown is set.
        ItemStack weapon = shooter.getInventory().getItemInMainHand();
        Material type = weapon.getType();
        
        if (type != Material.BOW && type != Material.CROSSBOW) return;
        
        int cooldown = configManager.getItemCooldown(type);
        if (cooldown <= 0) return;
        
        // The shoot handler has already started the cooldown for the shot that hit, so a hit only
        // starts one that is not running.
        if (!shooter.hasCooldown(type)) {
            shooter.setCooldown(type, cooldown * 20);
        }
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        Player killer = victim.getKiller();
        
        // The killer is null when no player caused the death; the manager only uses it when it is
        // not null.
        combatManager.handlePlayerDeath(victim, killer);
    }
    
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The manager acts only when the player is tagged, in which case quitting is punished.
        combatManager.handleLogout(e.getPlayer());
    }
    
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        combatManager.handlePlayerJoin(e.getPlayer());
    }
    
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!combatManager.isInCombat(p)) return;
        
        String message = e.getMessage();
        if (message == null || message.isEmpty() || message.length() < 2) return;
        
        // "/spawn home" becomes "spawn": the slash is dropped, the first word is kept and it is
        // lower-cased before the allow check. A bare "/" is shorter than 2 characters and was
        // already let through above.
        String cmd = message.substring(1).split(" ")[0].toLowerCase();
        
        if (!configManager.isCommandAllowed(cmd)) {
            e.setCancelled(true);
            if (configManager.isMessageEnabled("command-blocked")) {
                p.sendMessage(configManager.formatMessage(
                    configManager.getFullMessage("command-blocked")
                ));
            }
        }
    }
    
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player)) return;
        Player p = (Player) e.getPlayer();
        
        // Only ender chests are blocked; other inventories still open while tagged.
        if (e.getInventory().getType() != InventoryType.ENDER_CHEST) return;
        if (!combatManager.isInCombat(p)) return;
        
        e.setCancelled(true);
        if (configManager.isMessageEnabled("enderchest-blocked")) {
            p.sendMessage(configManager.formatMessage(
                configManager.getFullMessage("enderchest-blocked")
            ));
        }
    }
    
    @EventHandler
    public void onPlayerItemConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        Material item = e.getItem().getType();
        
        // A running cooldown cancels the consume and resends the inventory so the client shows the
        // item still held. With no cooldown running, the consume goes ahead and starts the
        // cooldown, so 5 seconds gives 100 ticks.
        if (!combatManager.isInCombat(p)) return;
        
        int cooldown = configManager.getItemCooldown(item);
        if (cooldown <= 0) return;
        
        if (p.hasCooldown(item)) {
            e.setCancelled(true);
            sendCooldownMessage(p, item);
            p.updateInventory();
        } else {
            p.setCooldown(item, cooldown * 20);
        }
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        ItemStack item = e.getItem();
        Action action = e.getAction();
        if (item == null) return;
        
        Material type = item.getType();
        
        // Checks run in this order: held item, tag, configured cooldown, running cooldown. So any
        // right or left click with an item that is still cooling down is cancelled before the
        // per-material rules below.
        if (!combatManager.isInCombat(p)) return;
        
        int cooldown = configManager.getItemCooldown(type);
        if (cooldown <= 0) return;
        
        if (p.hasCooldown(type)) {
            e.setCancelled(true);
            sendCooldownMessage(p, type);
            p.updateInventory();
            return;
        }
        
        if (type == Material.FIREWORK_ROCKET) {
            // Fireworks count only when used on a block or as a boost while gliding; a right click
            // into the air while not gliding starts nothing.
            if (action == Action.RIGHT_CLICK_BLOCK || (action == Action.RIGHT_CLICK_AIR && p.isGliding())) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        p.setCooldown(Material.FIREWORK_ROCKET, cooldown * 20);
                    }
                }.runTaskLater(plugin, 1L);
            }
            return;
        }
        
        if (type == Material.ENDER_PEARL) {
            if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        p.setCooldown(Material.ENDER_PEARL, cooldown * 20);
                    }
                }.runTaskLater(plugin, 1L);
            }
            return;
        }
        
        // Food and chorus fruit return here because their cooldown is set by the consume handler
        // when eating finishes.
        if (type.isEdible() || type == Material.CHORUS_FRUIT) {
            return;
        }
        
        // Left clicks never start a cooldown for the remaining item types.
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            return;
        }
        
        boolean shouldSetCooldown = false;
        
        switch (type) {
            case SNOWBALL:
            case EGG:
            case TRIDENT:
                shouldSetCooldown = true;
                break;
            case SHIELD:
                if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                    shouldSetCooldown = true;
                }
                break;
            // Bows and crossbows are left to the shoot and projectile handlers, so they are not
            // given a cooldown twice.
            case BOW:
            case CROSSBOW:
                return;
            // Flint and steel counts only when used on a block.
            case FLINT_AND_STEEL:
                if (action == Action.RIGHT_CLICK_BLOCK) {
                    shouldSetCooldown = true;
                }
                break;
            default:
                // Any other material starts a cooldown only if the config lists it.
                if (configManager.hasCooldown(type)) {
                    shouldSetCooldown = true;
                }
                break;
        }
        
        // As for fireworks and pearls, the cooldown is set one tick later so that it does not
        // refuse the use happening in this same event.
        if (shouldSetCooldown) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    p.setCooldown(type, cooldown * 20);
                }
            }.runTaskLater(plugin, 1L);
        }
    }
    
    @EventHandler
    public void onEntityShootBow(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        
        Player p = (Player) e.getEntity();
        
        // Untagged players shoot freely. A tagged player whose bow or crossbow is still cooling
        // down has the shot cancelled; otherwise the cooldown starts at once. This is the cooldown
        // the projectile hit handler finds already running.
        if (!combatManager.isInCombat(p)) return;
        
        ItemStack bow = e.getBow();
        if (bow == null) return;
        
        Material type = bow.getType();
        int cooldown = configManager.getItemCooldown(type);
        if (cooldown <= 0) return;
        
        if (p.hasCooldown(type)) {
            e.setCancelled(true);
            sendCooldownMessage(p, type);
            p.updateInventory();
            return;
        }
        
        p.setCooldown(type, cooldown * 20);
    }
    
    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent e) {
        Player p = e.getPlayer();
        // Resends the inventory on every hotbar slot change, whether or not the player is tagged.
        p.updateInventory();
    }
    
    /**
     * Converts the remaining ticks to seconds and puts them into the configured text in place of
     * the literal "%.1f" placeholder. For example, 30 ticks gives 1.5 and the text "1.5",
     * formatted in the default locale. The prefix is joined by hand here because the time has to
     * be inserted before formatting.
     */
    private void sendCooldownMessage(Player player, Material material) {
        if (!configManager.isMessageEnabled("item-cooldown")) return;
        
        float remaining = player.getCooldown(material) / 20.0f;
        if (remaining <= 0) return;
        
        String rawMessage = configManager.getMessage("item-cooldown");
        String formattedTime = String.format("%.1f", remaining);
        String messageWithTime = rawMessage.replace("%.1f", formattedTime);
        
        String fullMessage = configManager.getPrefix() + " " + messageWithTime;
        player.sendMessage(configManager.formatMessage(fullMessage));
    }
}
