/*
 * Turns main and alternate button presses, view changes and wheel deltas into named actions that
 * the game session runs for the current target entity. Each press picks along the avatar's view
 * ray with pickWorld, and the result of the press is kept so that the matching release sends the
 * "click" action for the same thing. An alternate press on an object records its pose relative to
 * the camera. Later view changes then send dragStart and drag until the release sends dragEnd. A
 * tooltip tracker re-picks at a shorter range and asks the session to show the default action
 * whenever the thing under the view changes.
 */
package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import zenratia.client.view.AvatarState;
import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.PickedObject;
import zenratia.net.GameSession;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles the player interaction for the main manipulation.
 */
public class HandManipulator implements ManipulatorType {

    static Logger log = LoggerFactory.getLogger(HandManipulator.class);

    private GameSession session;
    private EntityId target;
    private AvatarState avatar;
    private ModelViewState models;
    /**
     * Entity ids the object pick ignores; it always holds the avatar id, and setTarget keeps the
     * target id in it while a target is set.
     */
    private Set<EntityId> skipPicking = new HashSet<>();

    /**
     * Object chosen by an alternate press; while it is non-null, view changes drag it instead of
     * updating the tooltip.
     */
    private ObjectHit selected;
    /**
     * Set once dragStart has been sent, so later view changes send drag instead; stopDragging
     * clears it.
     */
    private boolean dragging;

    /**
     * Block from the last alternate press; the alternate release uses it only when no object was
     * selected.
     */
    private BlockHit lastHit;

    /**
     * Result of the last main press, or null if that press hit nothing, in which case the release
     * sends a plain mainClick.
     */
    private WorldHit lastMainHit;

    /**
     * Receives null when a shown default action no longer applies.
     */
    private Consumer<String> defaultAction;
    private float toolTipTimeout = 1f;  // 1 second

    /**
     * Pick range for tooltip checks, shorter than the range of 10 that presses use.
     */
    private int toolTipDistance = 3;
    private ToolTipTracker toolTipTracker = new ToolTipTracker();

    /**
     * clickPos, objectPos and objectFacing are camera-relative values that captureClick fills in
     * and getDragArgs turns back into world values using the current view.
     */
    private Vec3d clickPos = new Vec3d();
    private Vec3d objectPos = new Vec3d();
    private Quatd objectFacing = new Quatd();

    /**
     * Result of pickWorld; either field may be null, and both are set when an object lies in front
     * of a hit block.
     */
    protected static class WorldHit {
        BlockHit blockHit;
        ObjectHit object;
    }

    /**
     *  Holds the player's most recent interaction over a short amount
     *  of time so that we can choose to update the default/generic
     *  action for the player and user interface.  The time needs to
     *  be long enough to detect when the player is not moving but short
     *  enough that it doesn't take them forever to get a tooltip.
     */
    private class ToolTipTracker {

        /**
         * Seconds left before checks may run; once it is zero or below, check re-picks on every
         * call.
         */
        float timeToCheck;
        /**
         * Entity id or block value last shown, compared with Objects.equals so the same target is
         * not announced twice.
         */
        Object lastTarget;

        /**
         * Sends null to defaultAction only if something was shown, then restarts the countdown, so
         * checks stop again for toolTipTimeout seconds.
         */
        public void clear() {
            if( lastTarget != null ) {
                lastTarget = null;
                defaultAction.accept(null);
            }
            timeToCheck = toolTipTimeout;
        }

