package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.mworld.World;

import zenratia.client.net.ConnectionState;

/**
 *  The view of the world being played. It draws no terrain (the renderer is not rebuilt here);
 *  it knows the world's seed.
 */
public class WorldViewState extends BaseAppState {

    private long worldSeed;

    public long getWorldSeed() {
        return worldSeed;
    }

    @Override
    protected void initialize( Application app ) {
        worldSeed = getState(ConnectionState.class, true).getService(World.class).getSeed();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
