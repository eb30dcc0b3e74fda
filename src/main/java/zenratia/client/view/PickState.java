/*
 * Finds what the avatar is looking at by casting a ray from its view. The first block intersection
 * within range is recorded, and its rounded-up distance then becomes the reach for the model pick,
 * so objects are sought no farther than that block. While the state is enabled, the avatar's own
 * entity id is in the skip set so the pick ignores it.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.PickedObject;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PickState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PickState.class);

    private AvatarState avatar;
    private ModelViewState models;
    
    /**
     * Entity ids ignored by the model pick; the set is filled and emptied through onEnable and
     * onDisable.
     */
    private Set<EntityId> skip = new HashSet<>();
    
    /**
     * Uses the avatar's current view ray; the other overloads build the ray with a given direction
     * or with an offset and direction.
     */
    public WorldHit pickWorld( int maxDistance ) {
        Rayd view = avatar.getViewRay();
        return pickWorld(view, maxDistance);
    }

    public WorldHit pickWorld( Vec3d dir, int maxDistance ) {
        Rayd view = avatar.getViewRay(dir);
        return pickWorld(view, maxDistance);
    }

    public WorldHit pickWorld( Vec3d offset, Vec3d dir, int maxDistance ) {
        Rayd view = avatar.getViewRay(offset, dir);
        return pickWorld(view, maxDistance);
    }

    /**
     * Either hit may be set, both, or neither; the block hit is left unset when the block lies
     * beyond maxDistance or nothing is hit.
     */
    public WorldHit pickWorld( Rayd view, int maxDistance ) {
        WorldHit result = new WorldHit();

        // Check for block hits first
        // place is only read by the debug logging.
        Vec3d place = null;
        // Only the first intersection the iterator returns is examined.
        Iterator<BlockIterator.Intersection> it = avatar.pick(view, maxDistance);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
if( log.isDebugEnabled() )
    log.debug("hit:" + hit);
            // Rounding up makes a block at 3.2 units count as 4, so it passes the check when
            // maxDistance is 4.
            double blockDistance = Math.ceil(view.getOrigin().distance(hit.getPoint()));
if( log.isDebugEnabled() )
    log.debug("blockDistance:" + blockDistance + "  hit:" + hit.getType() + "  normal:" + hit.getNormal());                        
            if( blockDistance <= maxDistance ) {
                result.block = new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(), hit.getCellValue(), hit.getNormal());
                place = hit.getPoint();
                if( log.isDebugEnabled() ) {
                    log.debug("origin:" + view.getOrigin());
                    log.debug("hit:" + place);
                    log.debug("maxDistance:" + view.getOrigin().distance(place));
                }
                
                // Clamp the max distance for now... it creates a nice bound
                // for the other entity hits
                maxDistance = (int)Math.max(1, blockDistance);
            }
        }

        if( log.isDebugEnabled() )
            log.debug("Need to check for object hits from:" + view + "  limit:" + maxDistance);

        // Check for hits with the closest of the model instances
        PickedObject picked = models.pickObject(skip, view.getOrigin(), view.getDirection(), maxDistance);
        if( log.isDebugEnabled() )
            log.debug("Found:" + picked);
        
        if( picked != null ) {
                
            result.object = new ObjectHit(picked.entityId, picked.location, picked.normal);
        } else {
            result.object = null;
        }

        return result;
    }

    @Override
    protected void initialize( Application app ) {
        avatar = getState(AvatarState.class, true);
        models = getState(ModelViewState.class, true);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Adding the avatar here keeps the picks, which start from its own view, from returning
        // its own model.
        skip.add(avatar.getAvatarId());
    }

    @Override
    protected void onDisable() {
        skip.remove(avatar.getAvatarId());
    }
}
