/*
 * Builds the settings-panel controls for two screen annotations, a main text overlay and a
 * hand-drawn signature block, and keeps those annotations in step with the controls. initialize
 * loads fonts from the game session's data, restores each annotation from its saved JSON or builds
 * a default, and fills the two panels supplied by GameSettingsState. onEnable reads which mode
 * GameSettingsState asks for, and resetMode adds or removes each annotation on
 * ScreenAnnotationsState so that at most one of them is shown. update polls versioned references
 * to push text, font and anchor edits onto the visible annotation, and cleanup writes both
 * annotations back to the startup settings.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.text.DocumentModel;

import java.util.List;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.ZenratiaConfig;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides a settings panel that can be added to a
 *  standard settings panel for the user to set up
 *  their overlay options.
 *
 */
public class OverlaySettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(OverlaySettingsState.class);

    public static final String MAIN_OVERLAY = "overlay.main";
    public static final String SIGNATURE_OVERLAY = "overlay.signature";

    /**
     * Signature-block annotation, its text editor, font selector and references, built in
     * initialize and saved in cleanup.
     */
    private ScreenAnnotation sigBlock;
    private TextField sigBlockText;

    /**
     * Font list shared by both font selectors; it is empty until initialize fills it from the font
     * index.
     */
    private VersionedList<FontType> fonts = new VersionedList<>();
    private Selector<FontType> sigFont;
    private VersionedReference<FontType> sigFontRef;
    private VersionedReference<DocumentModel> sigBlockTextRef;

    /**
     * Anchor positions use -1 to 1 on each axis, x to the right and y up, so (1, 1) is the top
     * right corner and (0, -1) the bottom middle.
     */
    private VersionedList<Anchor> anchors = new VersionedList<>(List.of(
                new Anchor("Top Left", new Vector2f(-1, 1)),
                new Anchor("Top", new Vector2f(0, 1)),
                new Anchor("Top Right", new Vector2f(1, 1)),
                new Anchor("Right", new Vector2f(1, 0)),
                new Anchor("Bottom Right", new Vector2f(1, -1)),
                new Anchor("Bottom", new Vector2f(0, -1)),
                new Anchor("Bottom Left", new Vector2f(-1, -1)),
                new Anchor("Left", new Vector2f(-1, 0))
            ));
    /**
     * Index 2 is "Top Right" at (1, 1), used for new main overlays and when a saved anchor matches
     * no entry.
     */
    private Anchor defaultAnchor = anchors.get(2);

    private ScreenAnnotation overlay;
    private TextField overlayText;
    private Selector<FontType> overlayFont;
    private VersionedReference<FontType> overlayFontRef;
    private VersionedReference<DocumentModel> overlayTextRef;
    private Selector<Anchor> overlayAnchor;
    private VersionedReference<Anchor> overlayAnchorRef;

    /**
     * Both flags start false, and resetMode derives the shown annotations from them, so neither is
     * visible until a setter changes one.
     */
    private boolean handDrawnEnabled = false;
    private boolean mainOverlayEnabled = false;

    public OverlaySettingsState() {
    }

    /**
     * Calls resetMode only on a real change, so setting the current value again leaves the
     * annotations state untouched.
     */
    public void setHandDrawnEnabled( boolean f ) {
        if( this.handDrawnEnabled == f ) {
            return;
        }
        this.handDrawnEnabled = f;
        resetMode();
    }

    public void setMainOverlayEnabled( boolean f ) {
        if( this.mainOverlayEnabled == f ) {
            return;
        }
        this.mainOverlayEnabled = f;
        resetMode();
    }

    /**
     * Reads the selectors and text fields built in initialize, so it can only run after initialize
     * has finished.
     */
    protected void resetMode() {
        // The main overlay must not be shown when the signature block is shown
        ScreenAnnotationsState annot = getState(ScreenAnnotationsState.class, true);
        // The annotations state is switched off entirely when neither mode is on, rather than left
        // running with nothing in it.
        annot.setEnabled(handDrawnEnabled || mainOverlayEnabled);

        if( handDrawnEnabled ) {
            // Picks the first font when none is selected, so a signature block shown for the first
            // time always has a font if any exist.
            if( sigFont.getSelectedItem() == null && !fonts.isEmpty() ) {
                sigFont.setSelectedItem(fonts.get(0));
            }
            // Copies the current text and font before adding, because update does not poll this
            // block's references while it is hidden.
            sigBlock.setExpression(sigBlockText.getText());
            if( sigFontRef.get() == null ) {
                sigBlock.setFont(null);
            } else {
                sigBlock.setFont(sigFontRef.get().getFont());
            }
            annot.addAnnotation(sigBlock);
        } else {
            annot.removeAnnotation(sigBlock);
        }

        // The main overlay is shown only when the signature block is not, so turning on hand-drawn
        // mode removes it even if its own flag stays true.
        if( mainOverlayEnabled && !handDrawnEnabled ) {
            if( overlayFont.getSelectedItem() == null && !fonts.isEmpty() ) {
                overlayFont.setSelectedItem(fonts.get(0));
            }
            overlay.setExpression(overlayText.getText());
            if( overlayFontRef.get() == null ) {
                overlay.setFont(null);
            } else {
                overlay.setFont(overlayFontRef.get().getFont());
            }
            annot.addAnnotation(overlay);
        } else {
            annot.removeAnnotation(overlay);
        }
    }

    /**
     * Matches either the display name or the underlying font value, so a saved font like "Hand 3"
     * is found by whichever one it was stored as. An unknown name falls back to the first font,
     * and an empty list gives null.
     */
    protected FontType findFont( String name ) {
        for( FontType ft : fonts ) {
            if( name.equals(ft.getName()) || name.equals(ft.getFont()) ) {
                return ft;
            }
        }
        return fonts.isEmpty() ? null : fonts.get(0);
    }

    /**
     * Saved JSON takes priority. If it fails to parse, the error is logged and the built-in
     * default below is returned instead, so a bad setting never stops the panel from loading.
     */
    protected ScreenAnnotation createMainOverlay() {
        // Check for a settings that has been saved
        String json = ZenratiaConfig.getInstance().getStartupSetting(MAIN_OVERLAY, null);
        if( json != null ) {
            try {
                return ScreenAnnotation.fromJson(json);
            } catch( RuntimeException e ) {
                log.error("Error parsing json:" + json, e);
            }
        }

        // Default is two lines drawn white with a black shadow at 0.8 scale, anchored top right.
        ScreenAnnotation result = new ScreenAnnotation("$seed\n$coordinate");
        result.setAngle(0);
        result.setAnchor(this.defaultAnchor.pos);
        result.setScale(0.8f);
        result.setColor(ColorRGBA.White);
        result.setShadowColor(ColorRGBA.Black);
        return result;
    }

    /**
     * Follows the same load-or-default path as createMainOverlay, under its own settings key.
     */
    protected ScreenAnnotation createHandDrawnOverlay() {
        // Check for a settings that has been saved
        String json = ZenratiaConfig.getInstance().getStartupSetting(SIGNATURE_OVERLAY, null);
        if( json != null ) {
            try {
                return ScreenAnnotation.fromJson(json);
            } catch( RuntimeException e ) {
                log.error("Error parsing json:" + json, e);
            }
        }

        // Default signature is tilted 25 degrees in the "Hand 3" font, with no anchor or colours
        // set here.
        ScreenAnnotation result = new ScreenAnnotation("$character $seed\n$coordinate");
        result.setAngle(25);
        result.setScale(0.8f);
        result.setFont("Hand 3");

        return result;
    }

    @Override
    protected void initialize( Application app ) {

        DataSession dataSession = this.getState(GameSessionState.class, true).getDataSession();
        // Font names are resolved through the session's text lookup, so this needs
        // GameSessionState to be attached with a live data session.
        FontTypeIndex fontIndex = FontTypeIndex.create((key) -> dataSession.getText(key));
        fonts.addAll(fontIndex.getFontTypes());

        // Build the UI components for the main overlay settings tab
        Container overlays = this.getState(GameSettingsState.class).getMainOverlayPanel();

        overlays.addChild(new Label("Overlay Text:"));

        overlay = createMainOverlay();
        // The text field starts with the restored expression, so saved text reappears for editing.
        overlayText = overlays.addChild(new TextField(overlay.getExpression()));
        overlayText.setSingleLine(false);
        overlayText.setPreferredLineCount(2);
        // The reference is created after the initial text is set, so it only reports later user
        // edits.
        overlayTextRef = overlayText.getDocumentModel().createReference();

        Container nonProps = overlays.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)));
        nonProps.addChild(new Label("Font:"));
        overlayFont = nonProps.addChild(new Selector<FontType>(fonts), 1);
        // Selecting the font before creating the reference means the first update does not treat
        // the initial font as a change.
        overlayFont.setSelectedItem(findFont(overlay.getFont()));
        overlayFontRef = overlayFont.createSelectedItemReference();

        nonProps.addChild(new Label("Anchor:"));
        overlayAnchor = nonProps.addChild(new Selector<Anchor>(anchors), 1);
        // This reference is created before the overlay's anchor is selected. The first update()
        // therefore sees a change and puts that same anchor (or the default) onto the overlay.
        overlayAnchorRef = overlayAnchor.createSelectedItemReference();
        // For example, a saved anchor of (0, -1) selects "Bottom", and an unmatched or missing one
        // selects "Top Right".
        overlayAnchor.setSelectedItem(anchors.stream().filter(a -> a.pos.equals(overlay.getAnchor())).findFirst().orElse(defaultAnchor));

        PropertyPanel props  = new PropertyPanel(null);
        overlays.addChild(props);
        // Scale is limited to 0.5 to 2 in steps of 0.1, and angle to -90 to 90 degrees in steps of
        // 5.
        props.addBooleanProperty("Enabled", overlay, "enabled");
        props.addFloatProperty("Scale", overlay, "scale", 0.5f, 2, 0.1f);
        props.addFloatProperty("Angle", overlay, "angle", -90, 90, 5);

        // Build the UI components for the signature block settings tab
        overlays = this.getState(GameSettingsState.class).getHandDrawnOverlayPanel();

        overlays.addChild(new Label("Signature Block:"));

        sigBlock = createHandDrawnOverlay();
        sigBlockText = overlays.addChild(new TextField(sigBlock.getExpression()));
        sigBlockText.setSingleLine(false);
        sigBlockText.setPreferredLineCount(2);
        sigBlockTextRef = sigBlockText.getDocumentModel().createReference();

        nonProps = overlays.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)));
        nonProps.addChild(new Label("Font:"));
        // This selector uses the same fonts list as the overlay selector, so both offer the same
        // choices.
        sigFont = nonProps.addChild(new Selector<FontType>(fonts), 1);
        sigFont.setSelectedItem(findFont(sigBlock.getFont()));
        sigFontRef = sigFont.createSelectedItemReference();

        props  = new PropertyPanel(null);
        overlays.addChild(props);
        props.addBooleanProperty("Enabled", sigBlock, "enabled");
        props.addFloatProperty("Scale", sigBlock, "scale", 0.5f, 2, 0.1f);
        props.addFloatProperty("Angle", sigBlock, "angle", -90, 90, 5);
    }

    @Override
    protected void cleanup( Application app ) {

        // Remove all components from the overlays panels
        Container overlays = this.getState(GameSettingsState.class).getHandDrawnOverlayPanel();
        // Empties both panels, so a later initialize can rebuild them without duplicate controls.
        overlays.clearChildren();
        this.getState(GameSettingsState.class).getMainOverlayPanel().clearChildren();

        // Write out the settings
        try {
            // A failure while saving is logged and not rethrown, so cleanup still completes. Both
            // annotations are written before a single save call.
            log.info("Saving overlays...");
            // Main overlay
            String json = overlay.toJson();
            ZenratiaConfig.getInstance().getStartupSettings().put(MAIN_OVERLAY, json);
            // Signature block
            json = sigBlock.toJson();
            ZenratiaConfig.getInstance().getStartupSettings().put(SIGNATURE_OVERLAY, json);
            ZenratiaConfig.save();
        } catch( RuntimeException e ) {
            log.error("Error saving overlays", e);
        }
    }

    @Override
    protected void onEnable() {
        // The main overlay is requested whenever the debug HUD is off, and resetMode still hides
        // it while hand-drawn mode is on.
        setHandDrawnEnabled(this.getState(GameSettingsState.class, true).isHandDrawnEnabled());
        setMainOverlayEnabled(!this.getState(GameSettingsState.class, true).isDebugHudEnabled());
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // Only the visible annotation's references are polled. Edits to the other one stay pending
        // until resetMode copies them or its branch runs again.
        if( handDrawnEnabled ) {
            if( sigBlockTextRef.update() ) {
                sigBlock.setExpression(sigBlockText.getText());
            }
            if( sigFontRef.update() ) {
                sigBlock.setFont(sigFontRef.get().getFont());
            }
        } else if( mainOverlayEnabled ) {
            if( overlayTextRef.update() ) {
                overlay.setExpression(overlayText.getText());
            }
            if( overlayFontRef.update() ) {
                overlay.setFont(overlayFontRef.get().getFont());
            }
            if( overlayAnchorRef.update() ) {
                overlay.setAnchor(overlayAnchorRef.get().pos);
            }
        }
    }

    /**
     * Pairs a menu label with its anchor position, and toString supplies the label the selector
     * shows.
     */
    private class Anchor {
        String name;
        Vector2f pos;

        public Anchor( String name, Vector2f pos ) {
            this.name = name;
            this.pos = pos;
        }

        @Override
        public String toString() {
            return name;
        }
    }


}
