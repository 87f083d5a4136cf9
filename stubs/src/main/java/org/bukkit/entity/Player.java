// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;

public interface Player extends Entity, Audience {
    String getName();

    boolean isOnline();

    void sendMessage(String message);
}
