// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);
}
