package zenratia.character;

import com.jme3.math.ColorRGBA;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 *  The body configurations read from the text-db document "body/body-configs.txt": one per
 *  line, colors as hex RRGGBB,
 *  <pre>
 *  race id | skin color | hair color
 *  </pre>
 *  Blank lines and lines starting with '#' are skipped.
 */
public class BodyConfigIndex {

    public static final String CONFIGS = "body/body-configs.txt";

    private final List<BodyConfig> configs = new ArrayList<>();

    public static BodyConfigIndex create( Function<String, String> loader ) {
        BodyConfigIndex result = new BodyConfigIndex();
        for( String[] fields : DataLines.parse(loader, CONFIGS, 3) ) {
            result.configs.add(new BodyConfig(fields[0], color(fields[1]), color(fields[2])));
        }
        return result;
    }

    private static ColorRGBA color( String hex ) {
        int rgb = Integer.parseInt(hex, 16);
        return new ColorRGBA(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1);
    }

    /**
     *  Returns the race's first configuration in file order, or null if it has none.
     */
    public BodyConfig getFirst( String raceId ) {
        for( BodyConfig config : configs ) {
            if( config.getRaceId().equals(raceId) ) {
                return config;
            }
        }
        return null;
    }
}
