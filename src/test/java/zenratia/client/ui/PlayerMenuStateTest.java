/*
 * Checks that the player menu keeps at most one submenu enabled, that a submenu's button toggles
 * it, and that an unknown name is rejected.
 */
package zenratia.client.ui;

import com.jme3.app.state.AppState;
import com.simsilica.lemur.Action;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.ui.map.MapViewState;

public class PlayerMenuStateTest {

    @Test
    public void oneSubmenuAtATime() {
        PlayerMenuState menu = new PlayerMenuState();
        AppState map = new MapViewState();
        AppState journal = new JournalState();
        // Both submenus start disabled, so any enabled state seen later comes from the menu.
        map.setEnabled(false);
        journal.setEnabled(false);
        Action mapButton = menu.addSubmenu("Map", map);
        menu.addSubmenu("Journal", journal);

        menu.selectSubmenu("Map");
        assertTrue(menu.isSelected("Map"));
        assertTrue(map.isEnabled());

        // Selecting another closes the first
        menu.selectSubmenu("Journal");
        assertFalse(menu.isSelected("Map"));
        assertFalse(map.isEnabled());
        assertTrue(journal.isEnabled());

        // Its button opens a closed submenu and closes the open one
        mapButton.execute(null);
        assertTrue(map.isEnabled());
        assertFalse(journal.isEnabled());
        mapButton.execute(null);
        assertFalse(map.isEnabled());
        assertFalse(menu.isSelected("Map"));

        try {
            menu.selectSubmenu("Nowhere");
            fail("Unknown submenu was selected");
        } catch( IllegalArgumentException e ) {
            // The expected message has no space after the colon.
            assertEquals("No submenu found for:Nowhere", e.getMessage());
        }
    }
}
