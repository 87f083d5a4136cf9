// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * Arguments are stored unchecked; Bukkit rejects a null argument with
     * IllegalArgumentException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    public Quaternionf getLeftRotation() { return leftRotation; }

    public Quaternionf getRightRotation() { return rightRotation; }
}
