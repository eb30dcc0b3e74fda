/*
 * Test doubles for the view's pick tests. Avatar reports a settable eye and facing and returns
 * block hits that the test queues in advance. Models returns a preset object pick and records the
 * skip set and distance limit it was called with. The lifecycle methods of both are empty, so
 * attaching them to a state manager starts nothing.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.PickedObject;

/**
 *  An avatar and models whose picks the test lays out, for the view's pick tests.
 */
public class FakeView {

    public static class Avatar extends AvatarState {
        public Vec3d eye = new Vec3d(0, 1.6, 0);
        public Quatd facing = new Quatd();
        /**
         * Queued block hits, returned in insertion order by pick; tests clear the list between
         * cases.
         */
        public List<BlockIterator.Intersection> hits = new ArrayList<>();

        public Avatar( EntityId id ) {
            super(id);
        }

        public void hitBlock( Vec3i block, Vec3d point ) {
            // Each hit is recorded with a fixed face normal of (0, 0, -1).
            hits.add(new BlockIterator.Intersection(point, block, 1, 1, new Vec3d(0, 0, -1)));
        }

        @Override
        public Vec3d getEyePosition() {
            // Returns a copy, so a caller that alters the result leaves eye unchanged.
            return new Vec3d(eye);
        }

        @Override
        public Quatd getCameraFacing() {
            return new Quatd(facing);
        }

        @Override
        public Rayd getViewRay() {
            // The direction is facing applied to +Z; with the default identity facing, the ray
            // points along +Z from the eye.
            return new Rayd(getEyePosition(), facing.mult(new Vec3d(0, 0, 1)));
        }

        @Override
        public Iterator<BlockIterator.Intersection> pick( Rayd ray, int maxDistance ) {
            // The ray and maxDistance are ignored: every queued hit is returned, however far away
            // it is.
            return hits.iterator();
        }

        @Override
        protected void initialize( Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }

    public static class Models extends ModelViewState {
        public PickedObject result;
        public Set<EntityId> lastSkip;
        /**
         * Stays at -1 until pickObject is first called.
         */
        public int lastMaxDist = -1;
        public Map<EntityId, Vec3d> positions = new HashMap<>();

        @Override
        public PickedObject pickObject( Set<EntityId> skip, Vec3d origin, Vec3d dir, int maxDist ) {
            // The skip set is copied, so later changes by the caller do not alter what the test
            // inspects.
            lastSkip = new HashSet<>(skip);
            lastMaxDist = maxDist;
            return result;
        }

        @Override
        public Vec3d getModelPosition( EntityId id ) {
            // Returns null for an id with no position set.
            return positions.get(id);
        }

        @Override
        public Quatd getModelRotation( EntityId id ) {
            return new Quatd();
        }

        @Override
        protected void initialize( Application app ) {
        }

        @Override
        protected void cleanup( Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }
}
