package zenratia.client.ui;

import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.bounding.BoundingBox;
import com.jme3.font.BitmapText;
import com.jme3.math.Vector2f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static zenratia.client.GameSettingsStateTest.field;
import static zenratia.client.GameSettingsStateTest.frames;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.TestApp;
import zenratia.client.ZenratiaConfig;
import zenratia.net.DataSession;

public class OverlaySettingsStateTest {

    private static TestApp app;
    private static GameSettingsState settings;

    /**
     *  Stands in for the running game: only its data session is used.
     */
    static class GameStandIn extends GameSessionState {
        GameStandIn() {
            super(null, false);
        }
        @Override
        public DataSession getDataSession() {
            // Each call builds a new session; getText loads "text-db/" plus the id from the
            // classpath as UTF-8, and Guava's getResource throws IllegalArgumentException when no
            // such resource exists.
            return new DataSession() {
                public String getText( String id ) {
                    try {
                        return Resources.toString(Resources.getResource("text-db/" + id), StandardCharsets.UTF_8);
                    } catch( IOException e ) {
                        // The checked IOException is rethrown unchecked because the overridden
                        // method cannot declare it.
                        throw new RuntimeException(e);
                    }
                }
                public void setLocale( String locale ) {
                }
                public CellArray getCellArray( CellArrayId id ) {
                    return null;
                }
            };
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

    @BeforeClass
    public static void start() throws Exception {
        app = new TestApp();
        settings = app.call(() -> {
            app.getApp().getStateManager().attach(new GameStandIn());
            return app.getApp().getStateManager().getState(GameSettingsState.class);
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     * Returns one string per annotation child of the "screenAnnotations" GUI child, in child
     * order, and an empty list when that node is missing or has been detached; each annotation
     * must be a Node whose first child is a BitmapText.
     */
    private static List<String> drawnTexts() {
        List<String> result = new ArrayList<>();
        Node root = (Node)app.getApp().getGuiNode().getChild("screenAnnotations");
        if( root != null && root.getParent() != null ) {
            for( Spatial annotation : root.getChildren() ) {
                // The text comes first, then its shadow
                List<Spatial> parts = ((Node)annotation).getChildren();
                result.add(((BitmapText)parts.get(0)).getText());
            }
        }
        return result;
    }

    /**
     * Returns the index-th match in depth-first child order (index 1 is the second Selector, for
     * example), or null when there are fewer matches.
     */
    private static <T extends Spatial> T find( Container panel, Class<T> type, int index ) {
        List<T> found = new ArrayList<>();
        collect(panel, type, found);
        return index < found.size() ? found.get(index) : null;
    }

    /**
     * A child that matches the type is not searched further, so matches nested inside a matching
     * Container are not collected.
     */
    private static <T extends Spatial> void collect( Container panel, Class<T> type, List<T> found ) {
        for( Spatial child : panel.getChildren() ) {
            if( type.isInstance(child) ) {
                found.add(type.cast(child));
            } else if( child instanceof Container ) {
                collect((Container)child, type, found);
            }
        }
    }

    private static OverlaySettingsState enterGame() throws Exception {
        OverlaySettingsState overlays = new OverlaySettingsState();
        // Both states are attached in one call, so they become active together.
        app.call(() -> { app.getApp().getStateManager().attachAll(new ScreenAnnotationsState(), overlays); return true; });
        frames(app, 2);
        return overlays;
    }

    private static void leaveGame( OverlaySettingsState overlays ) throws Exception {
        // The && short-circuits, so ScreenAnnotationsState is detached only if detaching the
        // overlays returned true.
        app.call(() -> app.getApp().getStateManager().detach(overlays)
                       && app.getApp().getStateManager().detach(app.getApp().getStateManager().getState(ScreenAnnotationsState.class)));
        frames(app, 2);
    }

    @Test
    public void panelChangesAreDrawnSavedAndRestored() throws Exception {
        // The debug HUD is switched on before entering, so the first check sees no overlay at all.
        app.call(() -> { settings.setDebugHudEnabled(true); return true; });
        OverlaySettingsState overlays = enterGame();
        // The debug HUD is on, so no overlay
        assertEquals(List.of(), app.call(() -> drawnTexts()));

        app.call(() -> {
            settings.setDebugHudEnabled(false);
            Container panel = settings.getMainOverlayPanel();
            find(panel, TextField.class, 0).setText("Hello ${character}!");
            // Picks item 6 of the second Selector's model; after the restart that item reads back
            // as the anchor (-1, -1).
            Selector<?> anchors = find(panel, Selector.class, 1);
            ((Selector)anchors).setSelectedItem(anchors.getModel().get(6));
            return true;
        });
        frames(app, 2);
        // The expression "Hello ${character}!" is drawn as "Hello !", so the character placeholder
        // resolves to an empty string here.
        assertEquals(List.of("Hello !"), app.call(() -> drawnTexts()));

        // The hand-drawn effect shows the signature block instead
        app.call(() -> { settings.setHandDrawnEnabled(true); return true; });
        frames(app, 2);
        assertEquals(List.of(" \n"), app.call(() -> drawnTexts()));
        app.call(() -> { settings.setHandDrawnEnabled(false); return true; });

        // Leaving the game saves, the next game restores
        leaveGame(overlays);
        // Leaving the game stores the overlay as JSON in the startup settings under MAIN_OVERLAY,
        // and fromJson reads the expression back from it.
        String json = (String)ZenratiaConfig.getInstance().getStartupSettings().get(OverlaySettingsState.MAIN_OVERLAY);
        assertEquals("Hello ${character}!", ScreenAnnotation.fromJson(json).getExpression());

        OverlaySettingsState next = enterGame();
        // The rebuilt panel holds exactly one text field, and it carries the restored expression.
        assertEquals(List.of("Hello ${character}!", 1), app.call(() -> {
            List<TextField> fields = new ArrayList<>();
            collect(settings.getMainOverlayPanel(), TextField.class, fields);
            return List.of(fields.get(0).getText(), fields.size());
        }));
        assertEquals(List.of("Hello !"), app.call(() -> drawnTexts()));
        // The anchor is read from the private "overlay" field of the new state through the shared
        // reflection helper.
        assertEquals(new Vector2f(-1, -1), app.call(() -> ((ScreenAnnotation)field(next, "overlay")).getAnchor()));
        leaveGame(next);
    }

    @Test
    public void signatureBlockIsDrawnInsideTheScreen() throws Exception {
        OverlaySettingsState overlays = new OverlaySettingsState();
        app.call(() -> {
            // The seed, coordinate and character name are fixed, so the signature block always
            // draws the same content.
            app.getApp().getStateManager().attachAll(new ScreenAnnotationsState() {
                protected Object getSeed() {
                    return "6303091213578096447";
                }
                protected Object getCoordinate() {
                    return "1024, 12, -2048";
                }
                protected Object getCharacterName() {
                    return "Hero";
                }
            }, overlays);
            return null;
        });
        frames(app, 2);
        app.call(() -> {
            settings.setHandDrawnEnabled(true);
            return null;
        });
        frames(app, 2);
        // The bound is captured in the same call that switches hand-drawn off again, so the box is
        // the one drawn with the effect on and the flag does not leak into other tests.
        BoundingBox box = app.call(() -> {
            BoundingBox drawn = (BoundingBox)app.getApp().getGuiNode().getChild("screenAnnotations").getWorldBound();
            settings.setHandDrawnEnabled(false);
            return drawn;
        });
        leaveGame(overlays);
        // The drawn bound must lie within x 0 to 1280 and y 0 to 720.
        assertTrue(box.toString(), box.getMin(null).x >= 0 && box.getMin(null).y >= 0);
        assertTrue(box.toString(), box.getMax(null).x <= 1280 && box.getMax(null).y <= 720);
    }
}
