/*
 * Checks the actions the hand manipulator sends for presses, clicks and drags. The session double
 * asserts that every action targets the avatar and queues its name and arguments in sent. next
 * then takes them off in send order. Avatar block hits and the Models pick decide which action
 * variant is sent. Each test starts from fresh fields, because JUnit builds a new instance per
 * test and setUp runs before each one.
 */
package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.view.FakeView;
import zenratia.client.view.object.PickedObject;
import zenratia.net.GameSession;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

public class HandManipulatorTest {

    private EntityId avatarId = new EntityId(1);
    private EntityId crate = new EntityId(9);
    private FakeView.Avatar avatar = new FakeView.Avatar(avatarId);
    private FakeView.Models models = new FakeView.Models();
    private List<Object[]> sent = new ArrayList<>();
    private HandManipulator hand;

    @Before
    public void setUp() {
        GameSession session = new GameSession() {
            @Override
            public void runAction( EntityId target, String action, Object... args ) {
                assertEquals(avatarId, target);
                sent.add(new Object[] { action, args });
            }

            @Override
            public void executeShell( String line ) {
            }
        };
        // Hints passed to the last argument are discarded.
        hand = new HandManipulator(session, avatar, models, hint -> {});
        hand.setTarget(avatarId);
    }

    /**
     * Fails when nothing is queued or when the oldest action has a different name; otherwise
     * removes that action and returns its argument array.
     */
    private Object[] next( String action ) {
        assertFalse("nothing sent, expected:" + action, sent.isEmpty());
        Object[] call = sent.remove(0);
        assertEquals(action, call[0]);
        return (Object[])call[1];
    }

    @Test
    public void pressAndReleaseBranches() {
        // Nothing in reach
        hand.activate(true);
        hand.activate(false);
        hand.altActivate(true);
        hand.altActivate(false);
        next("mainPress");
        next("mainClick");
        next("altPress");
        next("altClick");

        // A block: press and click report the same hit
        avatar.hitBlock(new Vec3i(0, 0, 3), new Vec3d(0, 1.6, 3));
        hand.activate(true);
        hand.activate(false);
        BlockHit pressed = (BlockHit)next("mainPressBlock")[0];
        assertEquals(new Vec3i(0, 0, 3), pressed.block);
        // assertSame requires the click to reuse the very BlockHit sent with the press.
        assertSame(pressed, next("mainClickBlock")[0]);
        hand.altActivate(true);
        hand.altActivate(false);
        assertEquals(new Vec3i(0, 0, 3), ((BlockHit)next("altPressBlock")[0]).block);
        assertEquals(new Vec3i(0, 0, 3), ((BlockHit)next("altClickBlock")[0]).block);

        // An object in front of the block wins; an alt press and release is its context action
        models.result = new PickedObject(crate, new Vec3d(0, 1.6, 2), new Vec3d(0, 0, -1));
        hand.activate(true);
        hand.activate(false);
        assertEquals(crate, ((ObjectHit)next("mainPressObject")[0]).entityId);
        assertEquals(crate, ((ObjectHit)next("mainClickObject")[0]).entityId);
        models.positions.put(crate, new Vec3d(0, 1, 2));
        hand.altActivate(true);
        // An alt press on an object sends nothing by itself; the release then sends a single
        // contextAction and nothing else.
        assertTrue(sent.isEmpty());
        hand.altActivate(false);
        assertEquals(crate, ((ObjectHit)next("contextAction")[0]).entityId);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void altDragMovesTheObjectWithTheView() {
        // Grab point (0, 1.5, 1.75), model at (0, 1, 2), eye at (0, 1.6, 0): the model sits (0,
        // -0.6, 2) from the eye.
        models.result = new PickedObject(crate, new Vec3d(0, 1.5, 1.75), new Vec3d(0, 0, -1));
        models.positions.put(crate, new Vec3d(0, 1, 2));
        hand.altActivate(true);

        // Stepping one to the right starts the drag: the object keeps its place in the view
        hand.viewChanged(new Vec3d(1, 1.6, 0), new Quatd());
        Object[] args = next("dragStart");
        assertEquals(crate, args[0]);
        assertNear(new Vec3d(1, 1, 2), (Vec3d)args[1]);
        assertNear(new Vec3d(1, 1.5, 1.75), (Vec3d)args[3]);

        // Turning the view half round carries the object behind
        Quatd back = new Quatd().fromAngles(0, Math.PI, 0);
        // A half turn about y maps the offset (0, -0.6, 2) to (0, -0.6, -2); added to the eye (1,
        // 1.6, 0), that gives (1, 1, -2).
        hand.viewChanged(new Vec3d(1, 1.6, 0), back);
        assertNear(new Vec3d(1, 1, -2), (Vec3d)next("drag")[1]);

        // The wheel turns the held object a quarter round at once
        hand.change(90);
        // A 90-degree turn about y maps +Z onto +X, which is what the held rotation (argument
        // index 2) is checked against.
        Quatd turned = (Quatd)next("drag")[2];
        assertNear(new Vec3d(1, 0, 0), turned.mult(new Vec3d(0, 0, 1)));

        hand.altActivate(false);
        // dragEnd carries only the entity id.
        assertEquals(Arrays.asList(crate), Arrays.asList(next("dragEnd")));

        // Released: view changes and the wheel no longer drag
        hand.viewChanged(new Vec3d(2, 1.6, 0), new Quatd());
        hand.change(15);
        // Without a held object the wheel sends a plain rotate with the raw amount, and the view
        // change before it sends nothing.
        assertEquals(15, next("rotate")[0]);
        assertTrue(sent.isEmpty());
    }

    private static void assertNear( Vec3d expected, Vec3d actual ) {
        // The tolerance of 1e-9 absorbs floating-point error from the quaternion math.
        assertTrue("expected:" + expected + " got:" + actual, expected.distance(actual) < 1e-9);
    }
}
