// Stand-in: the game's mod manager (zenratia.world), not rebuilt here. It only keeps the global
// bindings that the host sets for the server to read.
package zenratia.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Holds the global bindings (name to value) that the host makes
 *  available to the server.
 */
public class ModManager {

    private final Map<String, Object> globals = new ConcurrentHashMap<>();

    public void setGlobalBinding( String name, Object value ) {
        globals.put(name, value);
    }

    public Object getGlobalBinding( String name ) {
        return globals.get(name);
    }
}
