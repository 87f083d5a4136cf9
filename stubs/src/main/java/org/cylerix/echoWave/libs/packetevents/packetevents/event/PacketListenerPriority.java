// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents.event;

public enum PacketListenerPriority { HIGH }
