/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.command;

public interface CommandExecutor {
    /** false sends the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
