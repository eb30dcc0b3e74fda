package zenratia.client;

import com.jme3.scene.Spatial;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static zenratia.client.GameSettingsStateTest.field;
import static zenratia.client.GameSettingsStateTest.frames;
import static zenratia.client.GameSettingsStateTest.savedSettings;

import zenratia.GameConstants;

public class WhatsNewStateTest {

    private static TestApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = new TestApp();
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    /**
     *  The first line of the page the window shows.
     */
    private static String heading( Container window ) {
        for( Spatial child : window.getLayout().getChildren() ) {
            if( child instanceof Container && ((Container)child).getChild(0) instanceof Label ) {
                return ((Label)((Container)child).getChild(0)).getText();
            }
        }
        return null;
    }

    private static boolean shown( ActionButton button ) {
        return button.isEnabled() && button.getCullHint() != Spatial.CullHint.Always;
    }

    @Test
    public void bookShowsNewestFirstPagesAndStaysClosed() throws Exception {
        WhatsNewState book = app.call(() -> app.getApp().getStateManager().getState(WhatsNewState.class));
        frames(app, 3);
        app.call(() -> {
            assertTrue(book.isEnabled());
            Container window = field(book, "window");
            ActionButton next = field(book, "next");
            ActionButton previous = field(book, "previous");
            assertNotNull("the book is showing", window.getParent());
            assertEquals("Settings and Overlays", heading(window));
            assertFalse(shown(next));
            assertTrue(shown(previous));

            book.olderVersion();
            assertEquals("Characters", heading(window));
            assertTrue(shown(next));
            book.olderVersion();
            book.olderVersion();
            assertEquals("First Steps", heading(window));
            assertFalse(shown(previous));
            book.newerVersion();
            assertEquals("Characters", heading(window));

            book.close();
            assertFalse(book.isEnabled());
            assertNull(window.getParent());
            return true;
        });
        assertEquals(GameConstants.buildVersion(), savedSettings().get("WhatsNewState.lastLook"));
        // As at the next start
        assertFalse(new WhatsNewState().isEnabled());
    }

    @Test
    public void bookShowsOnlyWhenTheBuildIsNewer() throws Exception {
        String version = GameConstants.buildVersion();
        assertTrue(version.matches("\\d{8}"));
        assertTrue(version.compareTo("00000000") > 0);
        for( String lastLook : new String[] { "20000101", version, "99991231" } ) {
            ZenratiaConfig.getInstance().getStartupSettings().put("WhatsNewState.lastLook", lastLook);
            assertEquals(lastLook, lastLook.equals("20000101"), new WhatsNewState().isEnabled());
        }
    }
}
