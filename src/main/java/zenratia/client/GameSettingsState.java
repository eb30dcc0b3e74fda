/*
 * Builds a modal settings window with tabs for controls, sound, user interface, rendering, the
 * hand-drawn effect and debug, and binds each widget to a volume model, a post-processing filter,
 * this state or a blackboard entry. Changed settings reach the saved config by two paths:
 * SettingsUpdater objects poll versioned widget references and copy new values into the startup
 * settings, while SettingsListener copies every "settings." blackboard write and raises a save
 * flag. update() drives both paths each frame and saves at most once per frame. The two
 * RadioGroups let only one rollup per group stay open. The window and sound widgets exist only
 * after initialize, so the getters and reference factories that use them must be called after
 * that.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.CheckboxModel;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RollupPanel;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.sim.BlackboardListener;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.MessageState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import zenratia.client.ui.OverlaySettingsState;
import zenratia.post.HandDrawnFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays the system settings panel as a modal popup.
 */
public class GameSettingsState extends BaseAppState {

    /**
     * Static so that the static SettingsUpdater class can also log through it.
     */
    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);

    private Container window;
    private TabbedPanel tabs;
    private BlackboardState blackboard;
    /**
     * One instance is kept so that cleanup removes the same listener that initialize registered.
     */
    private SettingsListener settingsListener = new SettingsListener();
    private ZenratiaConfig config;

    private Container rendering;
    private Container debugPanel;

    /**
     * Chooses between centering the window and pinning it near the top-left corner in
     * resetPosition.
     */
    private boolean centered = true;

    /**
     * Polled in update so that each tab switch is taken as a change.
     */
    private VersionedReference<TabbedPanel.Tab> currentTabRef;

    /**
     * Exposed through getInvertY/setInvertY so that the "invertY" property on the Controls page
     * binds to it; references from createInvertYRef see each new value.
     */
    private VersionedHolder<Boolean> invertY = new VersionedHolder(Boolean.FALSE);

    /**
     * These four widgets are created in initialize, so the create*Reference methods below throw a
     * NullPointerException if called before it.
     */
    private Checkbox mute;
    private Slider music;
    private Slider effects;
    private Slider ambient;
    private UserInterfaceSettings uiSettings
            = new UserInterfaceSettings();

    /**
     * Polled in order on every frame. Duplicate names are allowed, and removeSettingsUpdater drops
     * all of them.
     */
    private List<SettingsUpdater> updaters = new ArrayList<>();
    /**
     * Set by SettingsListener when a "settings." blackboard key is written, and cleared by update
     * once the config is saved.
     */
    private boolean saveSettings;

    /**
     * Each group holds the open/closed models of its rollups, so opening one rollup closes the
     * others in the same group.
     */
    private RadioGroup postProcGroup = new RadioGroup();
    private RadioGroup drawnGroup = new RadioGroup();

    /**
     * Empty containers built in initialize and handed out through the getters so that other code
     * can add overlay toggles to them.
     */
    private Container mainOverlayPanel;
    private Container handDrawnOverlayPanel;

    public GameSettingsState() {

        // Starts disabled so that attaching the state builds the window without showing it;
        // onEnable shows it later.
        setEnabled(false);
    }

    /**
     * Does nothing when the value is unchanged, and otherwise moves the window at once. It needs
     * initialize to have run, because resetPosition uses the window.
     */
    public void setCentered( boolean f ) {
        if( centered == f ) {
            return;
        }
        centered = f;
        resetPosition();
    }

    public boolean isCentered() {
        return centered;
    }

    public Container getDebugPanel() {
        return debugPanel;
    }

    public Container getMainOverlayPanel() {
        return mainOverlayPanel;
    }

    public Container getHandDrawnOverlayPanel() {
        return handDrawnOverlayPanel;
    }

    public void setInvertY( boolean f ) {
        invertY.setObject(f);
    }

    public boolean getInvertY() {
        return invertY.getObject().booleanValue();
    }

    public VersionedReference<Boolean> createInvertYRef() {
        return invertY.createReference();
    }

    /**
     * Each call returns a fresh reference with its own version tracking, so several callers can
     * each see every change.
     */
    public VersionedReference<Boolean> createMuteReference() {
        return mute.getModel().createReference();
    }

    public VersionedReference<Double> createMusicVolumeReference() {
        return music.getModel().createReference();
    }

    public VersionedReference<Double> createEffectsVolumeReference() {
        return effects.getModel().createReference();
    }

    public VersionedReference<Double> createAmbientVolumeReference() {
        return ambient.getModel().createReference();
    }

    /**
     * Pairs a config key with a reference. On every frame, update copies the value into the
     * startup settings under that key when the reference reports a change, for example moving the
     * Music slider to 80 stores 80.0 under "SoundState.musicVolume" and saves.
     */
    public void addSettingsUpdater( String settingName, VersionedReference<? extends Object> ref ) {
        updaters.add(new SettingsUpdater(settingName, ref));
    }

    public void removeSettingsUpdater( String settingName ) {
        // Removing through the iterator lets matching entries go without a
        // ConcurrentModificationException.
        for( Iterator<SettingsUpdater> it = updaters.iterator(); it.hasNext(); ) {
            SettingsUpdater updater = it.next();
            if( updater.settingName.equals(settingName) ) {
                it.remove();
            }
        }
    }

    /**
     * The window's button calls this through CallMethodAction. When a GameSessionState is
     * attached, closing is handed to its "returnToGame" trigger; otherwise disabling removes the
     * window through onDisable.
     */
    protected void back() {

        // If there is a GameSessionState then let it return to the game.
        if( getState(GameSessionState.class) != null ) {
            getState(GameSessionState.class).trigger("returnToGame");
        } else {
            // Else just disable it
            setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    protected void initialize( Application app ) {

        // The true flag makes the lookup fail at once if the "global" blackboard is not attached.
        // The blackboard must be fetched first, because uiSettings.initialize and getSetting read
        // it.
        blackboard = getState("global", BlackboardState.class, true);
        blackboard.addBlackboardListener(settingsListener);

        config = ZenratiaConfig.getInstance();

        window = new Container(new ElementId("window"));
        tabs = window.addChild(new TabbedPanel());
        // Made before any tab exists, so the first update also reports the selection of the first
        // tab added.
        currentTabRef = tabs.getSelectionModel().createReference();
        window.addChild(new ActionButton(new CallMethodAction(this, "back")));

        PropertyPanel props;

        // Add the controls page
        props = tabs.addTab("Controls", new PropertyPanel(null));
        // PropertyPanel finds getInvertY/setInvertY on this state through the property name.
        props.addBooleanProperty("Invert Y", this, "invertY");

        // Add the sound page
        Container sound = tabs.addTab("Sound", new Container());
        mute = sound.addChild(new Checkbox("Mute"));
        // The stored startup value seeds the checkbox before its reference is created, so the
        // first update does not count the restored value as a change.
        Boolean allMuted = config.getStartupSetting("SoundState.muted", Boolean.FALSE);
        mute.setChecked(allMuted);
        addSettingsUpdater("SoundState.muted", mute.getModel().createReference());
        sound.addChild(new Label("Volume:"));
        // Rows run along Y and columns along X. A child added with no index starts a new row, and
        // index 1 places the slider beside its label; FillMode.Last lets the slider column take
        // the spare width.
        Container volumes = sound.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        volumes.addChild(new Label("Music:"));
        double musicVolume = config.getStartupSetting("SoundState.musicVolume", 50.0);
        // The model ranges from 0 to 100 and starts at the saved value, or 50 when none is saved.
        // Like the mute box, the model is seeded before its reference is made.
        music = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, musicVolume)), 1);
        addSettingsUpdater("SoundState.musicVolume", music.getModel().createReference());
        volumes.addChild(new Label("Effects:"));
        double effectsVolume = config.getStartupSetting("SoundState.effectsVolume", 75.0);
        effects = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, effectsVolume)), 1);
        addSettingsUpdater("SoundState.effectsVolume", effects.getModel().createReference());
        volumes.addChild(new Label("Ambient:"));
        double ambientVolume = config.getStartupSetting("SoundState.ambientVolume", 75.0);
        ambient = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, ambientVolume)), 1);
        addSettingsUpdater("SoundState.ambientVolume", ambient.getModel().createReference());

        // Add the ui page
        Container uiPanel = tabs.addTab("User Interface", new Container());
        uiPanel.addChild(new Label("Object Text:"));
        props = uiPanel.addChild(new PropertyPanel(null));
        props.addBooleanProperty("Show Player Names", uiSettings, "playerNamesEnabled");
        props.addBooleanProperty("Show Character Names", uiSettings, "characterNamesEnabled");
        props.addBooleanProperty("Show Status Text", uiSettings, "statusTextEnabled");
        props.addBooleanProperty("Show Debug Text", uiSettings, "debugTextEnabled");
        props.addBooleanProperty("Show Object Names", uiSettings, "objectNamesEnabled");
        // The arguments are minimum, maximum and step, so the fade time moves from 1 to 60 seconds
        // in steps of 1.
        props.addDoubleProperty("Console Fade Time (s)", uiSettings, "consoleFadeTime", 1, 60, 1);
        props.addDoubleProperty("Console Text Scale", uiSettings, "consoleTextScale", 0.25, 2.0, 1.0);
        // The history size moves from 50 to 500 in steps of 100.
        props.addIntProperty("Console History Size", uiSettings, "consoleHistorySize", 50, 500, 100);

        uiPanel.addChild(new Label("Debug HUD:"));
        props = uiPanel.addChild(new PropertyPanel(null));
        // Bound to this state instead of uiSettings so that the setter also switches the main
        // overlay.
        props.addBooleanProperty("Enabled", this, "debugHudEnabled");

        // Add some overlay toggles
        mainOverlayPanel = new Container();
        // This rollup is in no RadioGroup, so it opens and closes on its own.
        RollupPanel rollup = uiPanel.addChild(new RollupPanel("Overlays", mainOverlayPanel, null));
        rollup.setOpen(false);


        // Add the rendering page
        rendering = tabs.addTab("Rendering", new Container());
        rendering.addChild(new Label("Post Processing:"));
        props = rendering.addChild(new PropertyPanel(null));
        // The true flag requires PostProcessingState to be attached. Its saved enabled flag is
        // applied before binding, so the checkbox shows that value.
        PostProcessingState post = getState(PostProcessingState.class, true);
        post.setEnabled(config.getStartupSetting("PostProcessingState.enabled", true));
        props.addBooleanProperty("Enabled", post, "enabled");

        // Add the bloom settings
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Bloom", props, null));
        rollup.setOpen(false);
        // Putting the open model in postProcGroup makes opening Bloom close any other open
        // rendering rollup on the next update.
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getBloomFilter(), "enabled");
        props.addFloatProperty("Intensity", post.getBloomFilter(), "bloomIntensity", 0, 5, 0.1f);
        props.addFloatProperty("Blur Scale", post.getBloomFilter(), "blurScale", 0, 5, 0.1f);
        // The lower bound here is 0.1 instead of the 0 used by the other bloom sliders.
        props.addFloatProperty("Down Sampling", post.getBloomFilter(), "downSamplingFactor", 0.1f, 20, 0.1f);

        props.addFloatProperty("Exposure Cut-off", post.getBloomFilter(), "exposureCutOff", 0, 1, 0.1f);
        props.addFloatProperty("Exposure Power", post.getBloomFilter(), "exposurePower", 0, 10, 0.1f);

        // Add the underwater settings
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Underwater", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getUnderwaterFilter(), "enabled");
        props.addFloatProperty("Blur Distance", post.getUnderwaterFilter(), "blurDistance", 0, 1024, 1);
        props.addFloatProperty("Blur Scale", post.getUnderwaterFilter(), "blurScale", 0, 5, 0.1f);
        props.addBooleanProperty("Debug Unfocus", post.getUnderwaterFilter(), "debugUnfocus");
        props.addFloatProperty("Attenuation Distance", post.getUnderwaterFilter(), "attenuationDistance", 0, 1024, 1);
        props.addBooleanProperty("Debug Brightness", post.getUnderwaterFilter(), "debugBrightness");
        props.addBooleanProperty("Debug Attenuation", post.getUnderwaterFilter(), "debugAttenuation");

        // Add the depth of field settings
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Depth of Field", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getDepthOfFieldFilter(), "enabled");
        props.addFloatProperty("Focus Distance", post.getDepthOfFieldFilter(), "focusDistance", 0, 1024, 1);
        props.addFloatProperty("Focus Range", post.getDepthOfFieldFilter(), "focusRange", 0, 1024, 1);
        props.addFloatProperty("Blur Scale", post.getDepthOfFieldFilter(), "blurScale", 0, 5, 0.1f);
        props.addFloatProperty("Blur Threshold", post.getDepthOfFieldFilter(), "blurThreshold", 0, 5, 0.1f);
        props.addBooleanProperty("Debug Unfocus", post.getDepthOfFieldFilter(), "debugUnfocus");

        // Add the radial blur settings
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Radial Blur", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getRadialBlurFilter(), "enabled");
        props.addFloatProperty("Sample Strength", post.getRadialBlurFilter(), "sampleStrength", 0, 5, 0.1f);
        props.addFloatProperty("Sample Distance", post.getRadialBlurFilter(), "sampleDistance", 0, 5, 0.1f);

        // Add the drop shadow settings
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Drop Shadows", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getDropShadows(), "enabled");
        props.addFloatProperty("shadowIntensity", post.getDropShadows(), "shadowIntensity", 0.0f, 1.0f, 0.1f);
        props.addBooleanProperty("Show Debug", post.getDropShadows(), "showBox");

        // Add the portal blindness settings
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Portal Blindess", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getPortalBlindness(), "enabled");
        // Fade distance spans 0 to 16000 in steps of 1, while the other portal values stay within
        // 0 to 1.
        props.addFloatProperty("Fade Distance", post.getPortalBlindness(), "fadeDistance", 0.0f, 16000.0f, 1.0f);
        props.addFloatProperty("Fade Minimum", post.getPortalBlindness(), "fadeMinimum", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Alpha", post.getPortalBlindness(), "alpha", 0.0f, 1.0f, 0.1f);


        // The hand-drawn rollups join drawnGroup, which is separate from postProcGroup, so one
        // rollup can be open here while a rendering rollup is open too.
        Container drawn = tabs.addTab("Hand-drawn", new Container());
        drawn.addChild(new Label("Hand-drawn Effect:"));
        HandDrawnFilter handDrawn = post.getHandDrawnFilter();

        // We add the main toggle outside of the panels.
        props = new PropertyPanel(null);
        drawn.addChild(props);
        // The master switch is bound to this state instead of the filter so that
        // setHandDrawnEnabled can also tell the overlay state.
        props.addBooleanProperty("Enabled", this, "handDrawnEnabled");

        // Setup the Sketch Lines panel
        props = new PropertyPanel(null);
        rollup = drawn.addChild(new RollupPanel("Sketch Lines", props, null));
        rollup.setOpen(false);
        drawnGroup.add(rollup.getOpenModel());
        props.addFloatProperty("Strength", handDrawn, "lineStrength", 0.0f, 2.0f, 0.1f);
        props.addFloatProperty("Randomness", handDrawn, "sketchRandomness", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Color Edge Str.", handDrawn, "colorEdgeStrength", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Depth Edge Str.", handDrawn, "depthEdgeStrength", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Near Factor", handDrawn, "nearEdgeFactor", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Near Exposure", handDrawn, "nearEdgeExposure", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Mid Factor", handDrawn, "midEdgeFactor", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Mid Exposure", handDrawn, "midEdgeExposure", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Fade Exponent", handDrawn, "depthFadeExponent", 0.0f, 8.0f, 0.1f);
        props.addFloatProperty("Fade Factor", handDrawn, "depthFadeFactor", 0.0f, 1.0f, 0.1f);

        // Setup the shading panel
        props = new PropertyPanel(null);
        rollup = drawn.addChild(new RollupPanel("Shading", props, null));
        rollup.setOpen(false);
        drawnGroup.add(rollup.getOpenModel());
        props.addFloatProperty("Strength", handDrawn, "shadingStrength", 0.0f, 2.0f, 0.1f);
        props.addFloatProperty("Crosshatch Threshold", handDrawn, "crossHatchThreshold", 0.0f, 2.0f,0.1f);
        props.addFloatProperty("Contrast", handDrawn, "shadingContrast", 0.0f, 2.0f, 0.1f);

        // Setup the water color panel
        props = new PropertyPanel(null);
        rollup = drawn.addChild(new RollupPanel("Watercolor", props, null));
        rollup.setOpen(false);
        drawnGroup.add(rollup.getOpenModel());
        props.addFloatProperty("Strength", handDrawn, "waterColorStrength", 0.0f, 2.0f, 0.1f);
        props.addFloatProperty("Saturation Thresh.", handDrawn, "saturationThreshold", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Saturation Margin", handDrawn, "saturationMargin", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Brightness Thresh.", handDrawn, "brightnessThreshold", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Brightness Margin", handDrawn, "brightnessMargin", 0.0f, 1.0f, 0.1f);
        props.addFloatProperty("Brightness Cutoff", handDrawn, "brightnessCutoff", 0.0f, 1.0f, 0.1f);

        handDrawnOverlayPanel = new Container();
        rollup = drawn.addChild(new RollupPanel("Overlays", handDrawnOverlayPanel, null));
        rollup.setOpen(false);
        // The overlay rollup also joins drawnGroup, so opening it closes the open shading or line
        // panel.
        drawnGroup.add(rollup.getOpenModel());

        // Left empty here. Other code fills it through getDebugPanel.
        debugPanel = tabs.addTab("Debug", new Container());

        // Runs last, after the blackboard is set, because it registers blackboard watches that
        // drive MessageState.
        uiSettings.initialize();
    }

    protected void cleanup( Application app ) {
        // Without this, the blackboard would keep calling a listener of a state that is gone.
        blackboard.removeBlackboardListener(settingsListener);
    }

    protected void onEnable() {
        // Enqueued so that positioning and showing the popup
        // run later rather than right inside onEnable().
        getApplication().enqueue( ()->{
            resetPosition();

            // The modal popup gets an almost fully transparent backdrop, so the scene behind stays
            // visible while the popup is shown.
            GuiGlobals.getInstance().getPopupState()
                       .showModalPopup(window, new ColorRGBA(0, 0, 0, 0.01f));
        });
    }

    /**
     * All the version checks run every frame, so each reference takes in its change once. The
     * radio groups run before the updaters, but only the updaters and the save flag lead to a
     * save.
     */
    public void update( float tpf ) {

        boolean changed = false;
        if( currentTabRef.update() ) {
            changed = true;
        }

        if( postProcGroup.update() ) {
            changed = true;
        }

        if( drawnGroup.update() ) {
            changed = true;
        }

        boolean settingsChanged = false;
        // There is no early exit, so every updater copies its own change in this frame even after
        // one has already changed.
        for( SettingsUpdater updater : updaters ) {
            if( updater.update() ) {
                settingsChanged = true;
            }
        }
        // Several changes in one frame, for example a slider moved while a blackboard setting was
        // written, still give only one save.
        if( settingsChanged || saveSettings ) {
            ZenratiaConfig.save();
            saveSettings = false;
        }
    }

    protected void onDisable() {
        // Removing the window from its parent also takes it off screen when it was shown as a
        // popup.
        window.removeFromParent();
    }

    /**
     * Logs each call with the current mode.
     */
    protected void resetPosition() {
    
        log.info("resetPosition() centered:" + centered );
        if( centered ) {    
            getState(GuiState.class).center(window);
        } else {
            // Place at upper left
            float height = getState(GuiState.class).getGuiSize().y;
            // GUI y grows upward and the window hangs down from its translation, so on a
            // 720-pixel-high screen the top-left corner lands at (20, 700).
            window.setLocalTranslation(20, height-20, 0);
        }
        
    }

    public void toggleDebugHud() {
        // Reads the stored flag through uiSettings, so the toggle reads the blackboard value or
        // its fallback.
        setDebugHudEnabled(!isDebugHudEnabled());
    }

    /**
     * Stores the flag on the blackboard, which SettingsListener then saves, and turns the main
     * overlay off while the HUD is on. The overlay state may be absent, in which case only the
     * flag changes.
     */
    public void setDebugHudEnabled( boolean flag ) {
        uiSettings.setDebugHudEnabled(flag);

        OverlaySettingsState overlay = getState(OverlaySettingsState.class);
        if( overlay != null ) {
            overlay.setMainOverlayEnabled(!flag);
        }
    }

    public boolean isDebugHudEnabled() {
        return uiSettings.getDebugHudEnabled();
    }

    /**
     * The filter's own enabled flag is the only stored value here, and isHandDrawnEnabled reads it
     * back. The overlay state is told when present.
     */
    public void setHandDrawnEnabled( boolean flag ) {
        PostProcessingState post = getState(PostProcessingState.class, true);
        post.getHandDrawnFilter().setEnabled(flag);

        OverlaySettingsState overlay = getState(OverlaySettingsState.class);
        if( overlay != null ) {
            overlay.setHandDrawnEnabled(flag);
        }
    }

    public boolean isHandDrawnEnabled() {
        PostProcessingState post = getState(PostProcessingState.class, true);
        return post.getHandDrawnFilter().isEnabled();
    }

    public void toggleHandDrawn() {
        setHandDrawnEnabled(!isHandDrawnEnabled());
    }

    /**
     * Keeps at most one open rollup among its models. refs keeps the order in which models were
     * added, so "first" means the earliest added, while the map finds the model behind a
     * reference.
     */
    private class RadioGroup {
        private Map<VersionedReference<Boolean>, CheckboxModel> models = new HashMap<>();
        private List<VersionedReference<Boolean>> refs = new ArrayList<>();

        public void add( CheckboxModel model ) {
            VersionedReference<Boolean> ref = model.createReference();
            models.put(ref, model);
            refs.add(ref);
        }

        /**
         * Compares by identity and unchecks every other model. The given model is left as it is.
         */
        protected void makeExclusive( CheckboxModel model ) {
            for( CheckboxModel m : models.values() ) {
                if( m == model ) {
                    continue;
                }
                m.setChecked(false);
            }
        }

        /**
         * Every reference is updated, even after a match, so that no change is left to report on a
         * later frame. When Bloom is open and the user opens Underwater, Underwater is the first
         * to turn true and Bloom is closed. Bloom's own change to false then shows on the next
         * call, which returns true but closes nothing.
         */
        public boolean update() {

            VersionedReference<Boolean> firstChanged = null;
            boolean changed = false;
            for( VersionedReference<Boolean> ref : refs ) {
                if( !ref.update() ) {
                    continue;
                }
                changed = true;

                // Only care about when they are set to true and
                // we only need the first one.
                if( !ref.get() ) {
                    continue;
                }

                if( firstChanged == null ) {
                    firstChanged = ref;
                }
            }

            if( firstChanged != null ) {
                makeExclusive(models.get(firstChanged));
            }

            // True for any change, including closes, not only when makeExclusive ran.
            return changed;
        }
    }

    /**
     * Bean-style facade that PropertyPanel binds to. Each setter writes a "settings." blackboard
     * key, which SettingsListener then copies into the config, and each getter goes through
     * getSetting, so an unset key falls back to the saved startup value and then the default
     * shown.
     */
    protected class UserInterfaceSettings {

        /**
         * Registers watches that push console settings into MessageState whenever their blackboard
         * keys change. It needs blackboard to be set first.
         */
        @SuppressWarnings("unchecked")
        public void initialize() {
            MessageState messages = getState(MessageState.class);

            Consumer<Double> setFade = (f)->messages.setFadeTime(f.floatValue());

            // Listen for changes in settings so that we can apply them
            blackboard.watch("settings.console.fadeTime", setFade );
            blackboard.watch("settings.console.textScale", (f)->messages.setFontScale(((Double)f).floatValue()) );
            // The value is cast to Number because the key may hold an Integer from
            // setConsoleHistorySize or a Double from the default or saved config.
            blackboard.watch("settings.console.historySize", (i)->messages.setHistorySize(((Number)i).intValue()) );
        }

        public void setDebugHudEnabled( boolean b ) {
            blackboard.update("settings.debugHud.enabled", b);
        }

        public boolean getDebugHudEnabled() {
            // The HUD counts as on until a value is stored, so the first toggleDebugHud turns it
            // off.
            return getSetting("settings.debugHud.enabled", true);
        }

        public void setObjectNamesEnabled( boolean f ) {
            blackboard.update("settings.objectNames.enabled", f);
        }

        public boolean getObjectNamesEnabled() {
            return getSetting("settings.objectNames.enabled", false);
        }

        public void setCharacterNamesEnabled( boolean f ) {
            blackboard.update("settings.characterNames.enabled", f);
        }

        public boolean getCharacterNamesEnabled() {
            return getSetting("settings.characterNames.enabled", true);
        }

        public void setPlayerNamesEnabled( boolean f ) {
            blackboard.update("settings.playerNames.enabled", f);
        }

        public boolean getPlayerNamesEnabled() {
            return getSetting("settings.playerNames.enabled", true);
        }

        public void setStatusTextEnabled( boolean f ) {
            blackboard.update("settings.statusText.enabled", f);
        }

        public boolean getStatusTextEnabled() {
            return getSetting("settings.statusText.enabled", true);
        }

        public void setDebugTextEnabled( boolean f ) {
            blackboard.update("settings.debugText.enabled", f);
        }

        public boolean getDebugTextEnabled() {
            return getSetting("settings.debugText.enabled", false);
        }

        public void setConsoleFadeTime( double f ) {
            blackboard.update("settings.console.fadeTime", f);
        }

        public double getConsoleFadeTime() {
            return getSetting("settings.console.fadeTime", 15.0);
        }

        public void setConsoleTextScale( double f ) {
            blackboard.update("settings.console.textScale", f);
        }

        public double getConsoleTextScale() {
            return getSetting("settings.console.textScale", 1.0);
        }

        public void setConsoleHistorySize( int size ) {
            blackboard.update("settings.console.historySize", size);
        }

        public int getConsoleHistorySize() {
            // The default is a Double, so the result is treated as a Number and truncated. For
            // example, a stored 150.0 gives 150.
            Number number = getSetting( "settings.console.historySize", 100.0 );
            return number.intValue();
        }

    }

    /**
     * The blackboard value wins. The startup config, then the default, is used only when the
     * blackboard gives nothing. A stored value of the wrong type fails where the caller uses it.
     */
    public <T> T getSetting( String key, T defaultValue ) {
        return blackboard.get(key, ()->config.getStartupSetting(key, defaultValue));
    }

    /**
     * Mirrors each blackboard write under the "settings." prefix into the startup settings and
     * raises saveSettings. Keys with any other prefix are ignored.
     */
    private class SettingsListener implements BlackboardListener {
        public void valueSet( String id, Class type, Object value ) {
            if( id.startsWith("settings.") ) {
                config.getStartupSettings().put(id, value);
                saveSettings = true;
            }
        }
    }

    /**
     * Static, so it reaches the config through ZenratiaConfig.getInstance() instead of the outer
     * state's field.
     */
    public static class SettingsUpdater {
        private VersionedReference<? extends Object> ref;
        private String settingName;

        public SettingsUpdater( String settingName, VersionedReference<? extends Object> ref ) {
            this.settingName = settingName;
            this.ref = ref;
        }

        /**
         * ref.update() takes in the new version, so each change is logged, stored and reported as
         * true once. The value is stored under settingName, which replaces any earlier entry.
         */
        public boolean update() {
            if( ref.update() ) {
                log.info("Setting:" + settingName + " changed to:" + ref.get());
                ZenratiaConfig.getInstance().getStartupSettings().put(settingName, ref.get());
                return true;
            }
            return false;
        }
    }

}
