// Stand-in: the game's underwater blur and attenuation filter, not rebuilt here.
// It holds the effect's settings as bean properties for the settings panel and passes the scene
// through unchanged.
package zenratia.post;

public class UnderwaterFilter extends StandInFilter {

    private float blurDistance = 64f;
    private float blurScale = 1.5f;
    private float attenuationDistance = 128f;
    private boolean debugUnfocus = false;
    private boolean debugBrightness = false;
    private boolean debugAttenuation = false;

    public UnderwaterFilter() {
        super("UnderwaterFilter", false);
    }

    public void setBlurDistance( float blurDistance ) {
        this.blurDistance = blurDistance;
    }

    public float getBlurDistance() {
        return blurDistance;
    }

    public void setBlurScale( float blurScale ) {
        this.blurScale = blurScale;
    }

    public float getBlurScale() {
        return blurScale;
    }

    public void setAttenuationDistance( float attenuationDistance ) {
        this.attenuationDistance = attenuationDistance;
    }

    public float getAttenuationDistance() {
        return attenuationDistance;
    }

    public void setDebugUnfocus( boolean debugUnfocus ) {
        this.debugUnfocus = debugUnfocus;
    }

    public boolean isDebugUnfocus() {
        return debugUnfocus;
    }

    public void setDebugBrightness( boolean debugBrightness ) {
        this.debugBrightness = debugBrightness;
    }

    public boolean isDebugBrightness() {
        return debugBrightness;
    }

    public void setDebugAttenuation( boolean debugAttenuation ) {
        this.debugAttenuation = debugAttenuation;
    }

    public boolean isDebugAttenuation() {
        return debugAttenuation;
    }
}
