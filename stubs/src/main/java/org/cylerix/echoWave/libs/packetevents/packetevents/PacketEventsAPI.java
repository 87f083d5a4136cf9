// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents;

import org.cylerix.echoWave.libs.packetevents.packetevents.event.EventManager;
import org.cylerix.echoWave.libs.packetevents.packetevents.manager.player.PlayerManager;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager;

    public PacketEventsAPI(PlayerManager playerManager) { this.playerManager = playerManager; }

    public EventManager getEventManager() { return eventManager; }

    public PlayerManager getPlayerManager() { return playerManager; }
}
