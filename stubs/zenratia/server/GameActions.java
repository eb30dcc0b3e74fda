// Stand-in: the game's server (zenratia.server), not rebuilt here. Runs the player's actions:
// drags move objects, property claims are placed and retrieved, and every other action is
// answered with a console message naming the action, the target and the hit.
package zenratia.server;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.WorldCells;

import java.util.Arrays;
import java.util.function.Consumer;

import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.OwnedBy;
import zenratia.es.Position;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameActions {

    static Logger log = LoggerFactory.getLogger(GameActions.class);

    public static final int CLAIM_MAX_AREA = 256;

    public static void runAction( WorldManager world, EntityId player, Consumer<String> console,
                                  EntityId target, String action, Object[] args ) {
        log.info("runAction(" + player + ", " + target + ", " + action + ", " + Arrays.toString(args) + ")");
        EntityData ed = world.getEntityData();
        switch( action ) {
            case "dragStart":
            case "drag":
                // The object, its new position and rotation, the click position
                ed.setComponent((EntityId)args[0], new Position((Vec3d)args[1], (Quatd)args[2]));
                break;
            case "dragEnd":
                dropToGround(world, (EntityId)args[0]);
                break;
            case "prepareToPlace":
                placeClaim(ed, target, console);
                break;
            case "retrieve":
                ed.removeComponent(target, ClaimArea.class);
                console.accept("Retrieved property:" + nameOf(ed, target));
                break;
            default:
                console.accept(action + " target:" + target
                               + (args.length == 0 ? "" : " hit:" + (args.length == 1 ? args[0] : Arrays.toString(args))));
        }
    }

    /**
     *  Gives a new character its property claim, not yet placed.
     */
    public static EntityId createPropertyClaim( EntityData ed, EntityId character ) {
        EntityId claim = ed.createEntity();
        ed.setComponents(claim, new ClaimType(CLAIM_MAX_AREA), new Name("Homestead"), new OwnedBy(character));
        return claim;
    }

    /**
     *  Lets the object down onto the first solid cell below it, or up out of the solid cells
     *  it is in.
     */
    protected static void dropToGround( WorldManager world, EntityId id ) {
        EntityData ed = world.getEntityData();
        Position pos = ed.getComponent(id, Position.class);
        if( pos == null ) {
            return;
        }
        WorldCells cells = world.getCells();
        Vec3d loc = pos.getLocation();
        int x = (int)Math.floor(loc.x);
        int z = (int)Math.floor(loc.z);
        int y = (int)Math.floor(loc.y);
        while( isSolid(cells, x, y, z) ) {
            y++;
        }
        while( y > loc.y - 64 && !isSolid(cells, x, y - 1, z) ) {
            y--;
        }
        ed.setComponent(id, new Position(new Vec3d(loc.x, y, loc.z), pos.getFacing()));
    }

    private static boolean isSolid( WorldCells cells, int x, int y, int z ) {
        return (cells.getCellValue(x, y, z) & BlockIterator.TYPE_MASK) != 0;
    }

    /**
     *  Places the largest square the claim allows, centered on its owner.
     */
    protected static void placeClaim( EntityData ed, EntityId claim, Consumer<String> console ) {
        ClaimType type = ed.getComponent(claim, ClaimType.class);
        OwnedBy owner = ed.getComponent(claim, OwnedBy.class);
        Position at = owner == null ? null : ed.getComponent(owner.getOwner(), Position.class);
        if( type == null || at == null ) {
            console.accept("Cannot place:" + claim + " type:" + type + " owner:" + owner + " at:" + at);
            return;
        }
        int side = (int)Math.sqrt(type.getMaxArea());
        Vec3d loc = at.getLocation();
        Vec3i corner = new Vec3i((int)Math.floor(loc.x) - side / 2, (int)Math.floor(loc.y),
                                 (int)Math.floor(loc.z) - side / 2);
        ed.setComponent(claim, new ClaimArea(corner, side, side));
        console.accept("Placed property:" + nameOf(ed, claim) + " at:" + corner + " size:" + side + " x " + side);
    }

    private static String nameOf( EntityData ed, EntityId id ) {
        Name name = ed.getComponent(id, Name.class);
        return name == null ? String.valueOf(id) : name.getName();
    }
}
