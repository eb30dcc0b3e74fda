package zenratia.client.net;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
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
            CharacterEditor editor = t.call(() -> find(t.getApp().getGuiNode(), CharacterEditor.class));
            for( String name : new String[] { "Zed", "Anna" } ) {
                t.call(() -> {
                    EntityData ed = lobby.getEntityData();
                    lobby.createCharacter();
                    assertFalse(editor.isReadOnly());
                    editor.setComponent(Race.create("human-lowland", ed));
                    editor.setComponent(new Name(name));
                    editor.setComponent(new HairColor(ColorRGBA.Brown));
                    editor.setComponent(new SkinColor(ColorRGBA.Orange));
                    lobby.saveCharacter();
                    lobby.cancelEdit();
                    return null;
                });
            }
            assertEquals("[Anna, Zed]", waitFor(t, () -> names(t, "[Anna, Zed]")));

            // Selecting a stored character shows it read-only; Delete asks, then trashes it
            t.call(() -> {
                find(t.getApp().getGuiNode(), ListBox.class).getSelectionModel().setSelection(0);
                return null;
            });
            waitFor(t, () -> editor.getCharacter() != null ? true : null);
            OptionPanel prompt = t.call(() -> {
                assertTrue(editor.isReadOnly());
                assertEquals("Anna", editor.getCharacter().get(Name.class).getName());
                lobby.promptMoveToTrash();
                return t.getApp().getStateManager().getState(OptionPanelState.class).getCurrent();
            });
            assertEquals("Really delete 'Anna'?", prompt.getMessage());
            t.call(() -> {
                prompt.getOptions()[0].execute(null);
                prompt.close();
                return null;
            });
            assertEquals("[Zed]", waitFor(t, () -> names(t, "[Zed]")));
        } finally {
            t.stop();
        }
    }

    private static String names( TestApp t, String expected ) throws Exception {
        List<String> names = new ArrayList<>();
        for( Object o : t.call(() -> find(t.getApp().getGuiNode(), ListBox.class)).getModel() ) {
            names.add(((Entity)o).get(Name.class).getName());
        }
        return expected.equals(names.toString()) ? expected : null;
    }

    private static <T> T waitFor( TestApp t, Callable<T> check ) throws Exception {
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
    static <T> T find( Spatial root, Class<T> type ) {
        List<Spatial> found = new ArrayList<>();
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                found.add(s);
            }
        });
        return found.isEmpty() ? null : (T)found.get(0);
    }
}
