// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.event;

public interface Listener {}
