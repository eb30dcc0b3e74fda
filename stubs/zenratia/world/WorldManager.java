// Stand-in: the game's world store (zenratia.world.WorldManager), not rebuilt here. It keeps a
// new world in memory: a zay-es DefaultEntityData seeded from the start-content data file, and
// its cells.
package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.mworld.WorldCells;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A new in-memory world with its entities and mod bindings.
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    public static final String START_CONTENT = "text-db/world/start.txt";

    private final WorldInfo info;
    private final DefaultEntityData ed = new DefaultEntityData();
    private final ModManager modManager = new ModManager();
    private final WorldCells cells;
    private final EntityId worldEntity;

    /**
     *  Creates a new world and its starting content.
     */
    public WorldManager( String name, long seed ) {
        this.info = new WorldInfo(name, seed);
        this.cells = new WorldCells(seed);
        this.worldEntity = StartContent.load(START_CONTENT, ed).ref("world");
        ed.setComponent(worldEntity, new Name(name));
        log.info("Created world:" + info + " world entity:" + worldEntity);
    }

    public WorldInfo getInfo() {
        return info;
    }

    public EntityData getEntityData() {
        return ed;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public WorldCells getCells() {
        return cells;
    }

    public ModManager getModManager() {
        return modManager;
    }

    public void close() {
        log.info("close():" + info);
        ed.close();
    }
}
