package zenratia.fabric;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.simsilica.mblock.CellArray;

/**
 *  Paints a skin's textures from clothing cells.  The cells' x, y grid is
 *  spread over the texture (cell y = 0 at the bottom); each texel shows the
 *  base fabric (the skin) unless a cell of its column is non-empty, then the
 *  fabric (FabricConfig) of the last non-empty cell in z order.  Cell values
 *  without a fabric are skipped.  The normal map treats the painted
 *  brightness as height, so cloth edges and weaves stand out.
 */
public class ClothingPainter {

    public static final int SIZE = 256;
    private static final float BUMP = 2;

    private Texture2D diffuse;
    private Texture2D normal;
    private Texture2D specular;

    public ClothingPainter() {
    }

    public void repaint( CellArray cells, FabricType base ) {
        Image diffuseImage = newImage();
        Image specularImage = newImage();
        Image normalImage = newImage();
        ImageRaster diffuseRaster = ImageRaster.create(diffuseImage);
        ImageRaster specularRaster = ImageRaster.create(specularImage);
        ImageRaster normalRaster = ImageRaster.create(normalImage);
        float[] height = new float[SIZE * SIZE];

        ColorRGBA color = new ColorRGBA();
        for( int y = 0; y < SIZE; y++ ) {
            for( int x = 0; x < SIZE; x++ ) {
                FabricType fabric = base;
                int cx = x * cells.getSizeX() / SIZE;
                int cy = y * cells.getSizeY() / SIZE;
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    int value = cells.getCell(cx, cy, z);
                    FabricType type = value == 0 ? null : FabricConfig.getFabric(value);
                    if( type != null ) {
                        fabric = type;
                    }
                }
                float u = (x + 0.5f) / SIZE;
                float v = (y + 0.5f) / SIZE;
                fabric.getDiffuse().getColor(u, v, color);
                diffuseRaster.setPixel(x, y, color);
                height[x + y * SIZE] = 0.299f * color.r + 0.587f * color.g + 0.114f * color.b;
                if( fabric.getSpecular() != null ) {
                    fabric.getSpecular().getColor(u, v, color);
                } else {
                    color.set(0, 0, 0, 1);
                }
                specularRaster.setPixel(x, y, color);
            }
        }

        Vector3f n = new Vector3f();
        for( int y = 0; y < SIZE; y++ ) {
            for( int x = 0; x < SIZE; x++ ) {
                float dx = height(height, x + 1, y) - height(height, x - 1, y);
                float dy = height(height, x, y + 1) - height(height, x, y - 1);
                n.set(-dx * BUMP, -dy * BUMP, 1).normalizeLocal();
                color.set(n.x * 0.5f + 0.5f, n.y * 0.5f + 0.5f, n.z * 0.5f + 0.5f, 1);
                normalRaster.setPixel(x, y, color);
            }
        }

        diffuse = new Texture2D(diffuseImage);
        specular = new Texture2D(specularImage);
        normal = new Texture2D(normalImage);
    }

    private static float height( float[] height, int x, int y ) {
        x = Math.max(0, Math.min(SIZE - 1, x));
        y = Math.max(0, Math.min(SIZE - 1, y));
        return height[x + y * SIZE];
    }

    private static Image newImage() {
        return new Image(Image.Format.RGBA8, SIZE, SIZE, BufferUtils.createByteBuffer(SIZE * SIZE * 4), ColorSpace.Linear);
    }

    public Texture getDiffuseTexture() {
        return diffuse;
    }

    public Texture getNormalTexture() {
        return normal;
    }

    public Texture getSpecularTexture() {
        return specular;
    }
}
