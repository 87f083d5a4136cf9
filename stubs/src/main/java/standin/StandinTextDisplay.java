// Stand-in server: a TextDisplay entity, keeping what the plug-in sets on it.
package standin;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps what the plug-in sets and sends nothing to any client.
 */
class StandinTextDisplay extends StandinEntity implements TextDisplay {
    Component text = Component.empty();
    Billboard billboard = Billboard.FIXED;
    Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    float shadowRadius;
    /**
     * This starts at 0, while a Minecraft text display's shadow strength defaults to 1.
     */
    float shadowStrength;
    boolean seeThrough;
    Color backgroundColor;

    StandinTextDisplay(StandinServer server, Location location) { super(server, UUID.randomUUID(), location); }

    @Override
    public void text(Component text) { this.text = text; }

    @Override
    public Billboard getBillboard() { return billboard; }

    @Override
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    @Override
    public Transformation getTransformation() { return transformation; }

    @Override
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    @Override
    public float getShadowRadius() { return shadowRadius; }

    @Override
    public void setShadowRadius(float radius) { shadowRadius = radius; }

    @Override
    public float getShadowStrength() { return shadowStrength; }

    @Override
    public void setShadowStrength(float strength) { shadowStrength = strength; }

    @Override
    public boolean isSeeThrough() { return seeThrough; }

    @Override
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

    @Override
    public Color getBackgroundColor() { return backgroundColor; }

    @Override
    public void setBackgroundColor(Color color) { backgroundColor = color; }
}
