// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents.event;

import org.cylerix.echoWave.libs.packetevents.packetevents.protocol.packettype.PacketType;
import org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server.WrapperPlayServerTeams;

/** A TEAMS packet on its way to one player; a cancelled one is not delivered. */
public class PacketSendEvent {
    private final Object player;
    private final WrapperPlayServerTeams packet;
    private boolean cancelled;

    public PacketSendEvent(Object player, WrapperPlayServerTeams packet) {
        this.player = player;
        this.packet = packet;
    }

    public PacketType.Play.Server getPacketType() { return PacketType.Play.Server.TEAMS; }

    public Object getPlayer() { return player; }

    public WrapperPlayServerTeams getPacket() { return packet; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
