/*
 * Reference-counts modal progress holds per owner and shows the view while any hold remains.
 * openView and releaseView may run on any thread; they edit the maps under the object lock and
 * raise the volatile changed flag. update on the render thread clears that flag and rebuilds or
 * closes the popup. While the popup is up, each frame also lists tracker progress from threads
 * passing the filter and re-centers the window. Closing drops the splash, so each new showing
 * needs setSplash again.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.scene.Node;
import com.jme3.ui.Picture;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A modal progress view that stays up while any owner holds it. Owners
 *  may open and release from any thread; each open of an owner needs its
 *  own release.
 */
public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    /**
     * Maps each owner to how many opens it still has to release. Both maps are LinkedHashMaps, so
     * messages keep the order of each owner's first open, even when the owner's message is later
     * replaced.
     */
    private final Map<Object, Integer> holds = new LinkedHashMap<>();
    private final Map<Object, String> messages = new LinkedHashMap<>();
    /**
     * Written from any thread and cleared only by update, which then rebuilds the view.
     */
    private volatile boolean changed;
    private volatile Predicate<Thread> threadFilter;
    private volatile String splash;
    /**
     * Touched only on the render thread. It stops the same splash image from being loaded again on
     * every refresh.
     */
    private String shownSplash;

    private Node view = new Node("progressView");
    private Picture splashPicture;
    private Container window;
    private Label message;
    private Label details;

    public synchronized void openView( Object owner, String msg ) {
        // Each call adds one hold. An owner that opens twice has a count of 2 and must release
        // twice before the view can close.
        holds.merge(owner, 1, Integer::sum);
        // Replaces this owner's earlier message, so each owner shows only its latest one.
        messages.put(owner, msg);
        changed = true;
    }

    public synchronized void releaseView( Object owner ) {
        Integer count = holds.get(owner);
        // An unknown owner or an extra release leaves the state untouched and does not set
        // changed.
        if( count == null ) {
            log.warn("releaseView() for an owner that holds no view:" + owner);
            return;
        }
        // For example, a count of 2 drops to 1 and the view stays up. At 1 the owner and its
        // message are removed.
        if( count > 1 ) {
            holds.put(owner, count - 1);
        } else {
            holds.remove(owner);
            messages.remove(owner);
        }
        changed = true;
    }

    /**
     *  The image shown behind the view, until the view closes.
     */
    public void setSplash( String image ) {
        this.splash = image;
        this.changed = true;
    }

    /**
     *  Threads passing the filter have their trackers' progress listed;
     *  null lists none.
     */
    public void setMainThreadFilter( Predicate<Thread> filter ) {
        this.threadFilter = filter;
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        message = window.addChild(new Label("", new ElementId("window.title")));
        details = window.addChild(new Label(""));
        // z of 1 draws the window in front of the splash picture, which sits at z 0.
        window.setLocalTranslation(0, 0, 1);
        view.attachChild(window);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Forces a refresh, so holds opened while the state was disabled appear once it is
        // enabled.
        changed = true;
    }

    @Override
    protected void onDisable() {
        // Hides the view but keeps the holds, so enabling again shows it for the same owners.
        closeView();
    }

    @Override
    public void update( float tpf ) {
        if( changed ) {
            // Cleared before refreshing, so a change another thread makes during the refresh
            // triggers another refresh next frame.
            changed = false;
            refreshView();
        }
        if( view.getParent() != null ) {
            String text = trackerText();
            // The label is updated only when the tracker text actually differs.
            if( !text.equals(details.getText()) ) {
                details.setText(text);
            }
            getState(GuiState.class).center(window);
        }
    }

    protected void refreshView() {
        String text;
        // The lock covers only reading the maps. The scene and popup work below runs outside it.
        synchronized( this ) {
            // With no holds left the popup closes, even when the splash changed.
            if( holds.isEmpty() ) {
                closeView();
                return;
            }
            text = String.join("\n", messages.values());
        }
        message.setText(text);
        // A new picture is built only when the requested image differs from the one shown. It is
        // sized to the full GUI and put first in the view node.
        if( splash != null && !splash.equals(shownSplash) ) {
            Vector2f size = getState(GuiState.class).getGuiSize();
            splashPicture = new Picture("splash");
            splashPicture.setImage(getApplication().getAssetManager(), splash, false);
            splashPicture.setWidth(size.x);
            splashPicture.setHeight(size.y);
            splashPicture.setLocalTranslation(0, 0, 0);
            view.attachChildAt(splashPicture, 0);
            shownSplash = splash;
        }
        // The popup is shown only once and stays up across refreshes. It dims the screen behind it
        // with 75% opaque black.
        if( view.getParent() == null ) {
            GuiGlobals.getInstance().getPopupState().showModalPopup(view, new ColorRGBA(0, 0, 0, 0.75f));
        }
    }

    protected void closeView() {
        if( view.getParent() != null ) {
            GuiGlobals.getInstance().getPopupState().closePopup(view);
        }
        if( splashPicture != null ) {
            splashPicture.removeFromParent();
            splashPicture = null;
        }
        // Clearing both fields means the next showing starts without a splash unless setSplash is
        // called again.
        splash = null;
        shownSplash = null;
    }

    protected String trackerText() {
        // The volatile field is read once, so a concurrent change cannot swap the filter partway
        // through the loop.
        Predicate<Thread> filter = threadFilter;
        if( filter == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for( Thread t : ProgressTrackers.getTrackedThreads() ) {
            if( !filter.test(t) ) {
                continue;
            }
            for( ProgressTracker tracker : ProgressTrackers.getThreadTrackers(t) ) {
                // The progress fraction is truncated to a percentage: 0.427 gives "Loading 42%".
                sb.append(String.format("%s %d%%\n", tracker.getMessage(), (int)(tracker.getProgress() * 100)));
            }
        }
        // trim drops the newline after the last entry, and gives an empty string when there are no
        // trackers.
        return sb.toString().trim();
    }
}
