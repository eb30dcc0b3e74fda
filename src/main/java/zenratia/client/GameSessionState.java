/*
 * Runs one game session on the client. initialize builds and attaches the in-game app states and a
 * hand manipulator; onEnable and onDisable add and remove the input delegates and the hand's
 * listener; cleanup detaches those states and re-enables the lobby. The covered flag mirrors
 * whether the console, player menu or settings are open, and updateCovered switches the game input
 * group and the avatar to match. Each frame, update ends the session once the connection state is
 * gone, resyncs covered, drops stray focus, and passes the avatar's eye and facing to the
 * manipulator only when they have changed.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.focus.FocusNavigationFunctions;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.state.CommandConsoleState;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.net.ConnectionState;
import zenratia.client.net.LobbyState;
import zenratia.client.net.WorldPreloader;
import zenratia.client.ui.OverlaySettingsState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.ScreenAnnotationsState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.PickState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.client.view.input.HandManipulator;
import zenratia.client.view.input.ManipulatorType;
import zenratia.client.view.input.ShellState;
import zenratia.client.view.object.ClaimViewState;
import zenratia.client.view.object.ModelViewState;
import zenratia.net.DataSession;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The game itself: attaches the in-game states while it is attached, drives
 *  the hand and opens and closes what covers the game (console, player menu,
 *  settings).  When it leaves, the lobby comes back.
 */
