/*
 * Renders a separate 3D scene in a post view placed in a chosen screen rectangle over the main
 * scene, with its own cloned camera, root node, sun and ambient light. It starts disabled;
 * enabling and disabling switch the viewport on and off and ask the ScreenshotAppState to reset
 * its viewport. Because the root is not part of the application's scene, update and render drive
 * its logical and geometric state by hand. setPosition may be called before initialize; the
 * rectangle is stored and applied once the viewport exists.
 */
package zenratia.client.net.character;

import com.jme3.app.Application;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterViewState.class);

    private ViewPort vp;
    private Node vpRoot;

    /**
     * Screen rectangle in pixels, as bottom-left corner and width/height; zero until setPosition
     * or initialize fills it.
     */
    private Vector3f pos = new Vector3f();
    private Vector3f size = new Vector3f();

    private DirectionalLight sun;
    private AmbientLight ambient;

    private Geometry test;

    public CharacterViewState() {
        setEnabled(false);
    }

    public Node getRoot() {
        return vpRoot;
    }

    public void setPosition( Vector3f pos, Vector3f size ) {
        log.info("setPosition(" + pos + ", " + size + ")");
        // An unchanged rectangle skips the recompute.
        if( this.pos.equals(pos) && this.size.equals(size) ) {
            return;
        }
        this.pos.set(pos);
        this.size.set(size);
        resetViewport();
    }

    @Override
    protected void initialize( Application app ) {
        Camera cam = getApplication().getCamera().clone();
        vp = getApplication().getRenderManager().createPostView("CharacterView", cam);
        // Colour is not cleared, so the main scene shows through behind the character; depth and
        // stencil are cleared so this view's geometry is not hidden by the scene drawn before it.
        vp.setClearFlags(false, true, true);
        vp.setBackgroundColor(new ColorRGBA(1, 0, 0, 0.5f));
        vp.setEnabled(false);

        // Make a scene to put in it
        vpRoot = new Node("VP Root");
        vp.attachScene(vpRoot);

        Vector3f lightDir = new Vector3f(.2f, -1, -.5f).normalizeLocal();
        sun = new DirectionalLight(lightDir, ColorRGBA.White);
        vpRoot.addLight(sun);

        ambient = new AmbientLight(new ColorRGBA(0.5f, 0.4f, 0.3f, 1));
        vpRoot.addLight(ambient);

        log.info("camera:" + cam.getLocation() + " dir:" + cam.getDirection());

        // Without an earlier setPosition the view covers the whole camera area.
        if( size.x == 0 && size.y == 0 ) {
            size.x = cam.getWidth();
            size.y = cam.getHeight();
        }

        // Fixed camera, turned half a turn about Y so it looks from z 2.5 back toward the origin,
        // tilted 0.2 radians about X.
        cam.setLocation(new Vector3f(0, 1.35f, 2.5f));
        cam.setRotation(new Quaternion().fromAngles(0.2f, FastMath.PI, 0));

        resetViewport();
    }

    @Override
    protected void cleanup( Application app ) {
        getApplication().getRenderManager().removePostView(vp);
        // Nulling vp makes later resetViewport calls do nothing.
        vp = null;
        log.info("cleanup resetViewPort");
        getState(ScreenshotAppState.class).resetViewPort();
    }

    /**
     * Converts the pixel rectangle into the camera's 0 to 1 viewport fractions and sets the aspect
     * ratio from its size, keeping the current field of view. With a 1280 by 720 camera, position
     * (100, 50) and size (400, 300) give left 0.078, right 0.39, bottom 0.069, top 0.486 and
     * aspect 1.33.
     */
    protected void resetViewport() {

        if( vp == null ) {
            return;
        }

        final Camera cam = vp.getCamera();
        float width = cam.getWidth();
        float height = cam.getHeight();

        // Compute this into relative screen terms
        float x = pos.x;
        float y = pos.y;
        float x2 = pos.x + size.x;
        float y2 = pos.y + size.y;

        cam.setViewPort(x / width, x2 / width, y / height, y2 / height);
        float fov = cam.getFov();
        cam.setFrustumPerspective(fov, size.x / size.y, 0.01f, 1000);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        vp.setEnabled(true);
        log.info("enable resetViewPort");
        getState(ScreenshotAppState.class).resetViewPort();
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        vp.setEnabled(false);
        log.info("disable resetViewPort");
        getState(ScreenshotAppState.class).resetViewPort();
    }

    @Override
    public void update( float tpf ) {
        if( vpRoot != null ) {
            vpRoot.updateLogicalState(tpf);
        }
    }

    @Override
    public void render( RenderManager rm ) {
        // Make sure the geometric state is updated every time
        // the scene is rendered.
        if( vpRoot != null ) {
            vpRoot.updateGeometricState();
        }
    }

    @Override
    public void stateDetached( AppStateManager stateManager ) {
        // Unhooks the scene root from the viewport when the state is removed.
        if( vp != null ) {
            vp.detachScene(vpRoot);
        }
    }
}
