// Stand-in: the game's hand-drawn (sketch lines, shading and watercolor) filter, not rebuilt here.
// It holds the effect's settings as bean properties for the settings panel and passes the scene
// through unchanged.
package zenratia.post;

public class HandDrawnFilter extends StandInFilter {

    private float lineStrength = 1f;
    private float sketchRandomness = 0.5f;
    private float colorEdgeStrength = 0.5f;
    private float depthEdgeStrength = 0.5f;
    private float nearEdgeFactor = 0.5f;
    private float nearEdgeExposure = 0.5f;
    private float midEdgeFactor = 0.5f;
    private float midEdgeExposure = 0.5f;
    private float depthFadeExponent = 2f;
    private float depthFadeFactor = 0.5f;
    private float shadingStrength = 1f;
    private float crossHatchThreshold = 0.5f;
    private float shadingContrast = 1f;
    private float waterColorStrength = 1f;
    private float saturationThreshold = 0.5f;
    private float saturationMargin = 0.1f;
    private float brightnessThreshold = 0.5f;
    private float brightnessMargin = 0.1f;
    private float brightnessCutoff = 0.2f;

    public HandDrawnFilter() {
        super("HandDrawnFilter", false);
    }

    public void setLineStrength( float lineStrength ) {
        this.lineStrength = lineStrength;
    }

    public float getLineStrength() {
        return lineStrength;
    }

    public void setSketchRandomness( float sketchRandomness ) {
        this.sketchRandomness = sketchRandomness;
    }

    public float getSketchRandomness() {
        return sketchRandomness;
    }

    public void setColorEdgeStrength( float colorEdgeStrength ) {
        this.colorEdgeStrength = colorEdgeStrength;
    }

    public float getColorEdgeStrength() {
        return colorEdgeStrength;
    }

    public void setDepthEdgeStrength( float depthEdgeStrength ) {
        this.depthEdgeStrength = depthEdgeStrength;
    }

    public float getDepthEdgeStrength() {
        return depthEdgeStrength;
    }

    public void setNearEdgeFactor( float nearEdgeFactor ) {
        this.nearEdgeFactor = nearEdgeFactor;
    }

    public float getNearEdgeFactor() {
        return nearEdgeFactor;
    }

    public void setNearEdgeExposure( float nearEdgeExposure ) {
        this.nearEdgeExposure = nearEdgeExposure;
    }

    public float getNearEdgeExposure() {
        return nearEdgeExposure;
    }

    public void setMidEdgeFactor( float midEdgeFactor ) {
        this.midEdgeFactor = midEdgeFactor;
    }

    public float getMidEdgeFactor() {
        return midEdgeFactor;
    }

    public void setMidEdgeExposure( float midEdgeExposure ) {
        this.midEdgeExposure = midEdgeExposure;
    }

    public float getMidEdgeExposure() {
        return midEdgeExposure;
    }

    public void setDepthFadeExponent( float depthFadeExponent ) {
        this.depthFadeExponent = depthFadeExponent;
    }

    public float getDepthFadeExponent() {
        return depthFadeExponent;
    }

    public void setDepthFadeFactor( float depthFadeFactor ) {
        this.depthFadeFactor = depthFadeFactor;
    }

    public float getDepthFadeFactor() {
        return depthFadeFactor;
    }

    public void setShadingStrength( float shadingStrength ) {
        this.shadingStrength = shadingStrength;
    }

    public float getShadingStrength() {
        return shadingStrength;
    }

    public void setCrossHatchThreshold( float crossHatchThreshold ) {
        this.crossHatchThreshold = crossHatchThreshold;
    }

    public float getCrossHatchThreshold() {
        return crossHatchThreshold;
    }

    public void setShadingContrast( float shadingContrast ) {
        this.shadingContrast = shadingContrast;
    }

    public float getShadingContrast() {
        return shadingContrast;
    }

    public void setWaterColorStrength( float waterColorStrength ) {
        this.waterColorStrength = waterColorStrength;
    }

    public float getWaterColorStrength() {
        return waterColorStrength;
    }

    public void setSaturationThreshold( float saturationThreshold ) {
        this.saturationThreshold = saturationThreshold;
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public void setSaturationMargin( float saturationMargin ) {
        this.saturationMargin = saturationMargin;
    }

    public float getSaturationMargin() {
        return saturationMargin;
    }

    public void setBrightnessThreshold( float brightnessThreshold ) {
        this.brightnessThreshold = brightnessThreshold;
    }

    public float getBrightnessThreshold() {
        return brightnessThreshold;
    }

    public void setBrightnessMargin( float brightnessMargin ) {
        this.brightnessMargin = brightnessMargin;
    }

    public float getBrightnessMargin() {
        return brightnessMargin;
    }

    public void setBrightnessCutoff( float brightnessCutoff ) {
        this.brightnessCutoff = brightnessCutoff;
    }

    public float getBrightnessCutoff() {
        return brightnessCutoff;
    }
}
