// Stand-in: the game's drop-shadow filter, not rebuilt here.
// It holds the effect's settings as bean properties for the settings panel and passes the scene
// through unchanged.
package zenratia.post;

public class DropShadowFilter extends StandInFilter {

    private float shadowIntensity = 0.5f;
    private boolean showBox = false;

    public DropShadowFilter() {
        super("DropShadowFilter", true);
    }

    public void setShadowIntensity( float shadowIntensity ) {
        this.shadowIntensity = shadowIntensity;
    }

    public float getShadowIntensity() {
        return shadowIntensity;
    }

    public void setShowBox( boolean showBox ) {
        this.showBox = showBox;
    }

    public boolean isShowBox() {
        return showBox;
    }
}
