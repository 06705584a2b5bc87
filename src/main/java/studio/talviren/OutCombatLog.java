/*
 * Runs the plug-in's lifecycle. On enable it writes the default config if none exists, builds the
 * config and combat managers, registers the combat listener and binds /combatlog to its executor.
 * On disable it stops the combat timer and clears every tag.
 */
package studio.talviren;

import org.bukkit.plugin.java.JavaPlugin;

import studio.talviren.commands.CombatLogCommand;
import studio.talviren.listeners.CombatListener;
import studio.talviren.managers.CombatManager;
import studio.talviren.managers.ConfigManager;

/**
 * The plug-in's main class. The managers are created before the listener, whose constructor reads
 * both.
 */
public class OutCombatLog extends JavaPlugin {
    private ConfigManager configManager;
    private CombatManager combatManager;

    @Override
    public void onEnable() {
        // Copies config.yml from the jar only when the data folder has none, so edits made there
        // survive restarts.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        combatManager = new CombatManager(this);
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getCommand("combatlog").setExecutor(new CombatLogCommand(this));
    }

    @Override
    public void onDisable() {
        combatManager.stopTimer();
        combatManager.clearAllTags();
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
    public CombatManager getCombatManager() {
        return combatManager;
    }
}
