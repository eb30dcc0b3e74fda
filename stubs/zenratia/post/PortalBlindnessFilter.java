// Stand-in: the game's portal-blindness (fades what lies past a portal) filter, not rebuilt here.
// It holds the effect's settings as bean properties for the settings panel and passes the scene
// through unchanged.
package zenratia.post;

public class PortalBlindnessFilter extends StandInFilter {

    private float fadeDistance = 256f;
    private float fadeMinimum = 0.2f;
    private float alpha = 1f;

    public PortalBlindnessFilter() {
        super("PortalBlindnessFilter", false);
    }

    public void setFadeDistance( float fadeDistance ) {
        this.fadeDistance = fadeDistance;
    }

    public float getFadeDistance() {
        return fadeDistance;
    }

    public void setFadeMinimum( float fadeMinimum ) {
        this.fadeMinimum = fadeMinimum;
    }

    public float getFadeMinimum() {
        return fadeMinimum;
    }

    public void setAlpha( float alpha ) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }
}
