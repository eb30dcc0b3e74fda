package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.image.ImageRaster;

/**
 *  A fabric's look: an image (stretched over the whole skin texture), a
 *  flat colour, or an image tinted by a colour.
 */
public class FabricTexture {

    private final String path;
    private final ColorRGBA color;
    private ImageRaster raster;

    public FabricTexture( String path, ColorRGBA color ) {
        this.path = path;
        this.color = color;
    }

    public FabricTexture( String path ) {
        this(path, null);
    }

    public FabricTexture( ColorRGBA color ) {
        this(null, color);
    }

    public void initialize( AssetManager assets ) {
        if( path != null ) {
            raster = ImageRaster.create(assets.loadTexture(path).getImage());
        }
    }

    /**
     *  The colour at u, v (0 to 1, v = 0 at the bottom).
     */
    public ColorRGBA getColor( float u, float v, ColorRGBA store ) {
        if( raster == null ) {
            return store.set(color);
        }
        raster.getPixel((int)(u * raster.getWidth()), (int)(v * raster.getHeight()), store);
        if( color != null ) {
            store.set(store.mult(color));
        }
        return store;
    }

    @Override
    public String toString() {
        return "FabricTexture[" + path + ", " + color + "]";
    }
}
