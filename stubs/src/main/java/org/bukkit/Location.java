// Stand-in for the Paper server API, written from the calls of the SculWave plug-in.
package org.bukkit;

public class Location implements Cloneable {
    /**
     * The world is held strongly here; Bukkit holds it weakly, and getWorld throws once it is
     * unloaded.
     */
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }
}
