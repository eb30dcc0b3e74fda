package zenratia.client.net;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mworld.World;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.thread.Job;

import java.util.function.Consumer;

import zenratia.es.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads what the game needs before the player enters it: the character's
 *  avatar entity and the world cells around it.  onDone is called on the
 *  update thread with null, or with the error when loading failed.
 */
public class WorldPreloader implements Job {

    static Logger log = LoggerFactory.getLogger(WorldPreloader.class);

    public static final String PROGRESS_NAME = "Entering world...";

    /**
     *  How far around the avatar (in world units) the cells are loaded.
     */
    public static final int PRELOAD_RADIUS = 16;

    private final EntityId characterId;
    private final ConnectionState connection;
    private Consumer<Throwable> onDone;
    private volatile Throwable error;

    public WorldPreloader( EntityId characterId, ConnectionState connection ) {
        this.characterId = characterId;
        this.connection = connection;
    }

    public void onDone( Consumer<Throwable> onDone ) {
        this.onDone = onDone;
    }

    public EntityId getCharacterId() {
        return characterId;
    }

    public ConnectionState getConnection() {
        return connection;
    }

    @Override
    public void runOnWorker() {
        ProgressTracker tracker = ProgressTrackers.startTracker(PROGRESS_NAME);
        try {
            tracker.setProgress(0, "Loading character...");
            EntityData ed = connection.getEntityData();
            Position pos = ed.getComponent(characterId, Position.class);
            if( pos == null ) {
                throw new IllegalStateException("Character has no position:" + characterId);
            }
            tracker.setProgress(0.5, "Loading the world around " + pos.getLocation() + "...");
            connection.getService(World.class).preload(pos.getLocation(), PRELOAD_RADIUS);
            tracker.setProgress(1, "Done.");
        } catch( Throwable t ) {
            log.error("Error entering world", t);
            error = t;
        } finally {
            ProgressTrackers.endTracker(tracker);
        }
    }

    @Override
    public double runOnUpdate() {
        if( onDone != null ) {
            onDone.accept(error);
        }
        return 0;
    }
}
