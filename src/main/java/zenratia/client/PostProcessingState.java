/*
 * Creates one FilterPostProcessor with seven filters and adds it to the main view port while the
 * state is enabled, removing it while disabled. The filter objects exist from construction, so
 * callers can configure them through the getters before the state is attached. The processor
 * itself is built only in initialize. Each enable or disable change is written back to the startup
 * settings, but only when it differs from what is stored.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.post.filters.DepthOfFieldFilter;
import com.jme3.post.filters.RadialBlurFilter;

import zenratia.post.DropShadowFilter;
import zenratia.post.HandDrawnFilter;
import zenratia.post.PortalBlindnessFilter;
import zenratia.post.UnderwaterFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the post-processing filters on the main view.  While enabled
 *  the FilterPostProcessor is on the view port; the enabled flag is
 *  remembered in the startup setting "PostProcessingState.enabled".
 */
public class PostProcessingState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PostProcessingState.class);

    /**
     * The same key is read in the constructor and written by remember(), and both use true as the
     * default.
     */
    public static final String ENABLED_SETTING = "PostProcessingState.enabled";

    /**
     * Null until initialize runs, so getFilterPostProcessor() returns null before the state is
     * attached.
     */
    private FilterPostProcessor fpp;
    private final BloomFilter bloom = new BloomFilter(BloomFilter.GlowMode.Scene);
    private final UnderwaterFilter underwater = new UnderwaterFilter();
    private final DepthOfFieldFilter depthOfField = new DepthOfFieldFilter();
    private final RadialBlurFilter radialBlur = new RadialBlurFilter();
    private final DropShadowFilter dropShadows = new DropShadowFilter();
    private final PortalBlindnessFilter portalBlindness = new PortalBlindnessFilter();
    private final HandDrawnFilter handDrawn = new HandDrawnFilter();

    public PostProcessingState() {
        // These two stay in the chain but do nothing until a caller enables them through their
        // getters.
        depthOfField.setEnabled(false);
        radialBlur.setEnabled(false);
        // With no stored setting this enables the state. Before attachment BaseAppState only
        // records the flag, so onEnable runs later, once fpp exists.
        setEnabled(ZenratiaConfig.getInstance().getStartupSetting(ENABLED_SETTING, true));
    }

    public FilterPostProcessor getFilterPostProcessor() {
        return fpp;
    }

    public BloomFilter getBloomFilter() {
        return bloom;
    }

    public UnderwaterFilter getUnderwaterFilter() {
        return underwater;
    }

    public DepthOfFieldFilter getDepthOfFieldFilter() {
        return depthOfField;
    }

    public RadialBlurFilter getRadialBlurFilter() {
        return radialBlur;
    }

    public DropShadowFilter getDropShadows() {
        return dropShadows;
    }

    public PortalBlindnessFilter getPortalBlindness() {
        return portalBlindness;
    }

    public HandDrawnFilter getHandDrawnFilter() {
        return handDrawn;
    }

    @Override
    protected void initialize( Application app ) {
        fpp = new FilterPostProcessor(app.getAssetManager());
        // The add order is the run order: depth of field works on the raw scene, and each later
        // filter works on the output of the one before, with hand drawn last.
        fpp.addFilter(depthOfField);
        fpp.addFilter(underwater);
        fpp.addFilter(portalBlindness);
        fpp.addFilter(dropShadows);
        fpp.addFilter(bloom);
        fpp.addFilter(radialBlur);
        fpp.addFilter(handDrawn);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getApplication().getViewPort().addProcessor(fpp);
        // isEnabled() is true here, so this stores true only if the setting had been saved as
        // false.
        remember(isEnabled());
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().removeProcessor(fpp);
        // Still enabled when called from cleanup, which is not a change to remember
        remember(isEnabled());
    }

    /**
     * Compares against the stored value, where a missing value counts as true. It saves the whole
     * settings file only on a real change. For example, the first disable writes false, and
     * enabling again writes true back.
     */
    private void remember( boolean enabled ) {
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        if( config.getStartupSetting(ENABLED_SETTING, true) != enabled ) {
            log.info("Post processing enabled:" + enabled);
            config.getStartupSettings().put(ENABLED_SETTING, enabled);
            ZenratiaConfig.save();
        }
    }
}