        public void check() {

            // Time hasn't expired yet.
            if( timeToCheck > 0 )
                return;

            // Time to find the current content.
            WorldHit newHit = pickWorld( toolTipDistance );

            // Nothing to pick... clear the action
            if( newHit.object == null && newHit.blockHit == null ) {
                // Clearing also restarts the countdown, so after looking at empty space the next
                // tooltip waits a full timeout.
                clear();
                return;
            }

            // When both are hit, the object wins, which matches the order of the actions below.
            Object newTarget = null;
            if( newHit.object != null ) {
                newTarget = newHit.object.entityId;
            } else if( newHit.blockHit != null ) {
                newTarget = newHit.blockHit.block;
            }

            // Is the target still the same?
            if( Objects.equals(lastTarget, newTarget) )
                return;

            // Target has changed, update the default actions.
            lastTarget = newTarget;
            if( newHit.object != null ) {
                session.runAction(target, "showDefaultObjectAction", newHit.object);
            } else if( newHit.blockHit != null ) {
                session.runAction(target, "showDefaultBlockAction", newHit.blockHit); 
            }
        }

        /**
         * Counts down only while the time is positive; the first frame that takes it below zero
         * runs check once, so a tooltip can appear without any view change. With a 1 second
         * timeout and 0.016 seconds per frame this takes about 63 frames.
         */
        public void update(float tpf) {

            // The time is negative once we become active.  This way
            // when we become inactive we can pick a cell etc. immediately.
            if( timeToCheck > 0 ) {
                timeToCheck -= tpf;
                if( timeToCheck < 0 ) {
                    check();
                }
            }
        }
    }               

    /**
     * The avatar's own id goes into skipPicking from the start, so picks pass through the player's
     * model.
     */
    public HandManipulator( GameSession session, AvatarState avatar, 
                            ModelViewState models, Consumer<String> defaultAction ) {
        this.session = session;
        this.avatar = avatar;
        this.models = models;
        this.defaultAction = defaultAction;
        skipPicking.add(avatar.getAvatarId());
    }
    
    /**
     * Swaps the old target id in skipPicking for the new one; a null id only removes the old one.
     */
    @Override
    public void setTarget( EntityId id ) {
        if( target != null ) {
            skipPicking.remove(target);
        }
        this.target = id;
        if( target != null ) {
            skipPicking.add(id);
        }
    }
    
    public EntityId getTarget() {
        return target;
    }

    protected GameSession getSession() {
        return session;
    }

    @Override
    public void update( float tpf ) {
        toolTipTracker.update(tpf);
    }

    /**
     * Requires selected to be set. It subtracts the eye position from the click point and the
     * model position, then rotates both, and the model rotation, by the inverse camera facing, so
     * they are stored in camera space. If the model position is unknown, it returns early and
     * leaves the values from earlier captures in place.
     */
    protected void captureClick() {

        Vec3d pos = models.getModelPosition(selected.entityId);
        log.info("Clicked model position:" + pos);
        if( pos == null ) {
            log.warn("Unabled to determine position of clicked model:" + selected);
            return; 
        }                   
        Quatd orient = models.getModelRotation(selected.entityId);

        // Create relative values for the current avatar position
        Vec3d avatarPos = avatar.getEyePosition(); 
        clickPos.set(selected.location).subtractLocal(avatarPos);
        objectPos.set(pos).subtractLocal(avatarPos);
        log.info("Raw relative click pos:" + clickPos + "  objectPos:" + objectPos);
        Quatd facing = avatar.getCameraFacing();
        log.info("dir:" + facing.mult(new Vec3d(0,0,1)));
        Quatd inverse = facing.inverse();            
        inverse.mult(clickPos, clickPos);
        inverse.mult(objectPos, objectPos);
        objectFacing = inverse.mult(orient);
        log.info("Click pos:" + clickPos + "  objectPos:" + objectPos);
    }

    /**
     * Reverses captureClick using the current view: it rotates by facing and adds pos. For
     * example, an objectPos of (0,0,2) keeps the object 2 units along the camera's local z axis
     * wherever the player turns. The arguments are the entity id, world location, rotation and
     * click location.
     */
    protected Object[] getDragArgs( Vec3d pos, Quatd facing ) {

        Vec3d objectLocation = facing.mult(objectPos).addLocal(pos);
        Vec3d clickLocation = facing.mult(clickPos).addLocal(pos);
        Quatd objectRotation = facing.mult(objectFacing);
        return new Object[] { selected.entityId, objectLocation, objectRotation, clickLocation };
    }

