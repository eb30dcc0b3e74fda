package zenratia.fabric;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The fabric types that clothing cells refer to by value, read from the
 *  asset text-db/fabric/fabrics.txt.  One fabric per line, fields separated
 *  by white space: "value id name diffuse [specular]"; '#' at the start of a
 *  line is a comment.  A texture field is "#rrggbb" (a flat colour), an image
 *  asset path, or "path#rrggbb" (the image tinted by the colour).
 */
public class FabricConfig {

    static Logger log = LoggerFactory.getLogger(FabricConfig.class);

    public static final String ASSET = "text-db/fabric/fabrics.txt";

    private static volatile Map<Integer, FabricType> fabrics = new HashMap<>();

    public static void loadAssets( AssetManager assets ) {
        String text;
        try( InputStream in = assets.locateAsset(new AssetKey<>(ASSET)).openStream() ) {
            text = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + ASSET, e);
        }
        Map<Integer, FabricType> result = new HashMap<>();
        for( String line : text.split("\n") ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            String[] fields = line.split("\\s+");
            FabricType type = new FabricType(fields[1], fields[2]).diffuse(parseTexture(fields[3]));
            if( fields.length > 4 ) {
                type.specular(parseTexture(fields[4]));
            }
            type.initialize(assets);
            result.put(Integer.parseInt(fields[0]), type);
        }
        log.info("Loaded " + result.size() + " fabric types");
        fabrics = result;
    }

    /**
     *  Returns the fabric for a cell value or null if there is none.
     */
    public static FabricType getFabric( int value ) {
        return fabrics.get(value);
    }

    private static FabricTexture parseTexture( String field ) {
        int split = field.indexOf('#');
        if( split < 0 ) {
            return new FabricTexture(field);
        }
        ColorRGBA color = new ColorRGBA().fromIntARGB(0xff000000 | Integer.parseInt(field.substring(split + 1), 16));
        return split == 0 ? new FabricTexture(color) : new FabricTexture(field.substring(0, split), color);
    }
}
