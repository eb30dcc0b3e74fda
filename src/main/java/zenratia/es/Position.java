/*
 * Pairs a double-precision location with a facing rotation, both null after the no-argument
 * constructor. AvatarState treats the location as the foot point with the camera above it, and
 * ModelViewState places models at it.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Where an entity stands in the world and which way it faces.
 */
public class Position implements EntityComponent {
    private Vec3d location;
    private Quatd facing;

    public Position() {
    }

    public Position( Vec3d location, Quatd facing ) {
        this.location = location;
        this.facing = facing;
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getFacing() {
        return facing;
    }

    @Override
    public String toString() {
        return "Position[location=" + location + ", facing=" + facing + "]";
    }
}
