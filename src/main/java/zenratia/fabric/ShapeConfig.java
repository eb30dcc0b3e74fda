package zenratia.fabric;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetLocator;
import com.jme3.asset.AssetManager;
import com.jme3.asset.plugins.UrlAssetInfo;

import java.io.IOException;
import java.net.URL;

import zenratia.shape.ShapeName;

/**
 *  Lets the AssetManager load a shape's model as "&lt;fullName&gt;.j3o": the
 *  asset is the class path resource "&lt;name&gt;.j3o" of the shape name, so
 *  the type and add-ons don't change the lookup while each full name is
 *  its own asset (cached apart).
 */
public class ShapeConfig {

    public static void loadAssets( AssetManager assets ) {
        // Registered once however often this is called
        assets.unregisterLocator("/", ShapeLocator.class);
        assets.registerLocator("/", ShapeLocator.class);
    }

    public static class ShapeLocator implements AssetLocator {

        @Override
        public void setRootPath( String rootPath ) {
        }

        @Override
        @SuppressWarnings("rawtypes")
        public AssetInfo locate( AssetManager manager, AssetKey key ) {
            String name = key.getName();
            if( !name.endsWith(".j3o") || name.indexOf(':') < 0 ) {
                return null;
            }
            ShapeName shape = ShapeName.parse(name.substring(0, name.length() - ".j3o".length()));
            URL url = ShapeConfig.class.getClassLoader().getResource(shape.getName() + ".j3o");
            if( url == null ) {
                return null;
            }
            try {
                return UrlAssetInfo.create(manager, key, url);
            } catch( IOException e ) {
                throw new RuntimeException("Error opening:" + url, e);
            }
        }
    }
}
