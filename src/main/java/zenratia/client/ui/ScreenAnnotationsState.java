/*
 * Keeps one AnnotationView for each added ScreenAnnotation under a root node, which is on the GUI
 * node only while the state is enabled. Each frame it reads the camera size and has every view
 * pass the named value suppliers to its annotation. A view then rebuilds its text when any of the
 * annotation's versioned properties, or the screen size, has changed. The suppliers look up the
 * world seed, the avatar's position and its character name from other app states, and answer an
 * empty string while those are not available.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.WorldViewState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws screen annotations on the GUI node, each at its anchor on the
 *  screen edge.  Annotation text can use $seed, $coordinate and
 *  $character, taken from the running game.
 */
public class ScreenAnnotationsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ScreenAnnotationsState.class);

    /**
     * Pixels kept clear between an anchored block and the screen edge.
     */
    private static final float MARGIN = 10;

    private final Node root = new Node("screenAnnotations");
    /**
     * Insertion ordered, so views are updated in the order their annotations were added.
     */
    private final Map<ScreenAnnotation, AnnotationView> views = new LinkedHashMap<>();
    private final Map<String, Supplier<Object>> values = new LinkedHashMap<>();

    private VersionedReference<Vec3d> positionRef;
    /**
     * Cached once a Name is found; only cleanup clears it.
     */
    private String characterName;
    /**
     * Camera size seen on the last update, compared each frame to detect a resize.
     */
    private int width;
    private int height;

    public ScreenAnnotationsState() {
        values.put("seed", this::getSeed);
        values.put("coordinate", this::getCoordinate);
        values.put("character", this::getCharacterName);
    }

    public void addAnnotation( ScreenAnnotation annotation ) {
        // Adding an annotation that is already present keeps its existing view.
        if( !views.containsKey(annotation) ) {
            views.put(annotation, new AnnotationView(annotation));
        }
    }

    public void removeAnnotation( ScreenAnnotation annotation ) {
        AnnotationView view = views.remove(annotation);
        if( view != null ) {
            view.node.removeFromParent();
        }
    }

    protected Object getSeed() {
        WorldViewState world = getState(WorldViewState.class);
        return world == null ? "" : world.getWorldSeed();
    }

    protected Object getCoordinate() {
        if( positionRef == null ) {
            AvatarState avatar = getState(AvatarState.class);
            if( avatar == null ) {
                return "";
            }
            positionRef = avatar.createPositionReference();
        }
        positionRef.update();
        Vec3d pos = positionRef.get();
        if( pos == null ) {
            return "";
        }
        // Each axis is floored before formatting, so 12.7, -3.2, 5.0 shows as 12, -4, 5.
        return String.format("%.0f, %.0f, %.0f", Math.floor(pos.x), Math.floor(pos.y), Math.floor(pos.z));
    }

    protected Object getCharacterName() {
        // Until a Name is found, the lookup is retried on every call.
        if( characterName == null ) {
            AvatarState avatar = getState(AvatarState.class);
            GameSessionState session = getState(GameSessionState.class);
            if( avatar == null || session == null ) {
                return "";
            }
            EntityData ed = session.getEntityData();
            EntityId id = avatar.getAvatarId();
            Name name = ed == null || id == null ? null : ed.getComponent(id, Name.class);
            if( name == null ) {
                return "";
            }
            characterName = name.getName();
        }
        return characterName;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        // Everything is reset so that a later initialize starts without stale views or references.
        root.detachAllChildren();
        views.clear();
        positionRef = null;
        characterName = null;
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        int w = getApplication().getCamera().getWidth();
        int h = getApplication().getCamera().getHeight();
        // The size is compared before it is stored, so the first frame after a size change
        // rebuilds every view; their positions depend on width and height.
        boolean resized = w != width || h != height;
        width = w;
        height = h;
        for( AnnotationView view : views.values() ) {
            view.update(resized);
        }
    }

    /**
     *  The drawn form of one annotation: a node that carries the rotation,
     *  with the text and its shadow centered on it.  The node is placed so
     *  the anchored side of the turned block's bounds sits on the anchor point.
     */
    private class AnnotationView {
        private final ScreenAnnotation annotation;
        private final Node node = new Node("annotation");
        private BitmapText text;
        private BitmapText shadow;
        private final VersionedReference<Boolean> enabledRef;
        private final VersionedReference<String> fontRef;
        private final VersionedReference<Float> scaleRef;
        private final VersionedReference<Float> angleRef;
        private final VersionedReference<Vector2f> anchorRef;
        private final VersionedReference<ColorRGBA> colorRef;
        private final VersionedReference<ColorRGBA> shadowColorRef;
        private final VersionedReference<String> textRef;
        private boolean built;

        public AnnotationView( ScreenAnnotation annotation ) {
            this.annotation = annotation;
            this.enabledRef = annotation.createEnabledRef();
            this.fontRef = annotation.createFontRef();
            this.scaleRef = annotation.createScaleRef();
            this.angleRef = annotation.createAngleRef();
            this.anchorRef = annotation.createAnchorRef();
            this.colorRef = annotation.createColorRef();
            this.shadowColorRef = annotation.createShadowColorRef();
            this.textRef = annotation.createValueRef();
        }

        public void update( boolean resized ) {
            // This runs before the references are read, so whatever it changes on the annotation
            // is seen in this same update.
            annotation.update(values);
            // Every reference is updated so none stays pending
            boolean changed = !built | resized;
            changed |= enabledRef.update();
            changed |= fontRef.update();
            changed |= scaleRef.update();
            changed |= angleRef.update();
            changed |= anchorRef.update();
            changed |= colorRef.update();
            changed |= shadowColorRef.update();
            changed |= textRef.update();
            if( changed ) {
                rebuild();
            }
        }

        protected void rebuild() {
            built = true;
            node.detachAllChildren();
            // A null enabled flag counts as enabled; only FALSE detaches the node.
            if( Boolean.FALSE.equals(annotation.getEnabled()) ) {
                node.removeFromParent();
                return;
            }
            root.attachChild(node);
            BitmapFont font = loadFont(annotation.getFont());
            // For example, a font rendered at 17 with scale 2 draws at 34.
            float size = font.getCharSet().getRenderedSize() * annotation.getScale();
            String s = annotation.getText() == null ? "" : annotation.getText();

            text = new BitmapText(font);
            text.setSize(size);
            text.setText(s);
            text.setColor(annotation.getColor());
            float w = text.getLineWidth();
            float h = text.getHeight();

            // The default (1, -1) anchors at the bottom right corner. Each coordinate runs from -1
            // at the left or bottom to 1 at the right or top.
            Vector2f anchor = annotation.getAnchor() == null ? new Vector2f(1, -1) : annotation.getAnchor();
            // Centered: BitmapText grows down from its origin
            Vector3f offset = new Vector3f(-w * 0.5f, h * 0.5f, 1);
            text.setLocalTranslation(offset);
            node.attachChild(text);

            if( annotation.getShadowColor() != null ) {
                shadow = new BitmapText(font);
                shadow.setSize(size);
                shadow.setText(s);
                shadow.setColor(annotation.getShadowColor());
                // The shadow sits 1.5 right and 1.5 down, at z 0.5, behind the text at z 1.
                shadow.setLocalTranslation(offset.add(1.5f, -1.5f, -0.5f));
                node.attachChild(shadow);
            }

            float angle = annotation.getAngle() * FastMath.DEG_TO_RAD;
            // Absolute values give the bounding box of the turned w by h block: w cos + h sin wide
            // and w sin + h cos tall. At 90 degrees the width is h.
            float cos = FastMath.abs(FastMath.cos(angle));
            float sin = FastMath.abs(FastMath.sin(angle));
            // Traced for width 800, w 100 and angle 0: anchor x 1 gives 780 + 10 - 50 = 740, so
            // the block spans 690 to 790 and ends at the margin. Anchor x 0 gives 400, the center,
            // and x -1 gives 60, so the block starts at 10.
            float x = (width - 2 * MARGIN) * (anchor.x + 1) * 0.5f + MARGIN - anchor.x * (w * cos + h * sin) * 0.5f;
            float y = (height - 2 * MARGIN) * (anchor.y + 1) * 0.5f + MARGIN - anchor.y * (w * sin + h * cos) * 0.5f;
            node.setLocalTranslation(x, y, 0);
            // The rotation turns about the node origin, which is the block's center.
            node.setLocalRotation(new Quaternion().fromAngles(0, 0, angle));
        }

        protected BitmapFont loadFont( String name ) {
            try {
                // A null name uses jME's default font; a failed load is logged and also falls back
                // to it.
                return GuiGlobals.getInstance().loadFont(name == null ? "Interface/Fonts/Default.fnt" : name);
            } catch( RuntimeException e ) {
                log.warn("Cannot load font:" + name + ", using the default", e);
                return GuiGlobals.getInstance().loadFont("Interface/Fonts/Default.fnt");
            }
        }
    }
}
