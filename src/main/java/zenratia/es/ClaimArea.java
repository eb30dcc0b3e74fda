/*
 * Holds a claim's corner cell and its extents along x and z; the no-argument constructor leaves
 * corner null and both sizes zero.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3i;

/**
 *  The placed area of a property claim: sizeX by sizeZ cells from the corner,
 *  all heights.
 */
public class ClaimArea implements EntityComponent {
    private Vec3i corner;
    private int sizeX;
    private int sizeZ;

    public ClaimArea() {
    }

    public ClaimArea( Vec3i corner, int sizeX, int sizeZ ) {
        this.corner = corner;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
    }

    public Vec3i getCorner() {
        return corner;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    /**
     * Cell count: sizeX 10 and sizeZ 6 give 60; very large sizes overflow int.
     */
    public int getArea() {
        return sizeX * sizeZ;
    }

    @Override
    public String toString() {
        return "ClaimArea[corner=" + corner + ", sizeX=" + sizeX + ", sizeZ=" + sizeZ + "]";
    }
}
