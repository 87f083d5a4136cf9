// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    <T extends Entity> T spawn(Location location, Class<T> type);
}
