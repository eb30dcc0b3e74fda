/*
 * Checks that a voxel ray walk reports each solid cell it meets, in order along the ray, and stops
 * at a distance limit. Each reported hit carries the block coordinates, the type, the raw cell
 * value, the entry point and the face normal. The world is a lambda over a map or a formula, so
 * the expected cells can be traced by hand. A second test checks that column, tile and sedectile
 * ids snap a world position down to the corner of their grid cell.
 */
package com.simsilica.mworld;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import static org.junit.Assert.*;

public class BlockIteratorTest {

    @Test
    public void yieldsEachSolidCellAlongTheRay() {
        Map<Vec3i, Integer> cells = new HashMap<>();
        cells.put(new Vec3i(0, 0, 3), 0x105);   // type 5 with extra bits
        cells.put(new Vec3i(0, 0, 6), 2);
        cells.put(new Vec3i(1, 0, 4), 7);       // beside the ray
        BlockIterator.Cells world = (x, y, z) -> cells.getOrDefault(new Vec3i(x, y, z), 0);

        Iterator<BlockIterator.Intersection> it = new BlockIterator(world,
                new Rayd(new Vec3d(0.5, 0.5, 0.5), new Vec3d(0, 0, 1)), 10);
        // The ray starts at z = 0.5 inside empty cell (0,0,0) and heads along +z, so the first
        // solid cell is entered through its z = 3 face, 2.5 units away, and the normal points back
        // along -z.
        BlockIterator.Intersection hit = it.next();
        assertEquals(new Vec3i(0, 0, 3), hit.getBlock());
        // The type is expected to drop the extra bits of 0x105 and report 5, while getCellValue
        // keeps the whole value.
        assertEquals(5, hit.getType());
        assertEquals(0x105, hit.getCellValue());
        assertNear(new Vec3d(0.5, 0.5, 3), hit.getPoint());
        assertEquals(new Vec3d(0, 0, -1), hit.getNormal());
        assertEquals(new Vec3i(0, 0, 6), it.next().getBlock());
        assertFalse(it.hasNext());

        // The distance limit stops the walk before the second cell
        it = new BlockIterator(world, new Rayd(new Vec3d(0.5, 0.5, 0.5), new Vec3d(0, 0, 1)), 5);
        // The z = 6 face is 5.5 from the origin, beyond the limit of 5, while the z = 3 face is
        // only 2.5 away.
        assertEquals(new Vec3i(0, 0, 3), it.next().getBlock());
        assertFalse(it.hasNext());

        // Looking down onto flat ground (solid below y = 0) from a negative x
        BlockIterator.Cells ground = (x, y, z) -> y < 0 ? 1 : 0;
        hit = new BlockIterator(ground, new Rayd(new Vec3d(-2.5, 1.6, 0.5), new Vec3d(0, -1, 0)), 10).next();
        // x = -2.5 lands in cell -3, not -2, so block coordinates round toward negative infinity;
        // the ray falls 1.6 to the top face at y = 0, giving an upward normal.
        assertEquals(new Vec3i(-3, -1, 0), hit.getBlock());
        assertNear(new Vec3d(-2.5, 0, 0.5), hit.getPoint());
        assertEquals(new Vec3d(0, 1, 0), hit.getNormal());

        // A diagonal ray enters the side of the cell it reaches first
        hit = new BlockIterator(world, new Rayd(new Vec3d(-0.5, 0.5, 2.5), new Vec3d(1, 0, 1).normalize()), 10).next();
        // Both x = 0 and z = 3 are 0.5 away along their axes, so the ray meets the edge of cell
        // (0,0,3), and the z face is the one expected.
        assertEquals(new Vec3i(0, 0, 3), hit.getBlock());
        assertEquals(new Vec3d(0, 0, -1), hit.getNormal());
    }

    @Test
    public void idsFromWorldPositions() {
        Vec3d pos = new Vec3d(-1, 7, 300);
        // y is dropped to 0, and each id snaps down to a multiple of its size: -1 goes to -32,
        // -256 and -1024, while 300 goes to 288, 256 and 0.
        assertEquals(new Vec3i(-32, 0, 288), ColumnId.fromWorld(pos).getWorld(null));
        assertEquals(new Vec3i(-256, 0, 256), TileId.fromWorld(pos).getWorld(null));
        assertEquals(new Vec3i(-1024, 0, 0), SedectileId.fromWorld(pos).getWorld(null));
        Vec3i store = new Vec3i();
        // getWorld fills and returns the given store; 31.9 still falls in column 0, while 32
        // starts the next column.
        assertSame(store, ColumnId.fromWorld(new Vec3d(31.9, 0, 32)).getWorld(store));
        assertEquals(new Vec3i(0, 0, 32), store);
    }

    /**
     * Compares by distance with a 1e-9 tolerance, because hit points come from floating-point ray
     * steps.
     */
    private static void assertNear( Vec3d expected, Vec3d actual ) {
        assertTrue("expected:" + expected + " got:" + actual, expected.distance(actual) < 1e-9);
    }
}
