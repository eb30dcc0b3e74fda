/*
 * Gives a separate scene root its own perspective camera and a post view drawn over the main
 * scene. Only the depth buffer is cleared for that view, so panels draw over the world without
 * being hidden by it. jME does not update scenes in custom viewports, so this state updates the
 * root's logical and geometric state itself.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.simsilica.lemur.event.BasePickState;

/**
 *  A GUI root drawn through a perspective camera: at z = 0 one unit is one
 *  pixel, as on the regular GUI, but panels turned or moved in z look 3D.
 */
public class PerspectiveGuiState extends BaseAppState {

    private static final float FOV = 45;

    private Node root = new Node("perspectiveGui");
    private Camera cam;
    private ViewPort viewPort;

    public Node getRoot() {
        return root;
    }

    public Vector2f getGuiSize() {
        return new Vector2f(cam.getWidth(), cam.getHeight());
    }

    /**
     *  Where a point of the root shows on the regular GUI.
     */
    public Vector3f getGuiLocation( Vector3f location ) {
        // Maps root-local coordinates through world space to screen pixels and drops the depth,
        // giving x and y for placement on the regular GUI.
        Vector3f screen = cam.getScreenCoordinates(root.localToWorld(location, null));
        screen.z = 0;
        return screen;
    }

    @Override
    protected void initialize( Application app ) {
        cam = app.getCamera().clone();
        float w = cam.getWidth();
        float h = cam.getHeight();
        // The distance at which half the screen height fills half the field of view, so one unit
        // at z = 0 spans one pixel; for a screen 720 high, 360 / tan 22.5 degrees is about 869.
        float distance = (h * 0.5f) / FastMath.tan(FOV * 0.5f * FastMath.DEG_TO_RAD);
        // The near plane is at 1 and the far plane at four times that distance, so panels can come
        // forward until they are 1 unit from the camera or recede to three distances behind z = 0.
        cam.setFrustumPerspective(FOV, w / h, 1, distance * 4);
        cam.setLocation(new Vector3f(w * 0.5f, h * 0.5f, distance));
        cam.lookAt(new Vector3f(w * 0.5f, h * 0.5f, 0), Vector3f.UNIT_Y);

        // The transparent bucket sorts back to front, so overlapping translucent panels blend in
        // depth order.
        root.setQueueBucket(RenderQueue.Bucket.Transparent);
        viewPort = app.getRenderManager().createPostView("perspectiveGui", cam);
        viewPort.setClearFlags(false, true, false);
        viewPort.attachScene(root);
    }

    @Override
    protected void cleanup( Application app ) {
        app.getRenderManager().removePostView(viewPort);
    }

    @Override
    protected void onEnable() {
        viewPort.setEnabled(true);
        BasePickState picking = getState(BasePickState.class);
        if( picking != null ) { // none when headless
            picking.addCollisionRoot(root, viewPort);
        }
        // Runs after every enable or disable of the post view; getState with failOnMiss throws if
        // no ScreenshotAppState is attached.
        getState(ScreenshotAppState.class, true).resetViewPort();
    }

    @Override
    protected void onDisable() {
        viewPort.setEnabled(false);
        BasePickState picking = getState(BasePickState.class);
        if( picking != null ) {
            picking.removeCollisionRoot(root);
        }
        getState(ScreenshotAppState.class, true).resetViewPort();
    }

    @Override
    public void update( float tpf ) {
        root.updateLogicalState(tpf);
    }

    @Override
    public void render( RenderManager rm ) {
        root.updateGeometricState();
    }
}
