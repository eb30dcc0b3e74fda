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

import zenratia.shape.ShapeName;

import org.junit.Test;
import static org.junit.Assert.*;

public class ClothingDecoratorTest {

    private static Geometry geometry( AssetManager assets, String materialName ) {
        Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        mat.setName(materialName);
        Geometry geom = new Geometry(materialName, new Box(1, 1, 1));
        geom.setMaterial(mat);
        return geom;
    }

    @Test
    public void skinColourFromHexAddOn() {
        AssetManager assets = JmeSystem.newAssetManager(
                Thread.currentThread().getContextClassLoader().getResource("com/jme3/asset/Desktop.cfg"));
        Node model = new Node("model");
        Geometry skin = geometry(assets, "SkinGrid");
        Geometry eyes = geometry(assets, "Eyes");
        model.attachChild(skin);
        model.attachChild(eyes);

        List<CellArrayId> asked = new ArrayList<>();
        ClothingDecorator decorator = new ClothingDecorator(assets, id -> {
            asked.add(id);
            return new CellArray(32);
        });
        decorator.setSpatial(model);

        // Nothing is painted without a fabric add-on
        decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:ffcc99"));
        assertFalse(decorator.apply());

        // Eight hex digits: the alpha is forced opaque; the skin is white, so the colour shows
        decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:20ffcc99+fab:7"));
        assertTrue(decorator.apply());
        assertEquals(Arrays.asList(new CellArrayId(7)), asked);
        ImageRaster diffuse = ImageRaster.create(skin.getMaterial().getTextureParam("DiffuseMap").getTextureValue().getImage());
        assertArrayEquals(new float[] { 1, 0.8f, 0.6f, 1 }, diffuse.getPixel(5, 5).toArray(null), 1 / 255f);
        assertNull(eyes.getMaterial().getTextureParam("DiffuseMap"));
        assertFalse(decorator.apply());

        try {
            decorator.setShapeName(ShapeName.parse("model:Models/races/human-lowland/body+sc:tan+fab:8"));
            fail("not hex");
        } catch( NumberFormatException e ) {
            // expected
        }
    }
}
