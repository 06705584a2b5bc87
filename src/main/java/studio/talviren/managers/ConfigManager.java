/*
 * Loads the plugin's configuration file into typed fields and maps, and serves those values to the
 * rest of the plugin through getters and message helpers. The constructor creates the three maps
 * once and then calls reloadConfig. Each reload rereads the file, clears and refills the maps in
 * place, and falls back to built-in defaults for absent keys or unrecognised enum names. Message
 * text goes from getMessage through placeholder replacement in getFormattedMessage and optional
 * prefixing, and is then turned into Adventure components by the legacy ampersand serializer.
 * Getters return whatever the most recent reload produced.
 */
package studio.talviren.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import studio.talviren.OutCombatLog;

public class ConfigManager {
    private final OutCombatLog plugin;

    private String prefix;
    private int pvpTime;
    private boolean combatOnDeath;
    private int logoutBroadcastRadius;
    /**
     * Held in lower case, so isCommandAllowed must lower-case its argument before looking it up;
     * entries may be written with or without a leading slash.
     */
    private Set<String> allowedCommands;
    /**
     * Holds only materials with a positive configured value; a material missing from the map has
     * no cooldown.
     */
    private Map<Material, Integer> itemCooldowns;
    private boolean bossBarEnabled;
    private BossBar.Color bossBarColor;
    private BossBar.Overlay bossBarOverlay;
    private String bossBarText;
    private boolean bossBarShowTime;
    private boolean soundsEnabled;
    private String combatStartSound;
    private String combatTickSound;
    private String combatEndSound;
    /**
     * Keys absent from this map are treated as enabled by isMessageEnabled.
     */
    private Map<String, Boolean> messageEnabled;
    private Map<String, String> messages;

    private boolean checkUpdates;

    public ConfigManager(OutCombatLog plugin) {
        this.plugin = plugin;
        // These maps are created only here; reloadConfig clears and refills the same instances
        // rather than replacing them.
        this.itemCooldowns = new HashMap<>();
        this.messageEnabled = new HashMap<>();
        this.messages = new HashMap<>();
        reloadConfig();
    }

    public void reloadConfig() {
        // The file is reread from disk before getConfig, so edits made since startup are picked
        // up.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        this.prefix = config.getString("prefix", "&f[&x&E&5&4&1&E&7ᴄ&x&D&B&3&9&D&Eᴏ&x&D&1&3&1&D&5ᴍ&x&C&7&2&9&C&Cʙ&x&B&D&2&1&C&3ᴀ&x&B&3&1&8&B&Aᴛ&x&A&9&1&0&B&1ʟ&x&9&F&0&8&A&8ᴏ&x&9&5&0&0&9&Fɢ&f]");
        this.pvpTime = config.getInt("pvp-time", 30);
        this.combatOnDeath = config.getBoolean("combat-on-death", true);
        this.logoutBroadcastRadius = config.getInt("logout-broadcast-radius", 25);
        // getStringList yields an empty list when the key is absent, which leaves no command
        // allowed.
        this.allowedCommands = config.getStringList("allowed-commands")
                .stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        // Clearing first ensures that entries removed from the file do not survive a reload.
        this.itemCooldowns.clear();
        if (config.contains("item-cooldowns")) {
            ConfigurationSection cooldownSection = config.getConfigurationSection("item-cooldowns");
            if (cooldownSection != null) {
                for (String key : cooldownSection.getKeys(false)) {
                    try {
                        // Keys are upper-cased, so "ender_pearl" resolves to ENDER_PEARL; an
                        // unknown name throws IllegalArgumentException, which is logged, and the
                        // key is skipped.
                        Material material = Material.valueOf(key.toUpperCase());
                        int cooldown = cooldownSection.getInt(key);
                        // Zero, negative and non-numeric values (getInt reads the last as 0) are
                        // dropped, so hasCooldown reports false for them.
                        if (cooldown > 0) {
                            itemCooldowns.put(material, cooldown);
                        }
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material in cooldowns: " + key);
                    }
                }
            }
        }

        this.bossBarEnabled = config.getBoolean("bossbar.enabled", true);
        // Both enum settings go through helpers that accept any letter case and substitute a
        // default for unrecognised names.
        this.bossBarColor = getBossBarColor(config.getString("bossbar.color", "RED"));
        this.bossBarOverlay = getBossBarOverlay(config.getString("bossbar.overlay", "PROGRESS"));
        this.bossBarText = config.getString("bossbar.text", "&5⚔ &x&E&5&4&1&E&7ᴄ&x&D&B&3&9&D&Eᴏ&x&D&1&3&1&D&5ᴍ&x&C&7&2&9&C&Cʙ&x&B&D&2&1&C&3ᴀ&x&B&3&1&8&B&Aᴛ&x&A&9&1&0&B&1ʟ&x&9&F&0&8&A&8ᴏ&x&9&5&0&0&9&Fɢ &5⚔");
        this.bossBarShowTime = config.getBoolean("bossbar.show-time", true);

        this.soundsEnabled = config.getBoolean("sounds.enabled", true);
        this.combatStartSound = config.getString("sounds.combat-start", "BLOCK_BELL_USE");
        this.combatTickSound = config.getString("sounds.combat-tick", "BLOCK_NOTE_BLOCK_HAT");
        this.combatEndSound = config.getString("sounds.combat-end", "ENTITY_PLAYER_LEVELUP");

        this.messageEnabled.clear();
        if (config.contains("messages-enabled")) {
            ConfigurationSection msgEnabledSection = config.getConfigurationSection("messages-enabled");
            if (msgEnabledSection != null) {
                for (String key : msgEnabledSection.getKeys(false)) {
                    messageEnabled.put(key, msgEnabledSection.getBoolean(key));
                }
            }
        }

        this.messages.clear();
        if (config.contains("messages")) {
            ConfigurationSection messagesSection = config.getConfigurationSection("messages");
            if (messagesSection != null) {
                for (String key : messagesSection.getKeys(false)) {
                    messages.put(key, messagesSection.getString(key));
                }
            }
        }

        // Runs after the file's messages are loaded and uses putIfAbsent, so keys defined in the
        // file win and the defaults only fill the gaps.
        setDefaultMessages();

        this.checkUpdates = config.getBoolean("check-updates", true);

        plugin.getLogger().info("Configuration reloaded successfully!");
    }

