/*
 * Mirrors the entities that have ShapeInfo and Position as lit placeholder boxes under one node,
 * with a map from entity id to model node. The entity set is created and first filled in
 * initialize and released in cleanup; enabling only attaches the node to the scene root, so models
 * keep updating while hidden. Each update removes, adds and moves models from the set's changes.
 * pickObject ray-tests this node and maps a hit back to its entity through the "entityId" user
 * data on the model node, while the position and rotation getters read the model nodes.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import zenratia.client.net.ConnectionState;
import zenratia.es.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows every object that has a ShapeInfo and a Position as a placeholder box (colored by its
 *  shape name, standing on its position) and follows their changes.
 */
public class ModelViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ModelViewState.class);

    /**
     * Half the box edge: the box is 0.5 wide and is lifted by this much, so its bottom rests on
     * the entity's position.
     */
    private static final float HALF_SIZE = 0.25f;

    private EntityData ed;
    private EntitySet entities;
    private Node root = new Node("models");
    /**
     * One model node per entity id; its box geometry is a child.
     */
    private Map<EntityId, Spatial> models = new HashMap<>();

    /**
     *  The nearest model along the ray within maxDist, skipping the given entities; null if none.
     */
    public PickedObject pickObject( Set<EntityId> skip, Vec3d origin, Vec3d dir, int maxDist ) {
        // The direction is normalized and the limit caps hits at maxDist along the ray.
        Ray ray = new Ray(origin.toVector3f(), dir.toVector3f().normalizeLocal());
        ray.setLimit(maxDist);
        // Models moved this frame must have their world bounds before the ray test
        ((SimpleApplication)getApplication()).getRootNode().updateGeometricState();
        CollisionResults results = new CollisionResults();
        root.collideWith(ray, results);
        // Iterating CollisionResults visits hits nearest first, so the first hit not skipped is
        // the nearest one.
        for( CollisionResult r : results ) {
            EntityId id = getEntityId(r.getGeometry());
            // Hits that map to no entity or to a skipped entity, such as the picker's own avatar,
            // are passed over.
            if( id != null && !skip.contains(id) ) {
                return new PickedObject(id, new Vec3d(r.getContactPoint()), new Vec3d(r.getContactNormal()));
            }
        }
        return null;
    }

    public Vec3d getModelPosition( EntityId id ) {
        // null for ids without a model, including removed entities.
        Spatial model = models.get(id);
        return model == null ? null : new Vec3d(model.getLocalTranslation());
    }

    public Quatd getModelRotation( EntityId id ) {
        Spatial model = models.get(id);
        return model == null ? null : new Quatd(model.getLocalRotation());
    }

    private EntityId getEntityId( Spatial s ) {
        // Walks up from the hit geometry; the id sits on the model node, which is the box's
        // parent, and the walk ends when the parent chain runs out.
        for( ; s != null; s = s.getParent() ) {
            Long id = s.getUserData("entityId");
            if( id != null ) {
                return new EntityId(id);
            }
        }
        return null;
    }

    @Override
    protected void initialize( Application app ) {
        ed = getState(ConnectionState.class, true).getEntityData();
        // Lights added to this node light only the models below it.
        root.addLight(new AmbientLight(ColorRGBA.White.mult(0.4f)));
        root.addLight(new DirectionalLight(new Vector3f(-0.3f, -1, -0.5f).normalizeLocal()));
        entities = ed.getEntities(ShapeInfo.class, Position.class);
        // The set's current members are built here, so update only handles later changes.
        addModels(entities);
    }

    @Override
    protected void cleanup( Application app ) {
        entities.release();
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        // Only hides the node; models and the set stay and keep updating.
        root.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        if( entities.applyChanges() ) {
            for( Entity e : entities.getRemovedEntities() ) {
                Spatial model = models.remove(e.getId());
                // An entity without a model is skipped.
                if( model != null ) {
                    model.removeFromParent();
                }
            }
            // Added before changed entities, so the map holds each model before it is placed.
            addModels(entities.getAddedEntities());
            for( Entity e : entities.getChangedEntities() ) {
                place(models.get(e.getId()), e);
            }
        }
    }

    private void addModels( Set<Entity> added ) {
        for( Entity e : added ) {
            Node model = new Node("model:" + e.getId());
            // The id is stored as a Long, which getEntityId reads back.
            model.setUserData("entityId", e.getId().getId());
            Geometry geom = new Geometry("box", new Box(HALF_SIZE, HALF_SIZE, HALF_SIZE));
            // Lifts the box so it stands on the node's origin instead of being centered on it.
            geom.setLocalTranslation(0, HALF_SIZE, 0);
            Material mat = new Material(getApplication().getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
            String shape = e.get(ShapeInfo.class).getShapeName(ed);
            ColorRGBA color = ColorRGBA.Gray;
            if( shape != null ) {
                // Seeding with the shape name's hash gives each name the same color every time; an
                // entity without a shape name stays gray.
                Random random = new Random(shape.hashCode());
                color = new ColorRGBA(random.nextFloat(), random.nextFloat(), random.nextFloat(), 1);
            }
            // Makes the lighting material use the Diffuse and Ambient colors set below.
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", color);
            mat.setColor("Ambient", color);
            geom.setMaterial(mat);
            model.attachChild(geom);
            models.put(e.getId(), model);
            place(model, e);
            root.attachChild(model);
        }
    }

    private void place( Spatial model, Entity e ) {
        Position pos = e.get(Position.class);
        // The model node takes the Position's location and facing directly; the box offset is
        // inside the node.
        model.setLocalTranslation(pos.getLocation().toVector3f());
        model.setLocalRotation(pos.getFacing().toQuaternion());
    }
}
