// Stand-in: the engine's world library (com.simsilica.mworld), not served. Walks a ray cell by
// cell (unit cells, cell (x,y,z) spans x..x+1 etc.) and yields every solid cell it enters.
package com.simsilica.mworld;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockIterator implements Iterator<BlockIterator.Intersection> {

    /**
     *  The low byte of a cell value is the block type; type 0 is empty.
     */
    public static final int TYPE_MASK = 0xff;

    public interface Cells {
        public int getCellValue( int x, int y, int z );
    }

    private final Cells cells;
    private final Vec3d origin;
    private final Vec3d dir;
    private final double maxDistance;

    private final int[] cell = new int[3];
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private double t;
    private Vec3d normal;
    private Intersection next;

    public BlockIterator( Cells cells, Rayd ray, double maxDistance ) {
        this.cells = cells;
        this.origin = ray.getOrigin();
        this.dir = ray.getDirection().normalize();
        this.maxDistance = maxDistance;
        // A ray that starts inside a solid cell hits it facing back along the ray.
        this.normal = dir.mult(-1);
        for( int i = 0; i < 3; i++ ) {
            double o = origin.get(i);
            double d = dir.get(i);
            cell[i] = (int)Math.floor(o);
            step[i] = d > 0 ? 1 : d < 0 ? -1 : 0;
            tDelta[i] = d == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d);
            if( d > 0 ) {
                tMax[i] = (cell[i] + 1 - o) / d;
            } else if( d < 0 ) {
                tMax[i] = (cell[i] - o) / d;
            } else {
                tMax[i] = Double.POSITIVE_INFINITY;
            }
        }
    }

    private void findNext() {
        while( next == null && t <= maxDistance ) {
            int value = cells.getCellValue(cell[0], cell[1], cell[2]);
            if( (value & TYPE_MASK) != 0 ) {
                next = new Intersection(dir.mult(t).addLocal(origin), new Vec3i(cell[0], cell[1], cell[2]),
                                        value & TYPE_MASK, value, normal);
            }
            int axis = 0;
            for( int i = 1; i < 3; i++ ) {
                if( tMax[i] < tMax[axis] ) {
                    axis = i;
                }
            }
            t = tMax[axis];
            tMax[axis] += tDelta[axis];
            cell[axis] += step[axis];
            normal = new Vec3d();
            normal.set(axis, -step[axis]);
        }
    }

    @Override
    public boolean hasNext() {
        findNext();
        return next != null;
    }

    @Override
    public Intersection next() {
        findNext();
        if( next == null ) {
            throw new NoSuchElementException();
        }
        Intersection result = next;
        next = null;
        return result;
    }

    public static class Intersection {
        private final Vec3d point;
        private final Vec3i block;
        private final int type;
        private final int cellValue;
        private final Vec3d normal;

        public Intersection( Vec3d point, Vec3i block, int type, int cellValue, Vec3d normal ) {
            this.point = point;
            this.block = block;
            this.type = type;
            this.cellValue = cellValue;
            this.normal = normal;
        }

        public Vec3d getPoint() {
            return point;
        }

        public Vec3i getBlock() {
            return block;
        }

        public int getType() {
            return type;
        }

        public int getCellValue() {
            return cellValue;
        }

        public Vec3d getNormal() {
            return normal;
        }

        @Override
        public String toString() {
            return "Intersection[block=" + block + ", type=" + type + ", point=" + point + ", normal=" + normal + "]";
        }
    }
}
