// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    void text(Component text);

    boolean isSeeThrough();

    void setSeeThrough(boolean seeThrough);

    Color getBackgroundColor();

    void setBackgroundColor(Color color);
}
