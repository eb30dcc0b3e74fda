/*
 * Keeps the avatar's foot position and facing in step with the game camera, and reports them to
 * the world service at most once per REPORT_INTERVAL. initialize reads the starting Position from
 * the entity data, puts the camera at eye height above it, and attaches a MovementState that
 * drives the camera; enabling and disabling this state switch that movement state on and off. Each
 * update takes the foot position from the camera, publishes it through a versioned holder that
 * position references watch, and flags it for reporting when it or the facing changed. Until
 * initialize runs, the eye, facing and picks fall back to the stored values or an empty result.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.renderer.Camera;
import com.simsilica.es.EntityId;
import com.simsilica.input.CameraMovementTarget;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Collections;
import java.util.Iterator;

import zenratia.client.GameSettingsState;
import zenratia.client.net.ConnectionState;
import zenratia.es.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The character being played: the camera is its eyes and moves with WASD and the mouse
 *  (sio2's MovementState). Moves are reported to the server, which keeps them as the
 *  character's Position.
 */
public class AvatarState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    /**
     * Distance from the stored foot position up to the camera; initialize adds it and update
     * subtracts it, so the two stay consistent.
     */
    public static final double EYE_HEIGHT = 1.6;
    /**
     * Seconds between reports; at 60 frames per second, a camera that moves every frame is
     * reported about every sixth or seventh frame.
     */
    private static final float REPORT_INTERVAL = 0.1f;

    private final EntityId avatarId;
    private Camera cam;
    private World world;
    private MovementState movement;
    private VersionedReference<Boolean> invertY;
    /**
     * Starts at (0.5, 0, 0.5) until a Position is read; each reference made by
     * createPositionReference sees a new version whenever setObject replaces the value.
     */
    private VersionedHolder<Vec3d> position = new VersionedHolder<>(new Vec3d(0.5, 0, 0.5));
    private Quatd facing = new Quatd();
    /**
     * Frame time summed since the last report; it keeps growing while nothing moves.
     */
    private float sinceReport;
    /**
     * True when the position or facing changed after the last report.
     */
    private boolean unreported;

    public AvatarState( EntityId avatarId ) {
        this.avatarId = avatarId;
    }

    public EntityId getAvatarId() {
        return avatarId;
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return position.createReference();
    }

    /**
     *  Until initialized, the eye is above the last known position.
     */
    public Vec3d getEyePosition() {
        // For example, before initialize a stored position of (0.5, 0, 0.5) gives an eye at (0.5,
        // 1.6, 0.5); after it, the camera's own location is copied.
        return cam == null ? position.getObject().add(0, EYE_HEIGHT, 0) : new Vec3d(cam.getLocation());
    }

    public Quatd getCameraFacing() {
        return cam == null ? new Quatd(facing) : new Quatd(cam.getRotation());
    }

    public Rayd getViewRay() {
        return getViewRay(new Vec3d(0, 0, 1));
    }

    /**
     *  A ray from the eye in dir, given in camera-local axes (z forward).
     */
    public Rayd getViewRay( Vec3d dir ) {
        return getViewRay(new Vec3d(), dir);
    }

    /**
     *  A ray from the eye moved by offset in dir, both in camera-local axes.
     */
    public Rayd getViewRay( Vec3d offset, Vec3d dir ) {
        // Both vectors are turned by the camera facing, so offset (0, 0, 0) with dir (0, 0, 1)
        // gives a ray from the eye straight along the view, with a normalized direction.
        Quatd rot = getCameraFacing();
        return new Rayd(rot.mult(offset).addLocal(getEyePosition()), rot.mult(dir).normalize());
    }

    /**
     *  Picks nothing until initialized.
     */
    public Iterator<BlockIterator.Intersection> pick( Rayd ray, int maxDistance ) {
        // world is set only in initialize.
        if( world == null ) {
            return Collections.emptyIterator();
        }
        return new BlockIterator(world, ray, maxDistance);
    }

    @Override
    protected void initialize( Application app ) {
        cam = app.getCamera();
        ConnectionState conn = getState(ConnectionState.class, true);
        world = conn.getService(World.class);
        Position start = conn.getEntityData().getComponent(avatarId, Position.class);
        // Without a Position component the default location and identity facing stay.
        if( start != null ) {
            position.setObject(new Vec3d(start.getLocation()));
            facing = start.getFacing();
        }
        log.info("Avatar:" + avatarId + " starts at:" + start);
        cam.setLocation(position.getObject().add(0, EYE_HEIGHT, 0).toVector3f());
        cam.setRotation(facing.toQuaternion());

        CameraMovementTarget target = new CameraMovementTarget(cam);
        target.setRelativeForward(false);
        movement = new MovementState();
        movement.setMovementTarget(target);
        // The current setting is applied now; later changes are picked up in update through this
        // reference.
        invertY = getState(GameSettingsState.class, true).createInvertYRef();
        movement.setInvertPitch(invertY.get());
        // Copies this state's enabled flag, so a state attached while disabled leaves movement
        // off.
        movement.setEnabled(isEnabled());
        getStateManager().attach(movement);
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(movement);
    }

    @Override
    protected void onEnable() {
        movement.setEnabled(true);
    }

    @Override
    protected void onDisable() {
        movement.setEnabled(false);
    }

    @Override
    public void update( float tpf ) {
        // update() is true only when the setting changed since the last check.
        if( invertY.update() ) {
            movement.setInvertPitch(invertY.get());
        }
        // getEyePosition returns a new vector, so addLocal here does not move the camera.
        Vec3d pos = getEyePosition().addLocal(0, -EYE_HEIGHT, 0);
        Quatd rot = getCameraFacing();
        if( !pos.equals(position.getObject()) || !rot.equals(facing) ) {
            position.setObject(pos);
            facing = rot;
            unreported = true;
        }
        sinceReport += tpf;
        // Because sinceReport grows while idle, the first move after a pause is reported in the
        // same frame: idle 2 s, then a move, gives 2.0 ≥ 0.1.
        if( unreported && sinceReport >= REPORT_INTERVAL ) {
            sinceReport = 0;
            unreported = false;
            // Only the newest position and facing go out; moves in between reports are not sent.
            world.setViewLocation(avatarId, pos, rot);
        }
    }
}