    private void setDefaultMessages() {
        messages.putIfAbsent("logout-punishment", "&e%player% &cʟᴇꜰᴛ ᴛʜᴇ ꜱᴇʀᴠᴇʀ ᴅᴜʀɪɴɢ ᴘᴠᴘ!");
        messages.putIfAbsent("logout-return-message", "&cʏᴏᴜ ʟᴇꜰᴛ ᴅᴜʀɪɴɢ ᴘᴠᴘ ᴀɴᴅ ᴡᴇʀᴇ ᴀᴜᴛᴏᴍᴀᴛɪᴄᴀʟʟʏ ᴋɪʟʟᴇᴅ...");
        messages.putIfAbsent("command-blocked", "&c❌ ᴄᴀɴɴᴏᴛ ᴜꜱᴇ ᴄᴏᴍᴍᴀɴᴅꜱ ᴅᴜʀɪɴɢ ᴄᴏᴍʙᴀᴛ!");
        messages.putIfAbsent("combat-status", "&6⚔ ᴘᴠᴘ ꜱᴛᴀᴛᴜꜱ:\n &7└ ᴛɪᴍᴇ ʟᴇꜰᴛ: &e%time% ꜱᴇᴄ\n &7└ ᴏᴘᴘᴏɴᴇɴᴛ: &c%opponent%");
        messages.putIfAbsent("not-in-combat", "&a✓ ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ɪɴ ᴘᴠᴘ ᴍᴏᴅᴇ");
        messages.putIfAbsent("config-reloaded", "&a✓ ᴄᴏɴꜰɪɢᴜʀᴀᴛɪᴏɴ ʀᴇʟᴏᴀᴅᴇᴅ");
        messages.putIfAbsent("no-permission", "&cɴᴏ ᴘᴇʀᴍɪꜱꜱɪᴏɴ");
        messages.putIfAbsent("enderchest-blocked", "&c❌ ᴄᴀɴɴᴏᴛ ᴏᴘᴇɴ ᴇɴᴅᴇʀ ᴄʜᴇꜱᴛ ᴅᴜʀɪɴɢ ᴄᴏᴍʙᴀᴛ!");
        messages.putIfAbsent("combat-ended", "&a✓ ᴘᴠᴘ ᴍᴏᴅᴇ ᴇɴᴅᴇᴅ");
        messages.putIfAbsent("item-cooldown", "&c❌ ɪᴛᴇᴍ ᴏɴ ᴄᴏᴏʟᴅᴏᴡɴ: &e%.1f &cꜱᴇᴄ");
        messages.putIfAbsent("plugin-info", "&fᴘʟᴜɢɪɴ ɪɴꜰᴏ:\n&7└ &fᴠᴇʀꜱɪᴏɴ: &e2.7\n&7└ &fᴀᴜᴛʜᴏʀ: &eᴍᴀᴘʟᴇ ᴡᴏʀᴋꜱ\n&7└ &fᴘᴠᴘ ᴛɪᴍᴇ: &e%pvptime% ꜱᴇᴄ\n&7└ &fᴅᴇᴀᴛʜ ᴍᴏᴅᴇ: &e%deathmode%\n&7└ &fɪᴛᴇᴍꜱ: &e%itemscount%");
        messages.putIfAbsent("cooldowns-list", "&fɪᴛᴇᴍꜱ ᴡɪᴛʜ ᴄᴏᴏʟᴅᴏᴡɴꜱ:\n%items%");
        messages.putIfAbsent("cooldowns-item-format", "&7└ &f%material%: &e%cooldown% ꜱᴇᴄ");
    }

