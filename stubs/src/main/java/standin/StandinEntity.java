// Stand-in server: an entity in the stand-in world, with its own scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Keeps an entity's location, gravity flag and removal state in fields, and passes each scheduled
 * task to its server.
 */
class StandinEntity implements Entity {
    final StandinServer server;
    final UUID uuid;
    Location location;
    boolean removed;
    boolean gravity = true;

    StandinEntity(StandinServer server, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    /**
     * Always succeeds here, unlike Paper, where a cancelled teleport event returns false.
     */
    @Override
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    @Override
    public boolean isValid() { return !removed; }

    @Override
    public void remove() {
        removed = true;
        server.entities.remove(this);
    }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    /** Tasks that stop, running their retired callback, once this entity is no longer valid. */
    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return server.schedule(StandinEntity.this, task, retired, 1, 0);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
                return server.schedule(StandinEntity.this, task, retired, delay, period);
            }
        };
    }
}
