package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  A picked object: its entity, where the ray met it and the surface normal there.
 */
public class ObjectHit {
    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;

    public ObjectHit() {
    }

    public ObjectHit( EntityId entityId, Vec3d location, Vec3d normal ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return "ObjectHit[entityId=" + entityId + ", location=" + location + ", normal=" + normal + "]";
    }
}
