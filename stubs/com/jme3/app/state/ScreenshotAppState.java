// Replacement for jme3-core 3.6.1's com.jme3.app.state.ScreenshotAppState, which lacks
// resetViewPort(): the capture sits on the last enabled view, so views added later (the
// character preview) are in the screenshots. Print Screen saves a numbered PNG in the folder.
package com.jme3.app.state;

import com.jme3.app.Application;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.system.JmeSystem;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Image;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotAppState extends AbstractAppState implements ActionListener {

    static Logger log = LoggerFactory.getLogger(ScreenshotAppState.class);

    private static final String MAPPING = "ScreenShot";

    private final File folder;
    private long shotIndex;
    private RenderManager renderManager;
    private InputManager inputManager;
    private ViewPort last;
    private final Capture capture = new Capture();
    private boolean requested;

    public ScreenshotAppState( String filePath ) {
        this(filePath, 1);
    }

    public ScreenshotAppState( String filePath, long shotIndex ) {
        this.folder = new File(filePath);
        this.shotIndex = shotIndex;
    }

    @Override
    public void initialize( AppStateManager stateManager, Application app ) {
        super.initialize(stateManager, app);
        this.renderManager = app.getRenderManager();
        this.inputManager = app.getInputManager();
        if( inputManager != null ) {
            inputManager.addMapping(MAPPING, new KeyTrigger(KeyInput.KEY_SYSRQ));
            inputManager.addListener(this, MAPPING);
        }
        resetViewPort();
    }

    @Override
    public void cleanup() {
        if( inputManager != null ) {
            inputManager.deleteMapping(MAPPING);
            inputManager.removeListener(this);
        }
        if( last != null ) {
            last.removeProcessor(capture);
            last = null;
        }
        super.cleanup();
    }

    /**
     *  Moves the capture to the last enabled view, post views last, as they
     *  are rendered in that order.
     */
    public void resetViewPort() {
        if( renderManager == null ) {
            return;
        }
        List<ViewPort> views = new ArrayList<>(renderManager.getMainViews());
        views.addAll(renderManager.getPostViews());
        ViewPort target = null;
        for( ViewPort vp : views ) {
            if( vp.isEnabled() ) {
                target = vp;
            }
        }
        if( target == last ) {
            return;
        }
        if( last != null ) {
            last.removeProcessor(capture);
        }
        last = target;
        if( last != null ) {
            last.addProcessor(capture);
        }
    }

    @Override
    public void onAction( String name, boolean isPressed, float tpf ) {
        if( isEnabled() && isPressed && MAPPING.equals(name) ) {
            takeScreenshot();
        }
    }

    public void takeScreenshot() {
        requested = true;
    }

    protected void writeScreenshot( FrameBuffer out, int width, int height ) {
        ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
        // Read the whole screen, not just the last view's rectangle
        renderManager.getRenderer().setViewPort(0, 0, width, height);
        renderManager.getRenderer().readFrameBufferWithFormat(out, buffer, Image.Format.RGBA8);
        folder.mkdirs();
        File file;
        // Unlike jME's ScreenshotAppState, which writes over an existing file of the same name,
        // this stub moves shotIndex past every numbered file already in the folder.
        do {
            file = new File(folder, "screenshot" + (shotIndex++) + ".png");
        } while( file.exists() );
        try( OutputStream os = new FileOutputStream(file) ) {
            JmeSystem.writeImageFile(os, "png", buffer, width, height);
            log.info("Saved screenshot:" + file);
        } catch( IOException e ) {
            log.error("Error writing screenshot:" + file, e);
        }
    }

    private class Capture implements SceneProcessor {
        private boolean initialized;
        private int width;
        private int height;

        public void initialize( RenderManager rm, ViewPort vp ) {
            reshape(vp, vp.getCamera().getWidth(), vp.getCamera().getHeight());
            initialized = true;
        }

        public void reshape( ViewPort vp, int w, int h ) {
            this.width = w;
            this.height = h;
        }

        public boolean isInitialized() {
            return initialized;
        }

        public void preFrame( float tpf ) {
        }

        public void postQueue( RenderQueue rq ) {
        }

        public void postFrame( FrameBuffer out ) {
            if( requested ) {
                requested = false;
                writeScreenshot(out, width, height);
            }
        }

        public void cleanup() {
            initialized = false;
        }

        public void setProfiler( AppProfiler profiler ) {
        }
    }
}
