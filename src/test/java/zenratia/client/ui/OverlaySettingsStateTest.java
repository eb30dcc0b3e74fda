package zenratia.client.ui;

import com.google.common.io.Resources;
import com.jme3.app.Application;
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
            return new DataSession() {
                public String getText( String id ) {
                    try {
                        return Resources.toString(Resources.getResource("text-db/" + id), StandardCharsets.UTF_8);
                    } catch( IOException e ) {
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
            app.getApp().getStateManager().attachAll(new GameStandIn(), new ScreenAnnotationsState());
            return app.getApp().getStateManager().getState(GameSettingsState.class);
        });
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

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

    private static <T extends Spatial> T find( Container panel, Class<T> type, int index ) {
        List<T> found = new ArrayList<>();
        collect(panel, type, found);
        return index < found.size() ? found.get(index) : null;
    }

    private static <T extends Spatial> void collect( Container panel, Class<T> type, List<T> found ) {
        for( Spatial child : panel.getChildren() ) {
            if( type.isInstance(child) ) {
                found.add(type.cast(child));
            } else if( child instanceof Container ) {
                collect((Container)child, type, found);
            }
        }
    }

    @Test
    public void panelChangesAreDrawnSavedAndRestored() throws Exception {
        OverlaySettingsState overlays = new OverlaySettingsState();
        app.call(() -> {
            settings.setDebugHudEnabled(true);
            app.getApp().getStateManager().attach(overlays);
            return true;
        });
        frames(app, 3);
        // The debug HUD is on, so no overlay
        assertEquals(List.of(), app.call(() -> drawnTexts()));

        app.call(() -> {
            settings.setDebugHudEnabled(false);
            Container panel = settings.getMainOverlayPanel();
            find(panel, TextField.class, 0).setText("Hello ${character}!");
            Selector<?> anchors = find(panel, Selector.class, 1);
            ((Selector)anchors).setSelectedItem(anchors.getModel().get(6));
            return true;
        });
        frames(app, 3);
        assertEquals(List.of("Hello !"), app.call(() -> drawnTexts()));

        // The hand-drawn effect shows the signature block instead
        app.call(() -> { settings.setHandDrawnEnabled(true); return true; });
        frames(app, 3);
        assertEquals(List.of(" \n"), app.call(() -> drawnTexts()));
        app.call(() -> { settings.setHandDrawnEnabled(false); return true; });

        // Leaving the game saves, the next game restores
        app.call(() -> { app.getApp().getStateManager().detach(overlays); return true; });
        frames(app, 3);
        String json = (String)ZenratiaConfig.getInstance().getStartupSettings().get(OverlaySettingsState.MAIN_OVERLAY);
        assertEquals("Hello ${character}!", ScreenAnnotation.fromJson(json).getExpression());

        OverlaySettingsState next = new OverlaySettingsState();
        app.call(() -> { app.getApp().getStateManager().attach(next); return true; });
        frames(app, 3);
        app.call(() -> {
            Container panel = settings.getMainOverlayPanel();
            assertEquals("Hello ${character}!", find(panel, TextField.class, 0).getText());
            assertNull("one set of controls", find(panel, TextField.class, 1));
            return true;
        });
        assertEquals(List.of("Hello !"), app.call(() -> drawnTexts()));
        ScreenAnnotation restored = field(next, "overlay");
        assertEquals(new Vector2f(-1, -1), restored.getAnchor());
    }
}
