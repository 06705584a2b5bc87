/*
 * Answers /combatlog with one reply per call. With no argument it reports the sender's remaining
 * combat seconds and last attacker, or the not-in-combat message. The arguments info, cooldowns
 * and reload build other replies from ConfigManager, and reload is checked against a permission
 * first. Each branch only assembles a message string, which one sendMessage at the end formats and
 * sends. An unknown first argument returns false before anything is sent, so the command's usage
 * text is shown instead.
 */
package studio.talviren.commands;

import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.talviren.OutCombatLog;
import studio.talviren.managers.CombatManager;
import studio.talviren.managers.ConfigManager;

/**
 * /combatlog [info|cooldowns|reload]: the sender's combat status, the plug-in's settings, the item
 * cooldowns, or a reload of config.yml.
 */
public class CombatLogCommand implements CommandExecutor {
    private final OutCombatLog plugin;

    public CombatLogCommand(OutCombatLog plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager configManager = plugin.getConfigManager();
        String message;

        if (args.length == 0) {
            // Senders that are not players, such as the console, get no lookup, and a null result
            // from either path is reported as not in combat.
            CombatManager.CombatData data = sender instanceof Player
                ? plugin.getCombatManager().getCombatData((Player) sender) : null;
            message = data == null ? configManager.getFullMessage("not-in-combat")
                : configManager.getFullFormattedMessage("combat-status",
                    "%time%", String.valueOf(data.getSecondsLeft()), "%opponent%", data.getLastDamagerName());
        } else if (args[0].equalsIgnoreCase("info")) {
            message = configManager.getFullFormattedMessage("plugin-info",
                "%pvptime%", String.valueOf(configManager.getPvPTime()),
                "%deathmode%", String.valueOf(configManager.isCombatOnDeath()),
                "%itemscount%", String.valueOf(configManager.getItemCooldowns().size()));
        } else if (args[0].equalsIgnoreCase("cooldowns")) {
            // Each configured material becomes one line from cooldowns-item-format, such as
            // ENDER_PEARL with 15 giving "└ ENDER_PEARL: 15 ꜱᴇᴄ". The lines are joined with
            // newlines into %items%, and an empty map gives an empty string.
            String items = configManager.getItemCooldowns().entrySet().stream()
                .map(entry -> configManager.getFormattedMessage("cooldowns-item-format",
                    "%material%", entry.getKey().name(), "%cooldown%", String.valueOf(entry.getValue())))
                .collect(Collectors.joining("\n"));
            message = configManager.getFullFormattedMessage("cooldowns-list", "%items%", items);
        } else if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("outcombatlog.reload")) {
                message = configManager.getFullMessage("no-permission");
            } else {
                // Reloads before the reply is read, so config-reloaded is taken from the new file.
                configManager.reloadConfig();
                message = configManager.getFullMessage("config-reloaded");
            }
        } else {
            return false;
        }

        sender.sendMessage(configManager.formatMessage(message));
        return true;
    }
}
