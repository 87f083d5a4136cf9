// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents.protocol.packettype;

public final class PacketType {
    public static final class Play {
        public enum Server { TEAMS }
    }
}
