package zenratia.client.view;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.view.object.PickedObject;

public class PickStateTest {

    @Test
    public void blockHitClampsTheObjectPick() {
        SimpleApplication app = new SimpleApplication(new AppState[0]) {
            @Override
            public void simpleInitApp() {
            }
        };
        EntityId avatarId = new EntityId(7);
        FakeView.Avatar avatar = new FakeView.Avatar(avatarId);
        FakeView.Models models = new FakeView.Models();
        PickState pick = new PickState();
        app.getStateManager().attachAll(avatar, models, pick);
        app.getStateManager().update(0);

        // A block 3.2 away counts as 4: it is hit and the object pick stops there
        avatar.eye = new Vec3d(0, 0, 0);
        avatar.hitBlock(new Vec3i(0, 0, 3), new Vec3d(0, 0, 3.2));
        models.result = new PickedObject(new EntityId(9), new Vec3d(0, 0, 2), new Vec3d(0, 0, -1));
        WorldHit hit = pick.pickWorld(10);
        assertEquals(new Vec3i(0, 0, 3), hit.block.block);
        assertEquals(new EntityId(9), hit.object.entityId);
        assertEquals(4, models.lastMaxDist);
        assertTrue(models.lastSkip.contains(avatarId));

        // 4.1 counts as 5, beyond a limit of 4: no block and the full limit for objects
        avatar.hits.clear();
        avatar.hitBlock(new Vec3i(0, 0, 4), new Vec3d(0, 0, 4.1));
        models.result = null;
        hit = pick.pickWorld(4);
        assertNull(hit.block);
        assertNull(hit.object);
        assertEquals(4, models.lastMaxDist);

        // A block right at the eye still leaves a limit of 1
        avatar.hits.clear();
        avatar.hitBlock(new Vec3i(0, 0, 0), new Vec3d(0, 0, 0));
        pick.pickWorld(10);
        assertEquals(1, models.lastMaxDist);

        // Disabled, the avatar is no longer skipped
        pick.setEnabled(false);
        pick.pickWorld(10);
        assertFalse(models.lastSkip.contains(avatarId));
    }
}
