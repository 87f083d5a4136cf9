// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();
}
