// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    float getShadowRadius();

    void setShadowRadius(float radius);

    float getShadowStrength();

    void setShadowStrength(float strength);

    enum Billboard { FIXED, CENTER }
}
