// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
