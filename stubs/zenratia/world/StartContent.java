// Stand-in: the game's world store (zenratia.world), not rebuilt here. Reads the starting content
// of a new world from a text-db data file.
package zenratia.world;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.es.Position;

/**
 *  Reads a start-content file into an EntityData.  The format, one
 *  statement per line:
 *  <pre>
 *  # a comment; blank lines are skipped
 *  &#64;label                starts a new entity; later lines refer to it as &#64;label
 *  &#64;                     starts a new entity without a label
 *  Kind|arg|arg...        adds a component to the current entity; Kind is a key of MAKERS,
 *                         fields are split at '|' and trimmed
 *  </pre>
 *  Arguments are plain text; a maker reads "&#64;label" with ref(), "x,y,z" with vec().
 */
public class StartContent {

    public interface Maker {
        public EntityComponent make( String[] args, StartContent content );
    }

    /**
     *  The component kinds a start-content file may use.
     */
    private static final Map<String, Maker> MAKERS = new HashMap<>();
    static {
        MAKERS.put("Name", (args, c) -> new Name(args[0]));
        MAKERS.put("ClothingInfo", (args, c) -> new ClothingInfo(c.ref(args[0]), args[1]));
        MAKERS.put("ObjectName", (args, c) -> ObjectName.create(args[0], c.getEntityData()));
        MAKERS.put("Position", (args, c) -> new Position(vec(args[0]), new Quatd()));
        MAKERS.put("ShapeInfo", (args, c) -> ShapeInfo.create(args[0], c.getEntityData()));
    }

    private final EntityData ed;
    private final Map<String, EntityId> labels = new HashMap<>();

    private StartContent( EntityData ed ) {
        this.ed = ed;
    }

    public static StartContent load( String resource, EntityData ed ) {
        String text;
        try {
            text = Resources.toString(Resources.getResource(resource), Charsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + resource, e);
        }
        StartContent result = new StartContent(ed);
        result.read(resource, text);
        return result;
    }

    private void read( String source, String text ) {
        EntityId current = null;
        String[] lines = text.split("\r?\n");
        for( int i = 0; i < lines.length; i++ ) {
            String line = lines[i].trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            try {
                if( line.startsWith("@") ) {
                    current = ed.createEntity();
                    if( line.length() > 1 ) {
                        labels.put(line.substring(1), current);
                    }
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                for( int f = 0; f < fields.length; f++ ) {
                    fields[f] = fields[f].trim();
                }
                Maker maker = MAKERS.get(fields[0]);
                if( maker == null ) {
                    throw new IllegalArgumentException("Unknown component kind:" + fields[0]);
                }
                if( current == null ) {
                    throw new IllegalArgumentException("Component before any entity line");
                }
                ed.setComponent(current, maker.make(Arrays.copyOfRange(fields, 1, fields.length), this));
            } catch( RuntimeException e ) {
                throw new IllegalArgumentException(source + ":" + (i + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    public EntityData getEntityData() {
        return ed;
    }

    /**
     *  Returns the entity labelled by "@label" or "label".
     */
    public EntityId ref( String label ) {
        EntityId id = labels.get(label.startsWith("@") ? label.substring(1) : label);
        if( id == null ) {
            throw new IllegalArgumentException("Unknown entity label:" + label);
        }
        return id;
    }

    public EntityId getEntity( String label ) {
        return labels.get(label);
    }

    /**
     *  Parses "x,y,z".
     */
    public static Vec3d vec( String s ) {
        String[] parts = s.split(",");
        return new Vec3d(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                         Double.parseDouble(parts[2].trim()));
    }
}
