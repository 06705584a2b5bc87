/*
 * Tracks which players are in combat by UUID, with an end time, last damager and death flag for
 * each, plus a boss bar per tagged player and a timestamp per player punished for logging out. A
 * repeating task, started in the constructor, ends expired tags, updates boss bars, plays the
 * last-seconds tick sound and forgets punishments older than a minute. Event handlers call the add
 * methods when players hit each other and call the death, logout and join handlers, which untag,
 * kill or message players. Being tagged means only having an entry in combatMap.
 */
package studio.talviren.managers;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import studio.talviren.OutCombatLog;

public class CombatManager {
    private final OutCombatLog plugin;
    /**
     * A player is tagged exactly while their UUID is a key here.
     */
    private final Map<UUID, CombatData> combatMap;
    /**
     * Holds an entry only for players whose bar was created while boss bars were enabled in the
     * config.
     */
    private final Map<UUID, BossBar> bossBars;
    /**
     * Maps a UUID to the time in milliseconds it was killed for logging out; handlePlayerJoin
     * reads it.
     */
    private final Map<UUID, Long> logoutPunished;
    /**
     * Scheduler id of the repeating task; stopTimer skips cancelling while it is 0.
     */
    private int taskId;
    
    public CombatManager(OutCombatLog plugin) {
        this.plugin = plugin;
        this.combatMap = new ConcurrentHashMap<>();
        this.bossBars = new ConcurrentHashMap<>();
        this.logoutPunished = new ConcurrentHashMap<>();
        startCombatTimer();
    }
    
    private void startCombatTimer() {
        // Runs on the server thread every 5 ticks, which is 250 ms at 20 ticks per second,
        // starting at once.
        taskId = new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                
                Iterator<Map.Entry<UUID, CombatData>> iterator = combatMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UUID, CombatData> entry = iterator.next();
                    UUID uuid = entry.getKey();
                    CombatData data = entry.getValue();
                    
                    Player player = plugin.getServer().getPlayer(uuid);
                    // A tagged player who is no longer online is untagged without a message or
                    // sound.
                    if (player == null || !player.isOnline()) {
                        removeBossBar(player);
                        iterator.remove();
                        continue;
                    }
                    
                    long timeLeft = data.getEndTime() - currentTime;
                    
                    if (timeLeft <= 0) {
                        removeBossBar(player);
                        iterator.remove();
                        
                        if (!data.wasDeath() && plugin.getConfigManager().isMessageEnabled("combat-ended")) {
                            player.sendMessage(plugin.getConfigManager().formatMessage(
                                plugin.getConfigManager().getFullMessage("combat-ended")
                            ));
                        }
                        
                        if (!data.wasDeath()) {
                            playCombatEndSound(player);
                        }
                        continue;
                    }
                    
                    if (plugin.getConfigManager().isBossBarEnabled()) {
                        updateBossBar(player, timeLeft);
                    }
                    
                    // The tick sound plays once a second in the last five seconds: with a 250 ms
                    // timer, one run each second falls within 250 ms above a whole second.
                    if (timeLeft <= 5000 && timeLeft > 0 && timeLeft % 1000 < 250) {
                        playTickSound(player);
                    }
                }
                
                // Forget logout punishments older than a minute
                Iterator<Map.Entry<UUID, Long>> logoutIterator = logoutPunished.entrySet().iterator();
                while (logoutIterator.hasNext()) {
                    Map.Entry<UUID, Long> entry = logoutIterator.next();
                    // A record older than 60000 ms is dropped, so a player who rejoins later than
                    // that gets no return message.
                    if (entry.getValue() + 60000 < currentTime) {
                        logoutIterator.remove();
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 5L).getTaskId();
    }
    
    public void stopTimer() {
        if (taskId != 0) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }
    
    /**
     * Each call pushes the end time to now plus the PvP time, for example 15 seconds gives now +
     * 15000 ms, and clears the death flag. A null damager keeps the damager stored before. The
     * start sound plays only for a new tag.
     */
    public void addToCombat(Player player, Player damager) {
        if (player == null) return;
        
        UUID uuid = player.getUniqueId();
        long endTime = System.currentTimeMillis() + (plugin.getConfigManager().getPvPTime() * 1000L);
        
        CombatData existingData = combatMap.get(uuid);
        boolean wasInCombat = existingData != null;
        
        if (wasInCombat) {
            existingData.setEndTime(endTime);
            existingData.setDeath(false);
            if (damager != null) {
                existingData.setLastDamager(damager);
            }
        } else {
            combatMap.put(uuid, new CombatData(endTime, damager));
        }
        
        if (plugin.getConfigManager().isBossBarEnabled() && !bossBars.containsKey(uuid)) {
            createBossBar(player);
        }
        
        if (!wasInCombat) {
            playCombatStartSound(player);
        }
    }
    