    /**
     * dragging is set before the action is sent, so the next view change takes the drag branch.
     */
    protected void startDragging( Vec3d pos, Quatd facing ) {
        dragging = true;   
        session.runAction(target, "dragStart", getDragArgs(pos, facing));               
    }

    protected void drag( Vec3d pos, Quatd facing ) {                    
        session.runAction(target, "drag", getDragArgs(pos, facing));
    }

    /**
     * Needs selected for the entity id, so it must run before selected is cleared.
     */
    protected void stopDragging() {
        session.runAction(target, "dragEnd", selected.entityId);                  
        dragging = false;                            
        selected = null;
    }

    protected void runAction( String action, Object... args ) {
        session.runAction(target, action, args);
    }

    /**
     * Sends nothing yet; dragStart goes out on the next view change, or contextAction on a release
     * with no drag.
     */
    protected void altPressObject( ObjectHit object ) {                
        selected = object;   
        captureClick();
    }

    protected void altClickObject( ObjectHit object ) {                
        session.runAction(target, "contextAction", object);
    }

    protected void altPressBlock( BlockHit hit ) {                
        session.runAction(target, "altPressBlock", hit);      
    }

    protected void altClickBlock( BlockHit hit ) {                
        session.runAction(target, "altClickBlock", hit);      
    }

    protected void mainPressObject( ObjectHit object ) {                
        session.runAction(target, "mainPressObject", object);      
    }

    protected void mainClickObject( ObjectHit object ) {                
        session.runAction(target, "mainClickObject", object);      
    }

    protected void mainPressBlock( BlockHit hit ) {                
        session.runAction(target, "mainPressBlock", hit);      
    }

    protected void mainClickBlock( BlockHit hit ) {                
        session.runAction(target, "mainClickBlock", hit);      
    }

    protected void mainPress() {                
        session.runAction(target, "mainPress");      
    }

    protected void mainClick() {                
        session.runAction(target, "mainClick");      
    }

    protected void altPress() {                
        session.runAction(target, "altPress");      
    }

    protected void altClick() {                
        session.runAction(target, "altClick");      
    }

    /**
     * With a selection, the first call starts the drag and later calls continue it, and the
     * tooltip is cleared during the drag; without one, the tooltip tracker gets a chance to
     * re-pick.
     */
    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {     

        if( selected != null ) {                       
            if( dragging ) {              
                drag( pos, facing );
            } else {
                startDragging( pos, facing );
            } 
            toolTipTracker.clear();          
        } else {
            toolTipTracker.check();
        }
    }

    @Override
    public void activate( boolean pressed ) {
        toolTipTracker.clear();
        if( pressed ) {
            // Presses pick up to 10 units ahead; an object is preferred over the block behind it.
            lastMainHit = pickWorld(10);
            if( lastMainHit.object != null ) {
                // For now, the logical action
                log.info("object hit:" + lastMainHit.object);
                mainPressObject(lastMainHit.object);
            } else if( lastMainHit.blockHit != null ) {
                log.info("block hit:" + lastMainHit.blockHit);
                mainPressBlock(lastMainHit.blockHit);
            } else {
                // Dropping the empty hit sends the release to mainClick instead of a targeted
                // click.
                lastMainHit = null;
                mainPress();
            } 
        } else {
            if( lastMainHit != null ) {
                if( lastMainHit.object != null ) {
                    // For now, the logical action
                    mainClickObject(lastMainHit.object);
                } else if( lastMainHit.blockHit != null ) {
                    mainClickBlock(lastMainHit.blockHit);
                }  
                // Reset so that a later release without a recorded hit falls through to mainClick.
                lastMainHit = null;
            } else {
                mainClick();
            }
        }
    }

