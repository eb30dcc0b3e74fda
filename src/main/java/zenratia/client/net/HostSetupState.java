/*
 * Runs the modal dialog for choosing the port and description before a world is hosted, with a
 * side panel showing the local and public addresses and the ports to forward. It starts disabled;
 * setupHosting supplies the WorldManager and enables it, and onEnable starts a background lookup
 * of the public address. Each frame, update rebuilds the help when the port or address changed and
 * keeps both panels centered as a pair. startHosting hands the world to NetworkState, while cancel
 * closes it on a worker thread and returns to the main menu; a world still held at cleanup is
 * closed there.
 */
package zenratia.client.net;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.net.InetAddress;
import java.net.URL;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.client.ZenratiaConfig;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSetupState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostSetupState.class);

    /**
     * The #internetAddress, #localAddress, #basePort and #maxPort placeholders are filled in by
     * resetHelp.
     */
    private static String[] HELP = {
        "Setting up your server:",
        "",
        "Set the port that users will use to connect to your",
        "server and the description that will be presented to",
        "them.",
        "",
        "Internet users will connect to your server at:",
        "Host: #internetAddress",
        "Port: #basePort",
        "",
        "For internet users, make sure your internet firewall",
        "directs ports #basePort - #maxPort",
        "to IP address: #localAddress",
        ""
    };

    private WorldManager world;

    private Vector2f guiSize;
    private Container window;
    private Label title;
    private Spinner<Double> port;
    private TextField description;

    private Container helpWindow;
    private Label help;

    // Used to lookup the IP address
    private String ipRestUrl = ZenratiaConfig.getInstance().getStartupSetting("HostSetupState.ipRestUrl", "https://api.ipify.org");
    /**
     * Set only after a successful fetch, so later enables skip the lookup while a failure leaves
     * it false and the next enable tries again.
     */
    private boolean addressFound;

    /**
     * Both holders start as Unknown; ipRef lets update notice when the background lookup delivers
     * a new public address.
     */
    private VersionedHolder<String> localAddress = new VersionedHolder<>("Unknown");
    private VersionedHolder<String> internetAddress = new VersionedHolder<>("Unknown");
    private VersionedReference<String> ipRef = internetAddress.createReference();
    /**
     * Created in initialize from the spinner's model, so update relies on initialize having run.
     */
    private VersionedReference<Double> portRef;

    /**
     * Kept disabled so onEnable does not show the window until setupHosting provides a world.
     */
    public HostSetupState() {
        setEnabled(false);
    }

    /**
     * title is created in initialize, so this must be called after the state has initialized.
     */
    public void setupHosting( WorldManager world ) {
        this.world = world;
        title.setText("Setup Hosting for:" + world.getInfo().getName());
        setEnabled(true);
    }

    /**
     * Values below 1, or 65535 and above, show an error and leave the dialog open; an accepted
     * port is passed to NetworkState together with the description text.
     */
    protected void startHosting() {

        Double p = port.getValue();
        if( p == null || p.intValue() < 1 || p.intValue() >= 65535  ) {
            getState(GuiState.class).showError("Bad Port", "Please specify a valid port number\nbetween 1 and 65535", null);
            return;
        }

        getState(NetworkState.class).startHosting(world, p.intValue(), description.getText());
        world = null; // ownership transfers to the NetworkState
        setEnabled(false);
    }

    /**
     * With no world held nothing happens. Otherwise the world is closed on a worker thread, back()
     * is queued to the render thread, and the finally releases the progress view even if close
     * throws.
     */
    public void cancel() {
        log.info("cancel");

        if( world != null ) {
            getState(ProgressState.class).openView(this, "Closing world...");
            new Thread(()->{
                try {
                    world.close();
                    world = null;
                    getApplication().enqueue(()->{
                        back();
                        return null;
                    });
                } finally {
                    getState(ProgressState.class).releaseView(this);
                }
            }).start();
        }
    }

    protected void back() {
        setEnabled(false);
        getState(MainMenuState.class).setEnabled(true);
    }

    /**
     * A null spinner value falls back to 4234, the spinner's default.
     */
    public int getPort() {
        Double val = port.getValue();
        if( val == null ) {
            return 4234;
        }
        return val.intValue();
    }

    /**
     * Example: with port 4234 the help reads ports 4234 - 4238, four above the base port.
     */
    protected void resetHelp() {
        String s = String.join("\n", HELP);
        s = s.replaceAll("#internetAddress", internetAddress.getObject());
        s = s.replaceAll("#localAddress", localAddress.getObject());
        s = s.replaceAll("#basePort", String.valueOf(getPort()));
        s = s.replaceAll("#maxPort", String.valueOf(getPort() + 4));
        help.setText(s);
    }

    /**
     * Runs on a worker thread and blocks on an HTTP read of the configured URL, whose whole body
     * is taken as the address; the holder is set on the render thread so update sees the change
     * through ipRef.
     */
    protected void fetchInternetAddress() {
        if( addressFound )
            return;

        try {
            URL u = new URL(ipRestUrl);
            String internet = Resources.toString(u, Charsets.UTF_8);
            log.info("Retrieved public address:" + internet);
            getApplication().enqueue(()->{
                internetAddress.setObject(internet);
                return null;
            });
            addressFound = true;

        } catch( Exception e ) {
            log.error("Error fetching internet addresses from:" + ipRestUrl, e);
            getApplication().enqueue(()->{
                internetAddress.setObject("ERROR");
                return null;
            });
        }
    }

    /**
     * Called on the render thread from initialize, before the first resetHelp.
     */
    protected void fetchLocalAddress() {
        try {
            String local = InetAddress.getLocalHost().getHostAddress();
            log.info("Retrieved local address:" + local);
            localAddress.setObject(local);
        } catch( Exception e ) {
            log.error("Error fetching local IP address", e);
            localAddress.setObject("ERROR");
        }
    }

    /**
     * The local address is fetched first so the first help text already includes it.
     */
    @Override
    protected void initialize( Application app ) {
        fetchLocalAddress();

        window = new Container(new ElementId("window"));

        title = window.addChild(new Label("Host World", new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("Port:"));

        // Ranges from 1 to 65535, starting at 4234, and steps by 1; the renderer and editor use no
        // decimals.
        RangedValueModel range = new DefaultRangedValueModel(1, 65535, 4234);
        ValueRenderer<Double> renderer = ValueRenderers.formattedRenderer("%.0f", "error");
        port = properties.addChild(new Spinner<>(SequenceModels.rangedSequence(range, 1, 1), renderer), 1);
        port.setValueEditor(ValueEditors.doubleEditor("%.0f"));
        portRef = port.getModel().createReference();

        window.addChild(new Label("Server Description:"));
        description = window.addChild(new TextField("This is my server."));
        description.setSingleLine(false);
        description.setPreferredLineCount(5);
        description.setPreferredWidth(375);

        window.addChild(new Label("Additional settings would go here.\n\n\n"));

        // Bottom row of buttons
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // Each button calls the named method reflectively, so these method names must stay in step
        // with the strings.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "startHosting")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));

        // Help on the side
        ElementId helpId = new ElementId("help");
        helpWindow = new Container(new SpringGridLayout(Axis.Y, Axis.X,
                                                        FillMode.Last, FillMode.Even), helpId.child("window"));
        helpWindow.addChild(new Label("Help", helpId.child("title")));
        help = helpWindow.addChild(new Label("This is where help goes.", helpId.child("label")));

        resetHelp();


    }

    @Override
    protected void cleanup( Application app ) {
        if( world != null ) {
            log.warn("Closing world that was left open:" + world);
            world.close();
        }
    }

    @Override
    protected void onEnable() {

        if( !addressFound ) {
            new Thread(()->fetchInternetAddress()).start();
        }

        // Center ourselves on the screen
        GuiGlobals globals = GuiGlobals.getInstance();
        guiSize = globals.getPopupState().getGuiSize();
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));

        // Attached straight to the GUI node rather than as a popup, so it is not modal itself;
        // onDisable removes it.
        globals.getPopupState().getGuiNode().attachChild(helpWindow);

        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        helpWindow.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // The help text is rebuilt only when the port model or the public address changed since
        // the last frame.
        boolean helpChanged = false;
        if( portRef.update() ) {
            helpChanged = true;
        }
        if( ipRef.update() ) {
            helpChanged = true;
        }
        if( helpChanged )
            resetHelp();

        // Center the whole thing horizontally
        Vector3f size = window.getSize();
        Vector3f helpSize = helpWindow.getSize();

        // Example: a 1280 wide GUI with a 400 wide window and a 300 wide help panel gives width
        // 700, so the window starts at x 290 and the help at 740; the 50 unit gap is not counted
        // in the width.
        float width = helpSize.x + size.x;

        Vector3f loc = window.getLocalTranslation();
        loc.x = guiSize.x * 0.5f - width * 0.5f;

        window.setLocalTranslation(loc);

        // Shifting by half the height difference lines the two panels up on a shared vertical
        // center.
        helpWindow.setLocalTranslation(loc.x + size.x + 50, loc.y + (helpSize.y - size.y) * 0.5f, loc.z);
    }
}
