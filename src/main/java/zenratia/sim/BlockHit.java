package zenratia.sim;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  A picked block: where the ray met it, which cell, its type and value,
 *  and the normal of the face that was hit.
 */
public class BlockHit {
    public Vec3d point;
    public Vec3i block;
    public int type;
    public int cellValue;
    public Vec3d normal;

    public BlockHit() {
    }

    public BlockHit( Vec3d point, Vec3i block, int type, int cellValue, Vec3d normal ) {
        this.point = point;
        this.block = block;
        this.type = type;
        this.cellValue = cellValue;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return "BlockHit[block=" + block + ", type=" + type + ", point=" + point + ", normal=" + normal + "]";
    }
}