    public void addPlayersToCombat(Player player1, Player player2) {
        if (player1 == null || player2 == null) return;
        if (player1.equals(player2)) return;
        
        long endTime = System.currentTimeMillis() + (plugin.getConfigManager().getPvPTime() * 1000L);
        
        // Read before either entry changes, so the start sound plays only for a player who was not
        // tagged yet.
        boolean player1WasInCombat = combatMap.containsKey(player1.getUniqueId());
        boolean player2WasInCombat = combatMap.containsKey(player2.getUniqueId());
        
        UUID uuid1 = player1.getUniqueId();
        CombatData data1 = combatMap.get(uuid1);
        if (data1 != null) {
            data1.setEndTime(endTime);
            data1.setDeath(false);
            data1.setLastDamager(player2);
        } else {
            combatMap.put(uuid1, new CombatData(endTime, player2));
        }
        
        UUID uuid2 = player2.getUniqueId();
        CombatData data2 = combatMap.get(uuid2);
        if (data2 != null) {
            data2.setEndTime(endTime);
            data2.setDeath(false);
            data2.setLastDamager(player1);
        } else {
            combatMap.put(uuid2, new CombatData(endTime, player1));
        }
        
        if (plugin.getConfigManager().isBossBarEnabled()) {
            if (!bossBars.containsKey(uuid1)) {
                createBossBar(player1);
            }
            if (!bossBars.containsKey(uuid2)) {
                createBossBar(player2);
            }
        }
        
        if (!player1WasInCombat) {
            playCombatStartSound(player1);
        }
        if (!player2WasInCombat) {
            playCombatStartSound(player2);
        }
    }
    
    /**
     * The death flag is written to the entry right before it is removed. A removal because of
     * death skips the end sound; handleLogout also passes true.
     */
    public void removeFromCombat(Player player, boolean fromDeath) {
        if (player == null) return;
        
        CombatData data = combatMap.get(player.getUniqueId());
        if (data != null) {
            data.setDeath(fromDeath);
        }
        
        combatMap.remove(player.getUniqueId());
        removeBossBar(player);
        if (!fromDeath) {
            playCombatEndSound(player);
        }
    }
    
    public void removeFromCombat(Player player) {
        removeFromCombat(player, false);
    }
    
    public void handlePlayerDeath(Player victim, Player killer) {
        // With combat-on-death, the victim is untagged and the killer's tag is refreshed only if
        // the killer is still tagged; a null damager keeps their last damager. Otherwise both are
        // untagged with no end sound.
        if (plugin.getConfigManager().isCombatOnDeath()) {
            removeFromCombat(victim, true);
            if (killer != null && isInCombat(killer)) {
                addToCombat(killer, null);
            }
            return;
        }

        removeFromCombat(victim, true);
        if (killer != null) {
            removeFromCombat(killer, true);
        }
    }
    
    public boolean isInCombat(Player player) {
        return player != null && combatMap.containsKey(player.getUniqueId());
    }
    
    public CombatData getCombatData(Player player) {
        return player != null ? combatMap.get(player.getUniqueId()) : null;
    }
    
    /**
     * Each bar is hidden from every online player because the map values do not say whose bar it
     * is. No messages or sounds are sent.
     */
    public void clearAllTags() {
        combatMap.clear();
        bossBars.values().forEach(bossBar -> 
            plugin.getServer().getOnlinePlayers().forEach(p -> p.hideBossBar(bossBar))
        );
        bossBars.clear();
        logoutPunished.clear();
    }
    
    /**
     * A new bar shows the full PvP time at full progress; the timer updates it from then on.
     */
    private void createBossBar(Player player) {
        BossBar bossBar = BossBar.bossBar(
            plugin.getConfigManager().formatBossBarText(plugin.getConfigManager().getPvPTime()),
            1.0f,
            plugin.getConfigManager().getBossBarColor(),
            plugin.getConfigManager().getBossBarOverlay()
        );
        
        player.showBossBar(bossBar);
        bossBars.put(player.getUniqueId(), bossBar);
    }
    
