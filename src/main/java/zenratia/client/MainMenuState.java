/*
 * Builds the main menu window once and shows it as a click-consuming popup while the state is
 * enabled. Single Player and Host World disable the menu and pass a new WorldManager with a random
 * seed to the network or host setup state. Join Server checks the port first, then disables the
 * menu and connects. Settings only enables the settings state and leaves the menu shown.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;

import java.util.Random;

import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The main menu: Single Player, Host World, Join Server, Settings, Exit.
 *  Each path that leaves the menu disables it; those paths enable it again
 *  when they end.
 */
public class MainMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MainMenuState.class);

    private Container window;
    private TextField hostField;
    private TextField portField;

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Zenratia", new ElementId("window.title")));
        window.addChild(new Button("Single Player")).addClickCommands(source -> singlePlayer());
        window.addChild(new Button("Host World")).addClickCommands(source -> hostWorld());

        Container join = window.addChild(new Container());
        join.addChild(new Label("Host:"));
        hostField = join.addChild(new TextField("localhost"), 1);
        hostField.setPreferredWidth(150);
        join.addChild(new Label("Port:"));
        portField = join.addChild(new TextField("4234"), 1);
        // Both fields are read when the button is clicked, so any edits made before the click are
        // used.
        join.addChild(new Button("Join Server")).addClickCommands(source -> joinServer(hostField.getText(), portField.getText()));

        window.addChild(new Button("Settings")).addClickCommands(source -> settings());
        window.addChild(new Button("Exit")).addClickCommands(source -> getApplication().stop());
    }

    protected void singlePlayer() {
        setEnabled(false);
        getState(NetworkState.class, true).startSinglePlayer(new WorldManager("Single Player", new Random().nextLong()));
    }

    protected void hostWorld() {
        setEnabled(false);
        getState(HostSetupState.class, true).setupHosting(new WorldManager("New World", new Random().nextLong()));
    }

    protected void joinServer( String host, String port ) {
        int p;
        try {
            // Text that does not parse becomes -1 and fails the range check; for example " 8080 "
            // parses after trimming, while "0" or "70000" show the error popup and leave the menu
            // enabled.
            p = Integer.parseInt(port.trim());
        } catch( NumberFormatException e ) {
            p = -1;
        }
        if( p < 1 || p > 65535 ) {
            getState(GuiState.class).showError("Bad Port", "Please specify a valid port number\nbetween 1 and 65535", null);
            return;
        }
        setEnabled(false);
        // Only a failed connection re-enables the menu here; after a successful connection it
        // stays disabled.
        getState(NetworkState.class, true).connect(host.trim(), p, connected -> {
            if( !connected ) {
                setEnabled(true);
            }
        });
    }

    protected void settings() {
        getState(GameSettingsState.class, true).setEnabled(true);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Centered by its preferred size each time it is shown, so a change in screen size between
        // shows is picked up.
        getState(GuiState.class).center(window);
        // As a popup, so that later popups (errors, settings) stack above it;
        // clicks beside it are consumed rather than closing it
        GuiGlobals.getInstance().getPopupState().showPopup(window, PopupState.ClickMode.Consume, null, null);
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().getPopupState().closePopup(window);
    }
}
