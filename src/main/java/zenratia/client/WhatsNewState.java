/*
 * Shows release notes as a modal, paged window, but only when the running build's version sorts
 * after the last version the user closed the window on. The constructor decides visibility from
 * the stored setting. initialize splits the bundled notes text into one page per part, with the
 * highest key first. The previous and next buttons move an index whose bounds setCurrentPage
 * enforces. onEnable defers showing the popup to the application queue, and close both hides the
 * window and stores the current version, so it stays hidden on later launches until the build
 * version changes.
 */
package zenratia.client;

import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zenratia.GameConstants;
import zenratia.client.ui.MarkdownUtil;
import zenratia.text.MultipartText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a few 'latest stuff' entries in a book-like
 *  display.  It is internally paged and is not shown if
 *  the user already read it since the last version they've
 *  played.  Closing it will mark the version as read.
 *
 */
public class WhatsNewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WhatsNewState.class);

    /**
     * Startup-setting key under which close stores the last version seen; it is derived from the
     * class's simple name.
     */
    private final static String LAST_LOOK_KEY = WhatsNewState.class.getSimpleName()+".lastLook";

    private Container window;
    private List<Container> pages = new ArrayList<>();

    /**
     * Index into pages; 0 is the newest entry because initialize inserts each page at the front.
     */
    private int currentPage = 0;

    private ActionButton previous;
    private ActionButton next;

    /**
     * Width passed to the markdown layout of every page.
     */
    private float maxWidth = 600;

    private String version;

    public WhatsNewState() {

        this.version = GameConstants.buildVersion();
        String lastLook = ZenratiaConfig.getInstance().getStartupSetting(LAST_LOOK_KEY, "00000000");
        log.info("version:" + version + " lastLook:" + lastLook);
        // Versions are compared as strings, so the window is enabled only when the build version
        // sorts lexicographically after the stored one; an equal version leaves it disabled.
        setEnabled(version.compareTo(lastLook) > 0);
    }

    /**
     * Moves toward the end of pages, which holds older entries; the bounds are enforced by
     * setCurrentPage.
     */
    protected void olderVersion() {
        setCurrentPage(currentPage + 1);
    }

    protected void newerVersion() {
        setCurrentPage(currentPage - 1);
    }

    protected void close() {

        setEnabled(false);

        // Mark this version as seen
        ZenratiaConfig.getInstance().getStartupSettings().put(LAST_LOOK_KEY, version);
        // Saving right away means the next start with the same build reads this version back and
        // the constructor leaves the window disabled.
        ZenratiaConfig.save();
    }

    @Override
    protected void initialize(Application app) {

        // Load the text and convert it to containers
        String text = loadText();
        Map<String, String> parts = MultipartText.parseParts(text);

        // Sort them into a map by key
        Map<String, String> sorted = new TreeMap<>(parts);

        // Build the containers and put them into
        // reverse order... so newer is first

        for( Map.Entry<String,String> e : sorted.entrySet() ) {
            Container page = MarkdownUtil.createContainer(new ElementId("book.page"));
            MarkdownUtil.populateContainer(page, maxWidth, e.getValue());
            // TreeMap iterates keys in ascending order and each page goes to index 0, so keys a,
            // b, c end up as pages c, b, a.
            pages.add(0, page);
        }

        ElementId base = new ElementId("dialog.window");

        // Create the window
        window = new Container(new BorderLayout(), base.child("container"));
        window.setInsets(new Insets3f(5, 5, 5, 5));
        window.setBorder(new QuadBackgroundComponent(new ColorRGBA(0.01f, 0.1f, 0.01f, 0.9f)));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)), BorderLayout.Position.South);
        buttons.setInsets(new Insets3f(20, 2, 2, 2));

        // next calls newerVersion, stepping the index down toward the newest page; previous steps
        // it up toward older ones.
        next = buttons.addChild(new ActionButton(new CallMethodAction(this, "newerVersion")));

        previous = buttons.addChild(new ActionButton(new CallMethodAction(this, "olderVersion")));

        buttons.addChild(new ActionButton(new CallMethodAction(this, "close")));

        // Shows the first page and hides whichever buttons can't move, so it has to run after both
        // buttons exist.
        updatePage();
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {

        // Queued on the application rather than run inside the enable call; the window's logical
        // state is updated once before it is handed to the popup state, which shows it modally
        // over a faint dark overlay.
        getApplication().enqueue(()->{
            resetPosition();
            window.updateLogicalState(0.01f);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.15f));
        });
    }

    @Override
    protected void onDisable() {
        // The window is detached but kept, so enabling again shows the same pages without
        // rebuilding them.
        window.removeFromParent();
    }

    @Override
    public void update(float tpf) {
    }

    protected void setCurrentPage( int page ) {

        // Clamps to 0..pages.size()-1: with three pages a request for 5 becomes 2 and -1 becomes
        // 0; a request that lands on the current page does nothing.
        if( page < 0 ) {
            page = 0;
        }
        if( page >= pages.size() ) {
            page = pages.size() - 1;
        }
        if( currentPage == page ) {
            return;
        }
        this.currentPage = page;
        updatePage();
    }

    protected void updatePage() {

        // Replaces any center child currently on the window
        window.addChild(pages.get(currentPage), BorderLayout.Position.Center);
        updateButtonState();
    }

    protected void updateButtonState() {
        // A button at the end of its range is both disabled and culled, so it neither reacts nor
        // is drawn; Inherit restores normal visibility.
        if( currentPage > 0 ) {
            next.setEnabled(true);
            next.setCullHint(Spatial.CullHint.Inherit);
        } else {
            next.setEnabled(false);
            next.setCullHint(Spatial.CullHint.Always);
        }
        if( currentPage < pages.size() - 1 ) {
            previous.setEnabled(true);
            previous.setCullHint(Spatial.CullHint.Inherit);
        } else {
            previous.setEnabled(false);
            previous.setCullHint(Spatial.CullHint.Always);
        }
    }

    protected void resetPosition() {

        // Relies on a GuiState being attached to the same state manager.
        GuiState gui = getState(GuiState.class);
        gui.center(window);
    }

    protected String loadText() {
        URL u = getClass().getResource("/text-db/docs/release-notes.txt");
        // A missing or unreadable notes file becomes a single message string instead of an
        // exception, so initialize always has text to parse.
        if( u == null ) return "release-notes.txt not found";
        try {
            return Resources.toString(u, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Error reading:" + u, e);
            return "Error reading release-notes.txt\nSee log for details.";
        }
    }
}
