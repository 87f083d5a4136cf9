// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PacketListenerAbstract listener) { listeners.add(listener); }

    public void unregisterListener(PacketListenerAbstract listener) { listeners.remove(listener); }

    /** Hands an outgoing packet to every registered listener. */
    public void callEvent(PacketSendEvent event) {
        listeners.forEach(listener -> listener.onPacketSend(event));
    }
}
