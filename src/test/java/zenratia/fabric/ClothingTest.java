/*
 * Tests the clothing accumulator, which lays cell arrays over one another, and the painter, which
 * turns a cell array into diffuse, specular and normal textures. Colours are compared per channel
 * within one 8-bit step.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.system.JmeSystem;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.mblock.CellArray;

import org.junit.Test;
import static org.junit.Assert.*;

public class ClothingTest {

    static ColorRGBA pixel( Texture texture, int x, int y ) {
        return ImageRaster.create(texture.getImage()).getPixel(x, y);
    }

    static void assertColor( ColorRGBA expected, ColorRGBA actual ) {
        // The tolerance of 1/255 allows for colours stored in 8-bit texture channels.
        assertArrayEquals(expected + " vs " + actual, expected.toArray(null), actual.toArray(null), 1 / 255f);
    }

    @Test
    public void accumulatorLaysNonEmptyCellsInOrder() {
        // Trace: shirt gives 0,0,1,1; the vest lays only its non-zero cell, making 0,0,1,3; the
        // 3x1x1 array sets the two positions it shares with the 2x2x1 target to 2, giving 2,2,1,3,
        // and its third cell falls outside.
        ClothingAccumulator acc = new ClothingAccumulator(2, 2, 1);
        CellArray shirt = CellArray.parse("2x2x1: 0*2 1*2");
        CellArray vest = CellArray.parse("2x2x1: 0*3 3");
        CellArray big = CellArray.parse("3x1x1: 2*3");
        acc.addCells(shirt);
        acc.addCells(vest);
        acc.addCells(big);
        assertEquals("2x2x1: 2*2 1 3", acc.getCells().toString());
        // clear resets every cell to 0 but keeps the 2x2x1 size.
        acc.clear();
        assertEquals("2x2x1: 0*4", acc.getCells().toString());
    }

    @Test
    public void painterPaintsSkinThenTopFabric() {
        // Loads the desktop asset configuration from the classpath so FabricConfig can load its
        // fabrics without a running application.
        AssetManager assets = JmeSystem.newAssetManager(
                Thread.currentThread().getContextClassLoader().getResource("com/jme3/asset/Desktop.cfg"));
        FabricConfig.loadAssets(assets);

        ColorRGBA skin = new ColorRGBA(0.8f, 0.6f, 0.4f, 1);
        FabricType base = new FabricType("clear", "clear").diffuse(new FabricTexture(skin))
                .specular(new FabricTexture(new ColorRGBA(0.2f, 0.2f, 0.2f, 1)));
        // Cell y = 1 is the top half; z = 1 lies over z = 0; 99 is no fabric
        CellArray cells = CellArray.parse("2x2x2: 99 0 1 1 0*3 3");
        ClothingPainter painter = new ClothingPainter();
        painter.repaint(cells, base);

        // Samples sit 10 pixels in from each corner, away from the area boundaries at s / 2.
        int s = ClothingPainter.SIZE;
        Texture diffuse = painter.getDiffuseTexture();
        assertColor(skin, pixel(diffuse, 10, 10));
        assertColor(skin, pixel(diffuse, s - 10, 10));
        assertColor(FabricConfig.getFabric(1).getDiffuse().getColor(0, 0, new ColorRGBA()), pixel(diffuse, 10, s - 10));
        assertColor(FabricConfig.getFabric(3).getDiffuse().getColor(0, 0, new ColorRGBA()), pixel(diffuse, s - 10, s - 10));

        // Skin areas take the base fabric's specular colour, and fabric areas take their own.
        assertColor(new ColorRGBA(0.2f, 0.2f, 0.2f, 1), pixel(painter.getSpecularTexture(), 10, 10));
        assertColor(FabricConfig.getFabric(3).getSpecular().getColor(0, 0, new ColorRGBA()),
                    pixel(painter.getSpecularTexture(), s - 10, s - 10));

        // Flat inside an area, tilted where the brightness changes
        Texture normal = painter.getNormalTexture();
        // (0.5, 0.5, 1) is the encoded straight-up normal.
        assertColor(new ColorRGBA(0.5f, 0.5f, 1, 1), pixel(normal, 10, 10));
        // y = s / 2 lies on the boundary between skin and fabric 1 in the left column, so the
        // normal there tilts: g moves away from 0.5 and b drops below 1.
        ColorRGBA edge = pixel(normal, 10, s / 2);
        assertTrue("edge:" + edge, Math.abs(edge.g - 0.5f) > 0.05f && edge.b < 1);
    }
}