    @Override
    public void altActivate( boolean pressed ) {
        toolTipTracker.clear();
        if( pressed ) {
            WorldHit hit = pickWorld(10);   
            // lastHit takes the block even when an object is hit, but the release checks selected
            // first, so the object still decides the click.
            lastHit = hit.blockHit;
            if( hit.object != null ) {
                // For now, the logical action
                altPressObject(hit.object);
            } else if( lastHit != null ) {
                altPressBlock(lastHit);                         
            } else {
                lastHit = null;
                altPress();
            }                                        
        } else {
            // Release: a drag ends with dragEnd, a selected object that never moved gets
            // contextAction, otherwise the block click or plain altClick is sent.
            if( selected != null ) {                       
                if( dragging ) {
                    log.info("Stop dragging");                    
                    stopDragging();
                } else {
                    altClickObject(selected);
                }
            } else if( lastHit != null ) {
                if( !dragging ) {
                    altClickBlock(lastHit);
                }
            } else {
                altClick();
            }
            // Both are cleared so the next press starts fresh whichever branch ran.
            selected = null;
            lastHit = null; 
        }
    }

    /**
     * During a drag, the stored facing turns about Y by delta degrees (for example, 15 gives a 15
     * degree turn) and drag is sent again with the current eye pose; otherwise the raw delta goes
     * out as "rotate".
     */
    @Override
    public void change( int delta ) {        
        if( dragging && selected != null ) {

            // We're rotating a dragged object            
            Vec3d avatarPos = avatar.getEyePosition(); 
            Quatd facing = avatar.getCameraFacing();                    
            objectFacing = objectFacing.mult(new Quatd().fromAngles(0, Math.toRadians(delta), 0));
            session.runAction(target, "drag", getDragArgs(avatarPos, facing));
            
        } else {                         
            session.runAction(target, "rotate", delta);
        }
    }                

    /**
     * Only the first block intersection is used. When it lies within range, the object search is
     * cut down to that block's distance, so objects behind the block are not picked.
     */
    protected WorldHit pickWorld( int distance ) {
        Rayd view = avatar.getViewRay();
        WorldHit result = new WorldHit();
        
        // Find something ignoring the player model
        // for now -- more accurately we need to check
        // all the objects separate from the blocks check.
        Vec3d place = null;
        Iterator<BlockIterator.Intersection> it = avatar.pick(view, distance);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            if( log.isDebugEnabled() )
                log.debug("hit:" + hit);
            // Rounded up, so a hit 3.2 units away counts as 4 and is accepted only if distance is
            // at least 4.
            double blockDistance = Math.ceil(view.getOrigin().distance( hit.getPoint() ));
            if( log.isDebugEnabled() ) {
                log.debug("blockDistance:" + blockDistance + "  hit:" + hit.getType() 
                            + "  normal:" + hit.getNormal());    
            }
            if( blockDistance <= distance ) {
                result.blockHit = new BlockHit(hit.getPoint(), hit.getBlock(), 
                                               hit.getType(), hit.getCellValue(), hit.getNormal());
                place = hit.getPoint();
    
                if( log.isDebugEnabled() ) {
                    log.debug("origin:" + view.getOrigin()); 
                    log.debug("hit:" + place);
                    log.debug("distance:" + view.getOrigin().distance(place));
                }
    
                // Keeps the object search at least 1 unit long even for a block right at the eye.
                distance = (int)Math.max(1, blockDistance);
            } 
        }

        if( log.isDebugEnabled() )
            log.debug("Need to check for object hits from:" + view + "  limit:" + distance + " skipping:" + skipPicking); 

        // Object pick skips the avatar and target ids and is capped at the range left after the
        // block check.
        PickedObject picked = models.pickObject(skipPicking, view.getOrigin(), 
                                                view.getDirection(), distance);
        if( log.isDebugEnabled() )
            log.debug("Found:" + picked);         
        if( picked != null ) {
            result.object = new ObjectHit(picked.entityId, picked.location, picked.normal);
        } else {
            result.object = null;
        }
        
        return result;
    }    
}
