package zenratia.client.view.object;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  The model an object pick hit, with the contact point and surface normal.
 */
public class PickedObject {
    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;

    public PickedObject( EntityId entityId, Vec3d location, Vec3d normal ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return "PickedObject[entityId=" + entityId + ", location=" + location + ", normal=" + normal + "]";
    }
}
