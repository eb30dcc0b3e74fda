/*
 * Keeps one translucent box per claim under a node that hangs from the scene root only while this
 * state is enabled. onEnable queries the entities that have both ClaimArea and OwnedBy, builds
 * their boxes and attaches the node; update turns the set's changes into box removals, rebuilds
 * and additions; onDisable detaches everything and releases the set, so each enable rebuilds from
 * scratch. The boxes map and the node's children are changed together, so they hold the same
 * boxes.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.net.ConnectionState;
import zenratia.client.view.AvatarState;
import zenratia.es.ClaimArea;
import zenratia.es.OwnedBy;

/**
 *  While enabled, draws each placed property claim as a translucent box: blue where the
 *  player may edit (the avatar owns it), red where not.
 */
public class ClaimViewState extends BaseAppState {

    /**
     * Total box height; the box is centered on the corner's y, so it spans from 4 below to 4 above
     * it.
     */
    private static final float HEIGHT = 8;

    private EntityData ed;
    private EntityId avatarId;
    private EntitySet claims;
    private Node root = new Node("claims");
    /**
     * Keyed by claim entity id, so a removed or changed claim finds its box.
     */
    private Map<EntityId, Geometry> boxes = new HashMap<>();

    public ClaimViewState() {
        // Boxes appear only once something enables this state.
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        ed = getState(ConnectionState.class, true).getEntityData();
        avatarId = getState(AvatarState.class, true).getAvatarId();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // A fresh set on each enable; onDisable releases it.
        claims = ed.getEntities(ClaimArea.class, OwnedBy.class);
        for( Entity e : claims ) {
            addBox(e);
        }
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
        root.detachAllChildren();
        boxes.clear();
        claims.release();
    }

    @Override
    public void update( float tpf ) {
        // Removed claims are handled before changed and added ones, using the ids kept in boxes.
        if( claims.applyChanges() ) {
            for( Entity e : claims.getRemovedEntities() ) {
                boxes.remove(e.getId()).removeFromParent();
            }
            for( Entity e : claims.getChangedEntities() ) {
                // A changed claim's box is rebuilt whole, since its size, corner or owner, and so
                // its color, may have changed.
                boxes.remove(e.getId()).removeFromParent();
                addBox(e);
            }
            for( Entity e : claims.getAddedEntities() ) {
                addBox(e);
            }
        }
    }

    private void addBox( Entity e ) {
        ClaimArea area = e.get(ClaimArea.class);
        // mine when the owner id equals the avatar's id; it picks blue over red.
        boolean mine = avatarId.equals(e.get(OwnedBy.class).getOwner());
        // Box takes half extents: sizeX 10 and sizeZ 6 give a 10 by 8 by 6 box whose center sits
        // at corner x + 5 and corner z + 3.
        Geometry geom = new Geometry("claim:" + e.getId(),
                                     new Box(area.getSizeX() * 0.5f, HEIGHT * 0.5f, area.getSizeZ() * 0.5f));
        geom.setLocalTranslation(area.getCorner().x + area.getSizeX() * 0.5f, area.getCorner().y,
                                 area.getCorner().z + area.getSizeZ() * 0.5f);
        Material mat = new Material(getApplication().getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", mine ? new ColorRGBA(0, 0.3f, 1, 0.25f) : new ColorRGBA(1, 0, 0, 0.25f));
        // Alpha blending, no face culling so the walls show from inside, and no depth writes so
        // boxes behind stay visible; the Transparent bucket draws them after opaque geometry.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        mat.getAdditionalRenderState().setDepthWrite(false);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        boxes.put(e.getId(), geom);
        root.attachChild(geom);
    }
}
