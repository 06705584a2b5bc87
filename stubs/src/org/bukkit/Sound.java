/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit;

public enum Sound {
    BLOCK_BELL_USE, BLOCK_NOTE_BLOCK_HAT, ENTITY_PLAYER_LEVELUP
}
