// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents.manager.player;

import org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server.WrapperPlayServerTeams;

public interface PlayerManager {
    /** Delivers the packet to the player's client without passing the listeners. */
    void sendPacketSilently(Object player, WrapperPlayServerTeams packet);
}
