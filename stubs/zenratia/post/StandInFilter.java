// Stand-in: base of the renderer effect stand-ins in this package (the game's own shaders are not
// rebuilt here). It passes the scene through unchanged and draws nothing new.
package zenratia.post;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

abstract class StandInFilter extends Filter {

    private Material material;

    protected StandInFilter( String name, boolean enabled ) {
        super(name);
        setEnabled(enabled);
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
        // jME's fade shader with value 1 copies the scene as it is
        material = new Material(assets, "Common/MatDefs/Post/Fade.j3md");
        material.setFloat("Value", 1);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }
}
