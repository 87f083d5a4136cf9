// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();

    void remove();

    void setGravity(boolean gravity);

    EntityScheduler getScheduler();
}
