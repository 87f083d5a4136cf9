// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * This replaces any earlier server; Bukkit throws once a server is already set.
     */
    public static void setServer(Server newServer) { server = newServer; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
