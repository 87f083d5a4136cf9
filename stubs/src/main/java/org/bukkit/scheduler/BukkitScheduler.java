// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
}