public class GameSessionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSessionState.class);

    /**
     *  Degrees the hand's change() gets for one wheel step.
     */
    private static final int WHEEL_STEP = 15;

    /**
     * Supplies the character id and the connection; every service and entity accessor below goes
     * through it.
     */
    private final WorldPreloader preloader;
    private final boolean singlePlayer;
    /**
     * The states attached in initialize, kept so that cleanup detaches exactly these and none of
     * the global ones.
     */
    private final List<AppState> gameStates = new ArrayList<>();
    /**
     * Listener for the main, alternate and change functions; it is added in onEnable and removed
     * in onDisable.
     */
    private final HandInput handInput = new HandInput();

    private AvatarState avatar;
    private PlayerMenuState playerMenu;
    private ManipulatorType manipulator;
    private Label hint;
    /**
     * The state last applied by updateCovered; update compares it with isCovered() to catch menus
     * that were opened or closed without going through the methods here.
     */
    private boolean covered;
    /**
     * Eye and facing last passed to the manipulator; both are null until the first update, so the
     * first comparison always reports a change.
     */
    private Vec3d lastEye;
    private Quatd lastFacing;

    public GameSessionState( WorldPreloader preloader, boolean singlePlayer ) {
        this.preloader = preloader;
        this.singlePlayer = singlePlayer;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public EntityId getAvatarId() {
        return preloader.getCharacterId();
    }

    public ConnectionState getConnection() {
        return preloader.getConnection();
    }

    public DataSession getDataSession() {
        return getConnection().getService(DataSession.class);
    }

    public EntityData getEntityData() {
        return getConnection().getEntityData();
    }

    public GameSession getGameSession() {
        return getConnection().getService(GameSession.class);
    }

    /**
     * Besides showing the console, this activates the console group's scroll and page functions;
     * updateCovered then turns off the game group.
     */
    public void openConsole() {
        getState(CommandConsoleState.class).setEnabled(true);
        GuiGlobals.getInstance().getInputMapper().activateGroup(MainGameFunctions.G_CONSOLE);
        updateCovered();
    }

    public void closeConsole() {
        getState(CommandConsoleState.class).setEnabled(false);
        GuiGlobals.getInstance().getInputMapper().deactivateGroup(MainGameFunctions.G_CONSOLE);
        updateCovered();
    }

    /**
     * Reached through the Tab delegate added in onEnable; playerMenu exists only after initialize.
     */
    public void togglePlayerMenu() {
        playerMenu.setEnabled(!playerMenu.isEnabled());
        updateCovered();
    }

    public void closePlayerMenu() {
        playerMenu.setEnabled(false);
        updateCovered();
    }

    public void openSettings() {
        getState(GameSettingsState.class).setEnabled(true);
        updateCovered();
    }

    /**
     *  "returnToGame" closes the settings, the player menu and the console
     *  and gives the input back to the game.
     */
    public void trigger( String event ) {
        log.info("trigger(" + event + ")");
        if( !"returnToGame".equals(event) ) {
            throw new IllegalArgumentException("Unknown event:" + event);
        }
        // The settings are closed first so that the covered checks in the two calls below already
        // see them as closed; the last of those checks, in closeConsole, reactivates the game
        // group once all three are closed.
        getState(GameSettingsState.class).setEnabled(false);
        closePlayerMenu();
        closeConsole();
    }

    /**
     *  True while the console, the player menu or the settings cover the game.
     */
    public boolean isCovered() {
        return getState(CommandConsoleState.class).isEnabled() || playerMenu.isEnabled()
                || getState(GameSettingsState.class).isEnabled();
    }

    /**
     * Needs the avatar from initialize. Every open or close calls it so that the game group and
     * the avatar follow the covered state.
     */
    protected void updateCovered() {
        covered = isCovered();
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        if( covered ) {
            inputMapper.deactivateGroup(MainGameFunctions.G_GAME);
        } else {
            inputMapper.activateGroup(MainGameFunctions.G_GAME);
        }
        // Without the avatar's movement the mouse cursor shows
        avatar.setEnabled(!covered);
    }

    /**
     * Callback handed to the hand manipulator. Null removes the hint; otherwise the label is
     * centered horizontally at 40% of the GUI height, e.g. a hint 200 wide on 1280x720 is placed
     * at x = 540, y = 288.
     */
    protected void showHint( String text ) {
        if( text == null ) {
            hint.removeFromParent();
            return;
        }
        hint.setText(text);
        GuiState gui = getState(GuiState.class);
        hint.setLocalTranslation((gui.getGuiSize().x - hint.getPreferredSize().x) * 0.5f,
                                 gui.getGuiSize().y * 0.4f, 0);
        gui.getGuiRoot().attachChild(hint);
    }

    @Override
    protected void initialize( Application app ) {
        // Installs the default mappings only if they are not there yet, so later sessions keep the
        // existing mappings.
        MainGameFunctions.initializeDefaultMappings(GuiGlobals.getInstance().getInputMapper());

        // The avatar, models view and player menu are kept in fields because the covered handling
        // and the manipulator use them; the claims view and the player menu start disabled.
        avatar = new AvatarState(getAvatarId());
        ModelViewState models = new ModelViewState();
        ClaimViewState claims = new ClaimViewState();
        claims.setEnabled(false);
        playerMenu = new PlayerMenuState();
        playerMenu.setEnabled(false);
        gameStates.add(avatar);
        gameStates.add(new WorldViewState());
        gameStates.add(new WorldTimeState());
        gameStates.add(models);
        gameStates.add(new PickState());
        gameStates.add(new HudStatsState());
        gameStates.add(claims);
        gameStates.add(playerMenu);
        gameStates.add(new ShellState());
        gameStates.add(new ScreenAnnotationsState());
        gameStates.add(new OverlaySettingsState());
        getStateManager().attachAll(gameStates);

        // Needs the connection's GameSession service; the manipulator's target is set to the
        // avatar's own entity id.
        manipulator = new HandManipulator(getGameSession(), avatar, models, this::showHint);
        manipulator.setTarget(getAvatarId());
        // Styled through the element id hint.label; it is attached to the GUI root only while a
        // hint is showing.
        hint = new Label("", new ElementId("hint.label"));
    }

    @Override
    protected void cleanup( Application app ) {
        for( AppState state : gameStates ) {
            getStateManager().detach(state);
        }
        gameStates.clear();
        hint.removeFromParent();

        // Back to the lobby if we are still connected
        LobbyState lobby = getState(LobbyState.class);
        if( lobby != null ) {
            lobby.setEnabled(true);
        }
    }

    @Override
    protected void onEnable() {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Each delegate names the method to call; onDisable must remove it with the same function,
        // object and method name.
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "togglePlayerMenu");
        // The open menu shows the cursor, and with it Lemur's focus navigation takes Tab
        inputMapper.addDelegate(FocusNavigationFunctions.F_NEXT, this, "closePlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_SETTINGS, this, "openSettings");
        inputMapper.addStateListener(handInput, MainGameFunctions.F_MAIN_ACTION,
                                     MainGameFunctions.F_ALT_ACTION, MainGameFunctions.F_CHANGE);
        // The console group starts inactive, and updateCovered sets the game group from whatever
        // is open at this point.
        inputMapper.deactivateGroup(MainGameFunctions.G_CONSOLE);
        updateCovered();
    }

    @Override
    protected void onDisable() {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "togglePlayerMenu");
        inputMapper.removeDelegate(FocusNavigationFunctions.F_NEXT, this, "closePlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_SETTINGS, this, "openSettings");
        inputMapper.removeStateListener(handInput, MainGameFunctions.F_MAIN_ACTION,
                                        MainGameFunctions.F_ALT_ACTION, MainGameFunctions.F_CHANGE);
        // While the session is disabled both groups are off and the avatar is disabled.
        inputMapper.deactivateGroup(MainGameFunctions.G_GAME);
        inputMapper.deactivateGroup(MainGameFunctions.G_CONSOLE);
        avatar.setEnabled(false);
    }

    @Override
    public void update( float tpf ) {
        // The session detaches itself when the connection state is gone; cleanup then re-enables
        // the lobby if it is still attached.
        if( getState(ConnectionState.class) == null ) {
            // The connection is gone, so is the game
            getStateManager().detach(this);
            return;
        }
        // Skips all per-frame work until the avatar state is initialized, so the eye and facing
        // read below come from a ready avatar.
        if( !avatar.isInitialized() ) {
            return;
        }
        if( isCovered() != covered ) {
            // Something was opened or closed some other way
            updateCovered();
        }
        if( !covered && GuiGlobals.getInstance().getCurrentFocus() != null ) {
            // Closing the loading view gives the focus back to the lobby's text field,
            // which would eat the keys
            GuiGlobals.getInstance().requestFocus(null);
        }
        Vec3d eye = avatar.getEyePosition();
        Quatd facing = avatar.getCameraFacing();
        // Copies are stored so that later changes to the returned objects cannot alter the saved
        // values, and viewChanged runs only after a real move or turn.
        if( !eye.equals(lastEye) || !facing.equals(lastFacing) ) {
            lastEye = eye.clone();
            lastFacing = facing.clone();
            manipulator.viewChanged(lastEye, lastFacing);
        }
        manipulator.update(tpf);
    }

    /**
     * Press and release of the main and alternate actions become activate(true) and
     * activate(false); for the wheel, Off is ignored and the direction scales the step: one notch
     * giving Positive makes asNumber 1 and change(15), while Negative gives change(-15).
     */
    private class HandInput implements StateFunctionListener {
        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            if( func == MainGameFunctions.F_MAIN_ACTION ) {
                manipulator.activate(value == InputState.Positive);
            } else if( func == MainGameFunctions.F_ALT_ACTION ) {
                manipulator.altActivate(value == InputState.Positive);
            } else if( func == MainGameFunctions.F_CHANGE && value != InputState.Off ) {
                manipulator.change(value.asNumber() * WHEEL_STEP);
            }
        }
    }
}
