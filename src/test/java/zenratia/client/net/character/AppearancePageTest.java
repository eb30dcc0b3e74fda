/*
 * Walks character creation in a single-player world up to the AppearancePage. There it sets hair
 * and skin colours through the ColorChooser popup, swaps worn clothing between the page's two
 * ListBoxes, checks the preview texture and saves. The saved entity is then read straight from the
 * world's EntityData for its name, colours and worn clothing, and reloading the page's clothing
 * must list the same worn items. UI steps run on the render thread through t.call; waitFor polls
 * wherever the page only picks up a change on a later update.
 */
package zenratia.client.net.character;

import com.jme3.material.MatParamTexture;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.texture.image.ImageRaster;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.TestApp;
import zenratia.client.ZenratiaConfig;
import zenratia.client.net.LobbyState;
import zenratia.client.net.NetworkState;
import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.fabric.FabricConfig;
import zenratia.world.WorldManager;

public class AppearancePageTest {

    @Test
    public void savesColoursAndWornClothes() throws Exception {
        TestApp t = new TestApp();
        // Kept in a variable so the stored components can be read from its EntityData after the UI
        // has saved them.
        WorldManager world = new WorldManager("Test World", 7);
        try {
            t.call(() -> {
                ZenratiaConfig.getInstance().getStartupSettings().put("player.name", "tester");
                t.getApp().getStateManager().getState(NetworkState.class).startSinglePlayer(world);
                return null;
            });
            LobbyState lobby = waitFor(t, () -> {
                LobbyState s = t.getApp().getStateManager().getState(LobbyState.class);
                return s != null && s.isEnabled() ? s : null;
            });
            CharacterEditor editor = t.call(() -> find(t.getApp().getGuiNode(), CharacterEditor.class).get(0));
            t.call(() -> {
                // Runs the action of each button in the GUI whose action is named "Create
                // Character".
                for( ActionButton b : find(t.getApp().getGuiNode(), ActionButton.class) ) {
                    if( "Create Character".equals(b.getAction().getName()) ) {
                        b.getAction().execute(b);
                    }
                }
                return null;
            });
            // Continue through the pages before it (info, race)
            AppearancePage page = waitFor(t, () -> {
                AbstractCharacterPage current = find(editor, AbstractCharacterPage.class).get(0);
                if( current instanceof AppearancePage ) {
                    return (AppearancePage)current;
                }
                if( current.getNextActions().length > 0 ) {
                    current.getNextActions()[0].execute(null);
                }
                return null;
            });

            ColorRGBA hair = t.call(() -> {
                // An empty name is refused
                TextField name = find(page, TextField.class).get(0);
                // Whitespace alone counts as empty: the character keeps a null id, so nothing was
                // stored.
                name.setText("  ");
                page.getNextActions()[0].execute(null);
                assertNull(editor.getCharacter().getId());
                assertEquals("Please enter a character name.", getPopupState(t).getCurrent().getMessage());
                getPopupState(t).close();
                name.setText("Mira");

                page.changeHairColor();
                ColorChooser chooser = find(t.getApp().getGuiNode(), ColorChooser.class).get(0);
                chooser.setColor(new ColorRGBA(0.2f, 0.4f, 0.8f, 1));
                // Cloned so that later changes to the chooser cannot alter the value compared
                // below.
                return chooser.getColor().clone();
            });
            // The page takes the chooser's colour on its next update
            waitFor(t, () -> hair.equals(page.getComponent(HairColor.class).getColor()) ? true : null);
            t.call(() -> {
                page.closeColorPopup();
                page.changeSkinColor();
                find(t.getApp().getGuiNode(), ColorChooser.class).get(0).setColor(ColorRGBA.Green);
                return null;
            });
            waitFor(t, () -> ColorRGBA.Green.equals(page.getComponent(SkinColor.class).getColor()) ? true : null);
            // Reset goes back to the race's default
            ColorRGBA skin = t.call(() -> {
                page.closeColorPopup();
                // The expected colour is the first body config for the page's race type name, read
                // after the reset.
                page.resetSkinColor();
                String race = page.getComponent(Race.class).getTypeName(editor.getEntityData());
                return editor.getBodyConfigs().getFirst(race).getSkinColor();
            });
            t.call(() -> {
                // Take off the shirt, put on the linen shirt
                List<ListBox> lists = find(page, ListBox.class);
                // Index 1 holds worn items and index 0 the available ones; the available list
                // gains the Burlap Shirt once it is removed.
                lists.get(1).getSelectionModel().setSelection(indexOf(lists.get(1), "Burlap Shirt"));
                page.removeClothing();
                assertEquals("[Burlap Shirt, Linen Shirt, Linen Trousers]", lists.get(0).getModel().toString());
                lists.get(0).getSelectionModel().setSelection(indexOf(lists.get(0), "Linen Shirt"));
                page.wearClothing();
                return null;
            });
            // The preview shows the linen shirt over the skin
            ColorRGBA linen = FabricConfig.getFabric(3).getDiffuse().getColor(0, 0, new ColorRGBA());
            waitFor(t, () -> linen.equals(previewPixel(editor, 128, 170)) ? true : null);

            EntityId id = t.call(() -> {
                // The first next action on this page saves, which is when the character gets its
                // id.
                page.getNextActions()[0].execute(null);
                return editor.getCharacter().getId();
            });
            assertNotNull(id);

            EntityData ed = world.getEntityData();
            assertEquals("Mira", ed.getComponent(id, Name.class).getName());
            assertEquals(new HairColor(hair), ed.getComponent(id, HairColor.class));
            assertEquals(new SkinColor(skin), ed.getComponent(id, SkinColor.class));
            Set<String> worn = new HashSet<>();
            // An item counts as worn when its ClothingInfo parent is the character and it also has
            // WornBy.
            for( EntityId item : ed.findEntities(Filters.fieldEquals(ClothingInfo.class, "parent", id),
                                                  ClothingInfo.class, WornBy.class) ) {
                worn.add(ed.getComponent(item, ObjectName.class).getName(ed));
            }
            // Burlap Shorts never showed in the available list, so it stayed worn throughout.
            assertEquals(Set.of("Burlap Shorts", "Linen Shirt"), worn);
            // Reopened, the page finds them worn
            assertEquals(worn, t.call(() -> {
                page.loadAvailableClothing(editor.getCharacter());
                Set<String> names = new HashSet<>();
                find(page, ListBox.class).get(1).getModel().forEach(c -> names.add(c.toString()));
                return names;
            }));
        } finally {
            t.stop();
            world.close();
        }
    }

    private static OptionPanelState getPopupState( TestApp t ) {
        return t.getApp().getStateManager().getState(OptionPanelState.class);
    }

    private static int indexOf( ListBox<?> list, String name ) {
        // Matches on each model entry's toString; a missing name fails the test instead of
        // returning -1.
        for( int i = 0; i < list.getModel().size(); i++ ) {
            if( name.equals(list.getModel().get(i).toString()) ) {
                return i;
            }
        }
        throw new AssertionError("Not in list:" + name);
    }

    private static ColorRGBA previewPixel( CharacterEditor editor, int x, int y ) {
        // Samples the DiffuseMap of the first Geometry under the editor's viewport root. It
        // returns null while there is no geometry or no such texture, which waitFor reads as not
        // ready.
        List<Geometry> geoms = find(editor.getViewportRoot(), Geometry.class);
        MatParamTexture map = geoms.isEmpty() ? null : geoms.get(0).getMaterial().getTextureParam("DiffuseMap");
        return map == null ? null : ImageRaster.create(map.getTextureValue().getImage()).getPixel(x, y);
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
    static <T> List<T> find( Spatial root, Class<T> type ) {
        List<T> found = new ArrayList<>();
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                found.add((T)s);
            }
        });
        return found;
    }
}