    /**
     * Example: "blue" becomes BLUE, while "purple-ish" matches no constant and yields RED.
     */
    private BossBar.Color getBossBarColor(String color) {
        try {
            return BossBar.Color.valueOf(color.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BossBar.Color.RED;
        }
    }

    private BossBar.Overlay getBossBarOverlay(String overlay) {
        try {
            return BossBar.Overlay.valueOf(overlay.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BossBar.Overlay.PROGRESS;
        }
    }

    public String getPrefix() {
        return prefix;
    }
    public int getPvPTime() {
        return pvpTime;
    }
    public boolean isCombatOnDeath() {
        return combatOnDeath;
    }
    public int getLogoutBroadcastRadius() {
        return logoutBroadcastRadius;
    }
    /**
     * Example: if allowed-commands holds "/spawn", the input "SPAWN" is lowered to "spawn",
     * misses, then "/spawn" matches, so the result is true.
     */
    public boolean isCommandAllowed(String command) {
        String cmd = command.toLowerCase();
        return allowedCommands.contains(cmd) || allowedCommands.contains("/" + cmd);
    }

    /**
     * Returns 0 both for materials without an entry and as the neutral value; use hasCooldown to
     * test presence.
     */
    public int getItemCooldown(Material material) {
        return itemCooldowns.getOrDefault(material, 0);
    }
    public boolean hasCooldown(Material material) {
        return itemCooldowns.containsKey(material);
    }

    /**
     * Returns a copy, so callers cannot change the stored cooldowns and later reloads do not
     * change maps already handed out.
     */
    public Map<Material, Integer> getItemCooldowns() {
        return new HashMap<>(itemCooldowns);
    }
    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }
    public String getCombatStartSound() {
        return combatStartSound;
    }
    public String getCombatTickSound() {
        return combatTickSound;
    }
    public String getCombatEndSound() {
        return combatEndSound;
    }
    /**
     * Unlisted message keys default to enabled.
     */
    public boolean isMessageEnabled(String path) {
        return messageEnabled.getOrDefault(path, true);
    }
    /**
     * A missing key returns readable text naming the key, which makes the gap visible in game.
     */
    public String getMessage(String path) {
        return messages.getOrDefault(path, "Message not found: " + path);
    }
    /**
     * The prefix and the message are joined with exactly one space.
     */
    public String getFullMessage(String path) {
        return prefix + " " + getMessage(path);
    }
    /**
     * Converts & colour and format codes into an Adventure Component.
     */
    public Component formatMessage(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    // replacements are placeholder/value pairs; a trailing unpaired entry is ignored
    public String getFormattedMessage(String path, String... replacements) {
        String message = getMessage(path);
        // Pairs are applied in order, so later pairs see earlier output. Example:
        // ("combat-status", "%time%", "12", "%opponent%", "Bob") replaces %time% with 12 and then
        // %opponent% with Bob.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                // String.replace substitutes every occurrence of the placeholder, not just the
                // first.
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return message;
    }

    /**
     * Same as getFullMessage, but placeholders are replaced first.
     */
    public String getFullFormattedMessage(String path, String... replacements) {
        return prefix + " " + getFormattedMessage(path, replacements);
    }
    public boolean isBossBarEnabled() {
        return bossBarEnabled;
    }
    public BossBar.Color getBossBarColor() {
        return bossBarColor;
    }
    public BossBar.Overlay getBossBarOverlay() {
        return bossBarOverlay;
    }
    public String getBossBarText() {
        return bossBarText;
    }
    public boolean isBossBarShowTime() {
        return bossBarShowTime;
    }
    /**
     * Example: with text "&cCombat %seconds%s" and secondsLeft 12, the result reads "Combat 12s"
     * in red. When show-time is off, the placeholders stay as literal text.
     */
    public Component formatBossBarText(int secondsLeft) {
        String text = bossBarText;
        if (bossBarShowTime) {
            // Both %seconds% and the shorter %s% are accepted as the time placeholder.
            text = text.replace("%seconds%", String.valueOf(secondsLeft))
                    .replace("%s%", String.valueOf(secondsLeft));
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * Defaults to true when check-updates is absent.
     */
    public boolean shouldCheckUpdates() {
        return checkUpdates;
    }
}
