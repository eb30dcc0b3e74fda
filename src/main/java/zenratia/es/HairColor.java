/*
 * Stores the color as four floats and builds a new ColorRGBA on each getColor, so changing a
 * returned color leaves the component unchanged. Equality and hash go through that rebuilt color,
 * so two values with the same channels are equal.
 */
package zenratia.es;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityComponent;

/**
 *  A character's hair color.
 */
public class HairColor implements EntityComponent {
    private float r, g, b, a;

    public HairColor() {
    }

    public HairColor( ColorRGBA color ) {
        this.r = color.r;
        this.g = color.g;
        this.b = color.b;
        this.a = color.a;
    }

    public ColorRGBA getColor() {
        return new ColorRGBA(r, g, b, a);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof HairColor && getColor().equals(((HairColor)o).getColor());
    }

    @Override
    public int hashCode() {
        return getColor().hashCode();
    }

    @Override
    public String toString() {
        return "HairColor[" + getColor() + "]";
    }
}
