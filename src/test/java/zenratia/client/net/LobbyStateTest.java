/*
 * Runs a single-player world in its own TestApp and goes through the lobby as a player would. Two
 * characters are built in the CharacterEditor and saved, and the lobby's ListBox is read back.
 * Then one is selected and moved to the trash through its confirmation prompt. UI work runs via
 * t.call on the render thread, and waitFor polls until a check returns non-null.
 */
package zenratia.client.net;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.Name;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.TestApp;
import zenratia.client.ZenratiaConfig;
import zenratia.client.net.character.CharacterEditor;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.world.WorldManager;

public class LobbyStateTest {

    @Test
    public void createsListsAndDeletesCharacters() throws Exception {
        TestApp t = new TestApp();
        try {
            t.call(() -> {
                ZenratiaConfig.getInstance().getStartupSettings().put("player.name", "tester");
                t.getApp().getStateManager().getState(NetworkState.class).startSinglePlayer(new WorldManager("Test World", 7));
                return null;
            });
            LobbyState lobby = waitFor(t, () -> {
                LobbyState s = t.getApp().getStateManager().getState(LobbyState.class);
                return s != null && s.isEnabled() ? s : null;
            });
            CharacterEditor editor = t.call(() -> find(CharacterEditor.class, t));
            // Created as Zed then Anna, yet the check below expects "[Anna, Zed]", so it relies on
            // the order the lobby lists them in rather than on creation order.
            for( String name : new String[] { "Zed", "Anna" } ) {
                t.call(() -> {
                    lobby.createCharacter();
                    editor.setComponent(Race.create("human-lowland", lobby.getEntityData()));
                    editor.setComponent(new Name(name));
                    editor.setComponent(new HairColor(ColorRGBA.Brown));
                    editor.setComponent(new SkinColor(ColorRGBA.Orange));
                    lobby.saveCharacter();
                    lobby.cancelEdit();
                    return null;
                });
            }
            // A false comparison is mapped to null because waitFor treats only null as not ready
            // yet.
            waitFor(t, () -> names(t).equals("[Anna, Zed]") ? true : null);

            // Selecting a stored character shows it read-only; Delete asks, then trashes it
            t.call(() -> {
                // Index 0 is Anna, the first of the listed names.
                find(ListBox.class, t).getSelectionModel().setSelection(0);
                return null;
            });
            // getCharacter stays null until the selection has reached the editor, which keeps
            // waitFor polling.
            waitFor(t, () -> editor.getCharacter());
            OptionPanel prompt = t.call(() -> {
                assertTrue(editor.isReadOnly());
                lobby.promptMoveToTrash();
                return t.getApp().getStateManager().getState(OptionPanelState.class).getCurrent();
            });
            assertEquals("Really delete 'Anna'?", prompt.getMessage());
            t.call(() -> {
                // Option 0 is taken as the confirming choice; the panel is then closed by hand.
                prompt.getOptions()[0].execute(null);
                prompt.close();
                return null;
            });
            waitFor(t, () -> names(t).equals("[Zed]") ? true : null);
        } finally {
            t.stop();
        }
    }

    private static String names( TestApp t ) {
        List<String> names = new ArrayList<>();
        for( Object o : find(ListBox.class, t).getModel() ) {
            // Every model entry is cast to Entity and must carry a Name, or this throws.
            names.add(((Entity)o).get(Name.class).getName());
        }
        return names.toString();
    }

    static <T> T waitFor( TestApp t, Callable<T> check ) throws Exception {
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds, before failing. Each check
        // runs on the render thread, and the first non-null result is returned.
        for( int i = 0; i < 400; i++ ) {
            T result = t.call(check);
            if( result != null ) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    @SuppressWarnings("unchecked")
    static <T> T find( Class<T> type, TestApp t ) {
        List<Spatial> found = new ArrayList<>();
        t.getApp().getGuiNode().depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                found.add(s);
            }
        });
        return (T)found.get(0);
    }
}
