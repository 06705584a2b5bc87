/* Stand-in for a player on a Paper server, not the real one: prints what the player gets as "[Name] ...". */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInPlayer extends StandInEntity implements Player, BossBar.Listener {
    private final String name;
    private final UUID id;
    /** Each shown bar with the line last printed for it. */
    private final Map<BossBar, String> bars = new LinkedHashMap<>();
    /** The server tick at which each cooldown ends. */
    private final Map<Material, Long> cooldowns = new EnumMap<>(Material.class);
    boolean online, op, gliding;
    ItemStack hand = new ItemStack(Material.AIR);
    double health = 20;
    Player killer;

    StandInPlayer(StandInServer server, String name) {
        super(server, new Location(0, 0, 0));
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void print(String text) {
        server.out.println("[" + name + "] " + text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String line(BossBar bar) {
        return plain(bar.name()) + String.format(" (%.1f)", bar.progress());
    }

    void look() {
        StringBuilder text = new StringBuilder("health " + health + ", boss bars " + bars.keySet().stream().map(StandInPlayer::line).toList() + ", cooldowns");
        cooldowns.keySet().stream().filter(this::hasCooldown)
            .forEach(m -> text.append(String.format(" %s %.1fs", m, getCooldown(m) / 20.0)));
        print(text.toString());
    }

    @Override
    public UUID getUniqueId() { return id; }
    @Override
    public String getName() { return name; }
    @Override
    public boolean isOnline() { return online; }
    @Override
    public boolean isGliding() { return gliding; }
    @Override
    public Player getKiller() { return killer; }
    /**
     * Grants every permission to an op and none to anyone else, whatever the node; Paper decides
     * each node from permission settings and defaults.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }
    @Override
    public void updateInventory() { }

    @Override
    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override
            public InventoryType getType() { return InventoryType.PLAYER; }
            @Override
            public ItemStack getItemInMainHand() { return hand; }
        };
    }

    /** At 0 the player dies, then respawns at full health. */
    @Override
    public void setHealth(double health) {
        // No range check here: Paper throws IllegalArgumentException for health below 0 or above
        // the maximum, and keeps a dead player dead until respawn instead of restoring 20 at once.
        this.health = health;
        if (health > 0) return;
        print("died");
        server.fire(this, new PlayerDeathEvent(this));
        this.health = 20;
        killer = null;
    }

    @Override
    public boolean hasCooldown(Material material) {
        return getCooldown(material) > 0;
    }

    @Override
    public int getCooldown(Material material) {
        return (int) Math.max(0, cooldowns.getOrDefault(material, 0L) - server.currentTick);
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, server.currentTick + ticks);
    }

    @Override
    public void sendMessage(Component message) {
        print(plain(message));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound " + sound);
    }

    @Override
    public void showBossBar(BossBar bar) {
        bars.put(bar, line(bar));
        bar.addListener(this);
        print("boss bar shown: " + line(bar));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar) == null) return;
        bar.removeListener(this);
        print("boss bar hidden: " + line(bar));
    }

    @Override
    public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
        changed(bar);
    }

    @Override
    public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
        changed(bar);
    }

    /** Prints a change that shows: a new name, or progress moved by a tenth. */
    private void changed(BossBar bar) {
        String line = line(bar);
        if (!line.equals(bars.put(bar, line))) {
            print("boss bar changed: " + line);
        }
    }
}
