// Stand-in: the game's server (zenratia.server), not rebuilt here. Creates, updates, dresses and
// trashes the connected player's characters.
package zenratia.server;

import com.jme3.math.ColorRGBA;
import com.jme3.network.HostedConnection;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.Position;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.net.CharacterSession;
import zenratia.shape.ShapeName;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A connection's characters: those CreatedBy its "player".  A trashed character keeps its
 *  entity but its type becomes "Trash", so it is no longer a PlayerCharacter.
 */
public class CharacterSessionImpl implements CharacterSession {

    static Logger log = LoggerFactory.getLogger(CharacterSessionImpl.class);

    public static final String PLAYER_CHARACTER = "PlayerCharacter";
    public static final String TRASH = "Trash";

    private WorldManager world;
    private EntityData ed;
    private HostedConnection conn;

    public CharacterSessionImpl( WorldManager world, HostedConnection conn ) {
        this.world = world;
        this.ed = world.getEntityData();
        this.conn = conn;
    }

    /**
     *  The new character also gets its own copy of each standard clothing design, the items
     *  the lobby can then "Wear".
     */
    @Override
    public EntityId createCharacter( String name, EntityComponent[] components ) {
        log.info("createCharacter(" + name + ") for:" + conn);
        EntityId player = getPlayer();
        EntityId character = ed.createEntity();
        ed.setComponents(character, components);
        ed.setComponents(character, new Name(name), new CreatedBy(player), ObjectTypeInfo.create(PLAYER_CHARACTER, ed),
                         new Position(new Vec3d(0.5, 0, 0.5), new Quatd()));
        GameActions.createPropertyClaim(ed, character);
        for( EntityId design : ed.findEntities(Filters.fieldEquals(ClothingInfo.class, "parent", world.getWorldEntity()),
                                               ClothingInfo.class, ObjectName.class, ShapeInfo.class) ) {
            ed.setComponents(ed.createEntity(),
                             new ClothingInfo(character, ed.getComponent(design, ClothingInfo.class).getName()),
                             ed.getComponent(design, ObjectName.class), ed.getComponent(design, ShapeInfo.class));
        }
        return character;
    }

    @Override
    public void updateCharacter( EntityId character, EntityComponent[] components ) {
        checkOwner(character);
        ed.setComponents(character, components);
    }

    /**
     *  "moveToTrash" (target: the character itself), "Wear" and "Remove" (target: one of the
     *  character's clothing items).  A worn item goes on the layer above those already worn.
     */
    @Override
    public void runCharacterAction( EntityId character, EntityId target, String action ) {
        log.info("runCharacterAction(" + character + ", " + target + ", " + action + ")");
        checkOwner(character);
        if( "moveToTrash".equals(action) ) {
            if( !character.equals(target) ) {
                throw new IllegalArgumentException("Only the character itself can be moved to the trash");
            }
            ed.setComponent(character, ObjectTypeInfo.create(TRASH, ed));
            return;
        }
        ClothingInfo info = ed.getComponent(target, ClothingInfo.class);
        if( info == null || !character.equals(info.getParent()) ) {
            throw new IllegalArgumentException("Not clothing of the character:" + target);
        }
        if( "Wear".equals(action) ) {
            if( ed.getComponent(target, WornBy.class) == null ) {
                int layer = ed.findEntities(Filters.fieldEquals(WornBy.class, "wearer", character), WornBy.class).size();
                ed.setComponent(target, new WornBy(character, layer));
            }
        } else if( "Remove".equals(action) ) {
            ed.removeComponent(target, WornBy.class);
        } else {
            throw new IllegalArgumentException("Unknown character action:" + action);
        }
    }

    /**
     *  The race's model "Models/races/<race id>/body" with the add-ons "sc" (skin colour) and
     *  "hc" (hair colour) as RGB hex, in the order given.
     */
    @Override
    public String getCharacterPreviewShapeId( EntityComponent[] components ) {
        String race = null;
        for( EntityComponent c : components ) {
            if( c instanceof Race ) {
                race = ((Race)c).getTypeName(ed);
            }
        }
        ShapeName shape = new ShapeName("model", "Models/races/" + race + "/body");
        for( EntityComponent c : components ) {
            if( c instanceof SkinColor ) {
                shape.getAddOns().add(new ShapeName("sc", toHex(((SkinColor)c).getColor())));
            } else if( c instanceof HairColor ) {
                shape.getAddOns().add(new ShapeName("hc", toHex(((HairColor)c).getColor())));
            }
        }
        return shape.getFullName();
    }

    private static String toHex( ColorRGBA color ) {
        return String.format("%06x", color.asIntARGB() & 0xffffff);
    }

    private EntityId getPlayer() {
        EntityId player = conn.getAttribute("player");
        if( player == null ) {
            throw new IllegalStateException("Not logged in:" + conn);
        }
        return player;
    }

    private void checkOwner( EntityId character ) {
        CreatedBy createdBy = ed.getComponent(character, CreatedBy.class);
        if( createdBy == null || !getPlayer().equals(createdBy.getCreatorId()) ) {
            throw new IllegalArgumentException("Not a character of this player:" + character);
        }
    }
}
