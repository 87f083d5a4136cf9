// Stand-in server: the one world, which spawns text displays.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

/**
 * Spawns only TextDisplay; any other type throws, unlike Bukkit.
 */
class StandinWorld implements World {
    private final StandinServer server;

    StandinWorld(StandinServer server) { this.server = server; }

    @Override
    public String getName() { return "world"; }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        if (type != TextDisplay.class) throw new UnsupportedOperationException("stand-in spawns only TextDisplay");
        StandinTextDisplay display = new StandinTextDisplay(server, location);
        server.entities.add(display);
        return type.cast(display);
    }
}
