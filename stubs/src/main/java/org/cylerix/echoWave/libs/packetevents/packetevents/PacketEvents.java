// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {}

    public static PacketEventsAPI getAPI() { return api; }

    public static void setAPI(PacketEventsAPI newApi) { api = newApi; }
}
