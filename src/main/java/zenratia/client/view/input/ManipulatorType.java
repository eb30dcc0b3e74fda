package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A tool the player works the world with, driven by the game's mouse input and view changes.
 */
public interface ManipulatorType {

    /**
     *  The entity whose actions the manipulator runs, usually the avatar.
     */
    public void setTarget( EntityId id );

    public void update( float tpf );

    public void viewChanged( Vec3d pos, Quatd facing );

    public void activate( boolean pressed );

    public void altActivate( boolean pressed );

    public void change( int delta );
}
