/* Stand-in for the Paper API, not the real one: only what OutCombatLog and the stand-in server call. */
package org.bukkit;

public enum Material {
    AIR, BOW, CROSSBOW, TRIDENT, SHIELD, SNOWBALL, EGG, FLINT_AND_STEEL, ENDER_PEARL, FIREWORK_ROCKET,
    CHORUS_FRUIT(true), GOLDEN_APPLE(true), ENCHANTED_GOLDEN_APPLE(true);

    private final boolean edible;

    Material() {
        this(false);
    }

    Material(boolean edible) {
        this.edible = edible;
    }

    public boolean isEdible() {
        return edible;
    }
}
