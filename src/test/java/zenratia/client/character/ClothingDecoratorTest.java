/*
 * Checks that ClothingDecorator paints a skin texture from the shape name's hex colour and, when a
 * fabric id is given, covers part of it with fabric from a stored cell array. The model holds a
 * skin geometry and an eyes geometry that differ only in their material names, and the test
 * expects only the skin one to gain a DiffuseMap. A lambda stands in for the cell array store and
 * records which ids are requested. Each apply returns whether anything changed, and the texture is
 * read back pixel by pixel to compare colours.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.jme3.system.JmeSystem;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenratia.fabric.FabricConfig;
import zenratia.shape.ShapeName;

import org.junit.Test;
import static org.junit.Assert.*;

public class ClothingDecoratorTest {

    private static Geometry geometry( AssetManager assets, String materialName ) {
        // The material name is what tells the two geometries apart.
        Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        mat.setName(materialName);
        Geometry geom = new Geometry(materialName, new Box(1, 1, 1));
        geom.setMaterial(mat);
        return geom;
    }

    private static float[] pixel( Geometry geom, int x, int y ) {
        // Reads one texel of the DiffuseMap as RGBA floats.
        return ImageRaster.create(geom.getMaterial().getTextureParam("DiffuseMap").getTextureValue().getImage())
                          .getPixel(x, y).toArray(null);
    }

    @Test
    public void skinColourFromHexAddOn() {
        // A desktop asset manager built from the jME config on the classpath, with no running
        // application.
        AssetManager assets = JmeSystem.newAssetManager(
                Thread.currentThread().getContextClassLoader().getResource("com/jme3/asset/Desktop.cfg"));
        Node model = new Node("model");
        Geometry skin = geometry(assets, "SkinGrid");
        Geometry eyes = geometry(assets, "Eyes");
        model.attachChild(skin);
        model.attachChild(eyes);

        // The stored clothing covers the top half with linen
        FabricConfig.loadAssets(assets);
        // Collects every cell array id the decorator asks for.
        List<CellArrayId> asked = new ArrayList<>();
        ClothingDecorator decorator = new ClothingDecorator(assets, id -> {
            asked.add(id);
            CellArray cells = new CellArray(32);
            for( int x = 0; x < 32; x++ ) {
                for( int y = 16; y < 32; y++ ) {
                    // Cells with y from 16 to 31 hold fabric 3, the upper half of the 32 by 32
                    // grid.
                    cells.setCell(x, y, 0, 3);
                }
            }
            return cells;
        });
        decorator.setSpatial(model);
        float[] skinColour = { 1, 0.8f, 0.6f, 1 };
        // The expected clothing colour is the first texel of fabric 3's diffuse texture.
        float[] linen = FabricConfig.getFabric(3).getDiffuse().getColor(0, 0, new ColorRGBA()).toArray(null);

        // Without a fabric add-on the skin is painted bare
        decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:ffcc99"));
        // The first apply changes the texture, so it returns true.
        assertTrue(decorator.apply());
        // ff, cc and 99 are 255, 204 and 153, which give 1, 0.8 and 0.6; the tolerance is one
        // 8-bit step.
        assertArrayEquals(skinColour, pixel(skin, 5, 250), 1 / 255f);

        // Eight hex digits: the alpha is forced opaque; the skin is white, so the colour shows
        decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:20ffcc99+fab:7"));
        assertTrue(decorator.apply());
        // fab:7 asks the store for cell array 7, once.
        assertEquals(Arrays.asList(new CellArrayId(7)), asked);
        assertArrayEquals(skinColour, pixel(skin, 5, 5), 1 / 255f);
        // The cells at y 16 to 31 show up as linen at the texture's high y rows, while low rows
        // keep the skin.
        assertArrayEquals(linen, pixel(skin, 5, 250), 1 / 255f);
        // The eyes geometry is left untouched.
        assertNull(eyes.getMaterial().getTextureParam("DiffuseMap"));
        // Applying again with no change to the shape returns false.
        assertFalse(decorator.apply());

        // A shape with no fabric takes the clothing off again
        decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:20ffcc99"));
        // Dropping the fabric add-on is a change, so apply repaints the skin bare.
        assertTrue(decorator.apply());
        assertArrayEquals(skinColour, pixel(skin, 5, 250), 1 / 255f);

        // "tan" is not hex, so parsing or setting the shape name throws NumberFormatException.
        try {
            decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:tan+fab:8"));
            fail("not hex");
        } catch( NumberFormatException e ) {
            // expected
        }
    }
}
