/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys in file order; only this level is listed. */
    Set<String> getKeys(boolean deep);
    String getString(String path);
    int getInt(String path);
    boolean getBoolean(String path);
}
