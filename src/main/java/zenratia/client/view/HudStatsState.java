/*
 * Shows a debug HUD for the local avatar: its position with column, tile and sedectile ids, a
 * smoothed speed, queue counts for the regular, high and low job pools, and the in-game time of
 * day. initialize() creates every HUD value and reference, and update() refreshes a value only
 * when its source has changed. Enabling the state also shows DebugHudState and a centered header
 * label, disabling hides both, and a global blackboard setting can switch the whole state on or
 * off.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import java.util.function.Consumer;

import zenratia.SystemInfo;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HudStatsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HudStatsState.class);

    /**
     * Supplies the game minutes and formatted times; it is required at initialize.
     */
    private WorldTimeState timeState;
    private VersionedHolder<String> posText;
    private VersionedHolder<String> colText;
    private VersionedHolder<String> tileText;
    private VersionedHolder<String> xTileText;
    private VersionedHolder<String> velText;
    private VersionedHolder<String> timeOfDayText;
    private VersionedHolder<String> hostTimeOfDayText;
    private VersionedHolder<String> worldSeedText;

    /**
     * Position seen on the previous frame, kept as its own copy so the speed can be measured
     * between frames.
     */
    private Vec3d lastPos = new Vec3d();
    private VersionedReference<Vec3d> posRef;
    private JobsTracker regularJobs;
    private JobsTracker priorityJobs;
    private JobsTracker backgroundJobs;

    private double lastAverageVelocity;
    private double averageVelocity;
    /**
     * Weight of the old average in the running speed average; a new sample counts 1/(samples+1).
     */
    private int samples = 10;

    /**
     * Minute last written to the view time text; -1 forces the first update.
     */
    private long lastTime = -1;
    private long lastHostTime = -1;

    private Label tempHeader;
    /**
     * Kept in a field because cleanup() must unwatch the same instance that initialize()
     * registered.
     */
    private Consumer<Boolean> enableMe = (b)->{
        log.info("setEnabled(" + b + ")");
        setEnabled(b);
    };

    public void toggleEnabled() {
        setEnabled( !isEnabled() );
    }
    

    @Override
    protected void initialize( Application app ) {

        // We always force the automatic visibility of this thing.
        getState(DebugHudState.class).setEnabled(isEnabled());
        
        // Passing true makes a missing WorldTimeState fail here instead of later in update().
        timeState = getState(WorldTimeState.class, true);

        posText = getState(DebugHudState.class).createDebugValue("Pos", DebugHudState.Location.Right);
        colText = getState(DebugHudState.class).createDebugValue("Col", DebugHudState.Location.Right);
        tileText = getState(DebugHudState.class).createDebugValue("Tile", DebugHudState.Location.Right);
        xTileText = getState(DebugHudState.class).createDebugValue("xTile", DebugHudState.Location.Right);
        worldSeedText = getState(DebugHudState.class).createDebugValue("Seed", DebugHudState.Location.Right);
        velText = getState(DebugHudState.class).createDebugValue("Vel", DebugHudState.Location.Right);
        timeOfDayText = getState(DebugHudState.class).createDebugValue("View GToD", DebugHudState.Location.Right);
        // The World GToD value exists only when a host time source is present; update() checks it
        // for null.
        if( timeState.getHostTimeSource() != null )
            hostTimeOfDayText = getState(DebugHudState.class).createDebugValue("World GToD", DebugHudState.Location.Right);

        posRef = getState(AvatarState.class).createPositionReference();

        // Each tracker adds its own HUD value named by the first argument and reads the JobState
        // registered under the second id.
        regularJobs = new JobsTracker("Regular", "regularWorkers");
        priorityJobs = new JobsTracker("High", "priorityWorkers");
        backgroundJobs = new JobsTracker("Low", "backgroundWorkers");


        // We always force the automatic visibility of this thing.
        getState(DebugHudState.class).setEnabled(isEnabled());

        String buildDate = SystemInfo.getInstance().getBuildDate();
        tempHeader = new Label( "Engine Test Build v" + buildDate + " - Graphics do not represent final quality.  <Press F1 for help>", new ElementId("hud.label") );
        
        // Watching the blackboard key lets the settings toggle this state; each change calls
        // enableMe with the new flag.
        BlackboardState blackboard = getState("global", BlackboardState.class, true);
        blackboard.watch("settings.debugHud.enabled", enableMe);        
    }

    @Override
    protected void cleanup( Application app ) {
        // Always restore the HUD we have touched
        getState(DebugHudState.class).setEnabled(true);
        
        BlackboardState blackboard = getState("global", BlackboardState.class, true);
        blackboard.unwatch("settings.debugHud.enabled", enableMe);        
    }

    @Override
    protected void onEnable() {
        getState(DebugHudState.class).setEnabled(isEnabled());
        
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(tempHeader);
        log.info("screenSize:" + getState(GuiState.class, true).getGuiSize());
        getState(GuiState.class).center(tempHeader);
        // Centering is done first, then the height is forced to 900 on the GUI root.
        tempHeader.getLocalTranslation().y = 900;
        // Writing the vector back through setLocalTranslation marks the spatial's transform for
        // refresh, which mutating the returned vector alone does not do.
        tempHeader.setLocalTranslation( tempHeader.getLocalTranslation() );
        
        // The seed is read on each enable rather than once, so it reflects the WorldViewState
        // current at that time.
        worldSeedText.updateObject( String.valueOf(getState(WorldViewState.class).getWorldSeed()) );
    }

    @Override
    protected void onDisable() {
        getState(DebugHudState.class).setEnabled(isEnabled());
        tempHeader.removeFromParent();
    }

    @Override
    public void update( float tpf ) {

        // The text values are rebuilt only when the avatar position reference reports a new
        // version.
        if( posRef.update() ) {
            Vec3d pos = posRef.get();
            posText.updateObject( String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z) );
            ColumnId colId = ColumnId.fromWorld(pos);
            colText.updateObject( String.valueOf(colId.getWorld(null)) );
            TileId tileId = TileId.fromWorld(pos);
            tileText.updateObject( String.valueOf(tileId.getWorld(null)) );
            SedectileId sedectileId = SedectileId.fromWorld(pos);
            xTileText.updateObject( String.valueOf(sedectileId.getWorld(null)) );
        }
        
        // Track a running average of the speed over recent frames
        double dist = posRef.get().distanceSq(lastPos);
        // set copies the coordinates, so lastPos does not share the referenced vector.
        lastPos.set(posRef.get());

        double vel = 0;
        if( dist > 0 ) {
            // Distance covered this frame divided by the frame time gives units per second; a
            // frame without motion adds a sample of 0.
            vel = Math.sqrt(dist) / tpf;
        }
        // With samples at 10, an average of 0 and a sample of 11 gives (0*10 + 11) / 11 = 1.0, so
        // a sudden move shows up gradually.
        averageVelocity = (averageVelocity * samples + vel) / (samples + 1);
        
        // Changes of 0.001 or less do not rewrite the label, so a resting avatar stops producing
        // HUD updates once the average settles.
        if( Math.abs(lastAverageVelocity - averageVelocity) > 0.001 ) {
            velText.updateObject( String.format("%.02f", averageVelocity) );
            lastAverageVelocity = averageVelocity;
        }

        regularJobs.update();
        priorityJobs.update();
        backgroundJobs.update();

        // Add an in-game time
        long gameMinutes = (long)timeState.getTotalGameMinutes();
        // Comparing whole minutes means the view time text is reformatted at most once per game
        // minute.
        if( gameMinutes != lastTime ) {
            lastTime = gameMinutes; 
            timeOfDayText.updateObject(timeState.getWorldTime().asFullString());
        }
        if( hostTimeOfDayText != null ) {
            gameMinutes = (long)timeState.getTotalGameMinutes();
            if( gameMinutes != lastHostTime )
                hostTimeOfDayText.updateObject(timeState.getHostWorldTime().asFullString());
        }
    }

    /**
     *  Takes a 0 to 1 value, with 0 being 00:00 and 1 being just before
     *  12:00.
     */
    public static String timeToString( double time ) {
        // 12 hour days
        // 60 minutes in an hour
        int minutes = (int)(time * 12 * 60);
        // For example 0.25 gives 0.25 * 720 = 180 minutes, printed as "03:00".
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Binds one job pool's queued and active counts to one HUD line.
     */
    private class JobsTracker {
        VersionedHolder<String> jobsText;
        VersionedReference<Integer> queuedRef;
        VersionedReference<Integer> activeRef;

        public JobsTracker( String name, String poolId ) {
            jobsText = getState(DebugHudState.class).createDebugValue(name, DebugHudState.Location.Right);
            JobState jobs = getState(poolId, JobState.class);
            queuedRef = jobs.createQueuedCountReference();
            activeRef = jobs.createActiveCountReference();
        }
        
        public void update() {
            // The text is rebuilt only when at least one count reference reports a change.
            if( queuedRef.update() || activeRef.update() ) {
                jobsText.updateObject("Queued:" + queuedRef.get() + " Active:" + activeRef.get());
            }
        }
    }
}