    private void updateBossBar(Player player, long timeLeft) {
        BossBar bossBar = bossBars.get(player.getUniqueId());
        if (bossBar == null) return;
        
        // With a PvP time of 15 seconds and 7300 ms left, this gives ceil(7.3) = 8 seconds and
        // progress 7300 / 15000, about 0.49. Progress is clamped to between 0.01 and 1.0.
        int secondsLeft = (int) Math.ceil(timeLeft / 1000.0);
        float progress = timeLeft / (plugin.getConfigManager().getPvPTime() * 1000.0f);
        
        Component text = plugin.getConfigManager().formatBossBarText(secondsLeft);
        
        bossBar.name(text);
        bossBar.progress(Math.max(0.01f, Math.min(1.0f, progress)));
    }
    
    private void removeBossBar(Player player) {
        if (player == null) return;
        
        BossBar bossBar = bossBars.remove(player.getUniqueId());
        if (bossBar != null) {
            player.hideBossBar(bossBar);
        }
    }
    
    private void playCombatStartSound(Player player) {
        if (!plugin.getConfigManager().isSoundsEnabled()) return;
        
        String soundName = plugin.getConfigManager().getCombatStartSound();
        playSound(player, soundName, 1.0f);
    }
    
    private void playTickSound(Player player) {
        if (!plugin.getConfigManager().isSoundsEnabled()) return;
        
        String soundName = plugin.getConfigManager().getCombatTickSound();
        playSound(player, soundName, 0.5f);
    }
    
    private void playCombatEndSound(Player player) {
        if (!plugin.getConfigManager().isSoundsEnabled()) return;
        
        String soundName = plugin.getConfigManager().getCombatEndSound();
        playSound(player, soundName, 0.5f);
    }
    
    /**
     * The configured name is upper-cased and looked up as a Sound constant. An unknown name logs a
     * warning and plays nothing; pitch is always 1.
     */
    private void playSound(Player player, String soundName, float volume) {
        if (soundName == null || soundName.isEmpty()) return;
        
        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, 1.0f);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown sound: " + soundName);
        }
    }
    
    public void handleLogout(Player player) {
        if (!isInCombat(player)) return;
        
        // Setting health to 0 kills a tagged player who quits.
        player.setHealth(0);
        
        if (plugin.getConfigManager().isMessageEnabled("logout-punishment")) {
            String message = plugin.getConfigManager().getFormattedMessage(
                "logout-punishment", "%player%", player.getName());
            Component component = plugin.getConfigManager().formatMessage(
                plugin.getConfigManager().getPrefix() + " " + message);
            
            int radius = plugin.getConfigManager().getLogoutBroadcastRadius();
            if (radius > 0) {
                // The radius applies on each axis, so the message reaches players inside a box
                // around the player, and only when the radius is above 0.
                player.getNearbyEntities(radius, radius, radius).stream()
                    .filter(e -> e instanceof Player)
                    .map(e -> (Player) e)
                    .forEach(p -> p.sendMessage(component));
            }
        }
        
        // Recorded before the untag so the player gets the return message on joining again; the
        // true flag also keeps the end sound from playing.
        logoutPunished.put(player.getUniqueId(), System.currentTimeMillis());
        removeFromCombat(player, true);
    }
    
    public void handlePlayerJoin(Player player) {
        // The record is removed only when the message is sent; if the message is disabled, the
        // record stays until the timer prunes it.
        if (logoutPunished.containsKey(player.getUniqueId()) && 
            plugin.getConfigManager().isMessageEnabled("logout-return-message")) {
            String returnMessage = plugin.getConfigManager().getFullMessage("logout-return-message");
            player.sendMessage(plugin.getConfigManager().formatMessage(returnMessage));
            logoutPunished.remove(player.getUniqueId());
        }
    }
    
    /**
     * Mutable record for one tagged player; the manager refreshes it in place instead of replacing
     * it while the tag lasts.
     */
    public static class CombatData {
        private long endTime;
        private Player lastDamager;
        private boolean death;
        
        public CombatData(long endTime, Player lastDamager) {
            this.endTime = endTime;
            this.lastDamager = lastDamager;
            this.death = false;
        }
        
        public long getEndTime() { return endTime; }
        public void setEndTime(long endTime) { this.endTime = endTime; }
        public Player getLastDamager() { return lastDamager; }
        public void setLastDamager(Player lastDamager) { this.lastDamager = lastDamager; }
        public boolean wasDeath() { return death; }
        public void setDeath(boolean death) { this.death = death; }
        /**
         * Rounds up, so 2100 ms left gives 3.
         */
        public int getSecondsLeft() { return (int) Math.ceil((endTime - System.currentTimeMillis()) / 1000.0); }
        /**
         * Gives "Unknown" when no damager is stored.
         */
        public String getLastDamagerName() { return lastDamager != null ? lastDamager.getName() : "Unknown"; }
    }
}
