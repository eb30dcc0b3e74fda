/*
 * Checks CharacterEditor's read-only mode and its Back/Delete button against a LobbyState
 * subclass. The subclass returns a prepared EntityData and records calls to checkCancelEdit,
 * cancelEdit and promptMoveToTrash in order. Three characters are tried: a new MapEntity, a stored
 * one with every component, and a stored one without a Race. It also checks that a
 * CharacterViewState positioned before attachment keeps that viewport, and that a MapEntity
 * refuses a second id.
 */
package zenratia.client.net.character;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.lemur.ActionButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.TestApp;
import zenratia.client.net.LobbyState;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.server.DataSessionImpl;

public class CharacterEditorTest {

    @Test
    public void readOnlyAndBackPrompts() throws Exception {
        EntityData ed = new DefaultEntityData();
        // Registers the race type name in the string index before any Race component is built from
        // it.
        ed.getStrings().getStringId("human-lowland", true);
        EntityId stored = ed.createEntity();
        ed.setComponents(stored, new Name("Anna"), Race.create("human-lowland", ed),
                         new HairColor(ColorRGBA.Brown), new SkinColor(ColorRGBA.Orange));
        EntityId noRace = ed.createEntity();
        ed.setComponents(noRace, new Name("Bob"), new HairColor(ColorRGBA.Brown), new SkinColor(ColorRGBA.Orange));

        List<String> calls = new ArrayList<>();
        // These overrides turn each prompt or exit into an entry in calls, so the final assertion
        // shows which path each Back took.
        LobbyState lobby = new LobbyState(false, null) {
            public EntityData getEntityData() {
                return ed;
            }
            public void checkCancelEdit( String message ) {
                calls.add(message);
            }
            public void cancelEdit() {
                calls.add("cancel");
            }
            public void promptMoveToTrash() {
                calls.add("trash");
            }
        };
        TestApp t = new TestApp();
        try {
            // A preview placed before its view exists keeps that place
            CharacterViewState view = new CharacterViewState();
            // The expected 0.1 and 0.6 match x 128 and 128 + 640 = 768 of 1280, and y 72 and 72 +
            // 360 = 432 of 720.
            view.setPosition(new Vector3f(128, 72, 0), new Vector3f(640, 360, 0));
            t.call(() -> t.getApp().getStateManager().attach(view));
            while( !t.call(() -> view.isInitialized()) ) {
                Thread.sleep(10);
            }
            Camera cam = t.call(() -> t.getApp().getRenderManager().getPostView("CharacterView").getCamera());
            assertArrayEquals(new float[] { 0.1f, 0.6f, 0.1f, 0.6f },
                              new float[] { cam.getViewPortLeft(), cam.getViewPortRight(),
                                            cam.getViewPortBottom(), cam.getViewPortTop() }, 1e-6f);
            t.call(() -> t.getApp().getStateManager().detach(view));

            t.call(() -> t.getApp().getStateManager().attach(lobby));
            while( !t.call(() -> lobby.isInitialized()) ) {
                Thread.sleep(10);
            }
            t.call(() -> {
                CharacterEditor editor = new CharacterEditor(lobby);
                // With no character set yet, the editor starts read-only and the Back button is
                // hidden with CullHint.Always.
                editor.initialize(null, new DataSessionImpl(null, null));
                assertTrue(editor.isReadOnly());
                ActionButton back = AppearancePageTest.find(editor, ActionButton.class).stream()
                        .filter(b -> b.getAction().getName().matches("Back|Delete")).findFirst().get();
                assertEquals(Spatial.CullHint.Always, back.getLocalCullHint());

                // A new character: Back shows on the same first page and leaves at once until
                // something changed
                editor.setCharacter(new MapEntity());
                assertFalse(editor.isReadOnly());
                assertEquals(Spatial.CullHint.Inherit, back.getLocalCullHint());
                // With nothing changed this records "cancel"; after the name is set, the second
                // call records "Cancel character creation?".
                editor.previousPage();
                editor.setComponent(new Name("Carl"));
                editor.previousPage();
                // Past the first page Back only goes back
                editor.nextPage();
                // This pair adds nothing to calls; no entry falls between the creation prompt and
                // "trash".
                editor.previousPage();

                // Stored and complete: read-only, Back is Delete
                editor.setCharacter(new MapEntity(ed.getEntity(stored, Name.class)));
                assertTrue(editor.isReadOnly());
                assertEquals("Delete", back.getAction().getName());
                editor.previousPage();

                // Stored without a race: edited; setting a stored value is no change
                editor.setCharacter(new MapEntity(ed.getEntity(noRace, Name.class)));
                assertFalse(editor.isReadOnly());
                // Brown equals the stored hair colour, so the next Back still records "cancel";
                // Red then makes it record "Cancel character updates?".
                editor.setComponent(new HairColor(ColorRGBA.Brown));
                editor.previousPage();
                editor.setComponent(new HairColor(ColorRGBA.Red));
                editor.previousPage();
                return null;
            });
            assertEquals(List.of("cancel", "Cancel character creation?", "trash", "cancel",
                                 "Cancel character updates?"), calls);
        } finally {
            t.stop();
        }

        // A MapEntity's id is set only once
        MapEntity e = new MapEntity();
        // The MapEntity starts without an id; a second setId throws even when it is given the same
        // id.
        e.setId(stored);
        assertThrows(RuntimeException.class, () -> e.setId(stored));
    }
}
