/* Stand-in for an entity on a Paper server, not the real one: a mob, an arrow or, as the base of StandInPlayer, a player. */
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

class StandInEntity implements Entity {
    final StandInServer server;
    Location location;

    StandInEntity(StandInServer server, Location location) {
        this.server = server;
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Only online players count here, while Paper returns every nearby entity.
        return server.getOnlinePlayers().stream()
            .filter(p -> p != this
                && Math.abs(p.location.getX() - location.getX()) <= x
                && Math.abs(p.location.getY() - location.getY()) <= y
                && Math.abs(p.location.getZ() - location.getZ()) <= z)
            .map(Entity.class::cast)
            .toList();
    }
}
