/*
 * Checks the book of changes that WhatsNewState shows at start. The newest page comes first, Next
 * and Previous are offered only where a newer or older page exists, and closing records the build
 * version under WhatsNewState.lastLook. Whether a fresh state starts enabled depends only on how
 * the stored last look compares with the build version. The view helper reads private fields
 * through the settings test's reflection helper, on the render thread.
 */
package zenratia.client;

import com.jme3.scene.Spatial;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;

import java.util.List;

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
    private static WhatsNewState book;

    @BeforeClass
    public static void start() throws Exception {
        app = new TestApp();
        book = app.call(() -> app.getApp().getStateManager().getState(WhatsNewState.class));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     *  The shown page's heading, then whether Next and Previous are offered.
     */
    private static List<Object> view() throws Exception {
        return app.call(() -> {
            Container window = field(book, "window");
            String heading = null;
            for( Container page : GameSettingsStateTest.<List<Container>>field(book, "pages") ) {
                // Only the page currently attached to the window is the one shown.
                if( page.getParent() == window ) {
                    // A page's first child is its heading label.
                    heading = ((Label)page.getChild(0)).getText();
                }
            }
            ActionButton next = field(book, "next");
            ActionButton previous = field(book, "previous");
            // A button counts as offered only when it is enabled and not culled; String.valueOf
            // turns a missing page into "null" so List.of accepts it.
            return List.of(String.valueOf(heading), next.isEnabled() && next.getCullHint() != Spatial.CullHint.Always,
                           previous.isEnabled() && previous.getCullHint() != Spatial.CullHint.Always);
        });
    }

    @Test
    public void bookShowsNewestFirstPagesAndStaysClosed() throws Exception {
        // Two updates let the book open before its window is checked.
        frames(app, 2);
        assertTrue(app.call(() -> ((Container)field(book, "window")).getParent() != null));
        // The newest page has no newer page, so Next is off and Previous is on.
        assertEquals(List.of("Settings and Overlays", false, true), view());
        app.call(() -> { book.olderVersion(); return true; });
        assertEquals(List.of("Characters", true, true), view());
        app.call(() -> { book.olderVersion(); book.olderVersion(); return true; });
        // From "Characters", two steps back reach "First Steps", the oldest page, where Previous
        // is off.
        assertEquals(List.of("First Steps", true, false), view());
        app.call(() -> { book.newerVersion(); return true; });
        assertEquals(List.of("Characters", true, true), view());

        app.call(() -> { book.close(); return true; });
        assertFalse(book.isEnabled());
        // Closing saves the build version as the last look.
        assertEquals(GameConstants.buildVersion(), savedSettings().get("WhatsNewState.lastLook"));
        // As at the next start
        assertFalse(new WhatsNewState().isEnabled());
    }

    @Test
    public void bookShowsOnlyWhenTheBuildIsNewer() throws Exception {
        String version = GameConstants.buildVersion();
        // The build version is eight digits, so comparing strings orders versions the same way as
        // comparing numbers.
        assertTrue(version.matches("\\d{8}") && version.compareTo("00000000") > 0);
        // The cases are a last look older than, equal to and later than the build.
        for( String lastLook : new String[] { "20000101", version, "99991231" } ) {
            ZenratiaConfig.getInstance().getStartupSettings().put("WhatsNewState.lastLook", lastLook);
            // Only the older last look opens the book; the last look is the failure message.
            assertEquals(lastLook, lastLook.equals("20000101"), new WhatsNewState().isEnabled());
        }
    }
}
