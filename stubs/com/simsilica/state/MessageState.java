// Replacement for sio2 1.8.0's com.simsilica.state.MessageState, which lacks setFontScale,
// setHistorySize and getScrollModel. Messages fade after the fade time, at most history-size
// lines are kept, and the scroll model (lines back from the newest) picks what is shown.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageState extends BaseAppState {

    public static final ElementId MESSAGE_LABEL_ID = new ElementId("message.label");

    private Node messageRoot = new Node("messages");
    private Vector3f offset = new Vector3f(0, 0, 0);
    private ConcurrentLinkedQueue<Message> pending = new ConcurrentLinkedQueue<>();
    private List<Message> messages = new ArrayList<>();
    private float fadeTime = 15;
    private float alphaOverride;
    private float fontScale = 1;
    private int historySize = 100;
    private RangedValueModel scrollModel = new DefaultRangedValueModel(0, 0, 0);
    private VersionedReference<Double> scrollRef = scrollModel.createReference();
    private boolean layoutNeeded;

    public void setFadeTime( float fadeTime ) {
        this.fadeTime = fadeTime;
    }

    public float getFadeTime() {
        return fadeTime;
    }

    /**
     *  Messages are drawn at least this opaque, for example while the
     *  console is open.
     */
    public void setAlphaOverride( float alpha ) {
        this.alphaOverride = alpha;
    }

    public float getAlphaOverride() {
        return alphaOverride;
    }

    public void setFontScale( float scale ) {
        this.fontScale = scale;
        for( Message m : messages ) {
            m.applyScale();
        }
        layoutNeeded = true;
    }

    public void setHistorySize( int size ) {
        this.historySize = Math.max(1, size);
        layoutNeeded = true;
    }

    public RangedValueModel getScrollModel() {
        return scrollModel;
    }

    /**
     *  Safe to call from any thread: the message shows on the next update.
     */
    public Label addMessage( String text ) {
        return addMessage(text, ColorRGBA.White);
    }

    public Label addMessage( String text, ColorRGBA color ) {
        Label label = new Label(text, MESSAGE_LABEL_ID);
        label.setColor(color);
        pending.add(new Message(label));
        return label;
    }

    public void setMessageRootOffset( Vector3f offset ) {
        this.offset.set(offset);
        messageRoot.setLocalTranslation(offset);
    }

    public Vector3f getMessageRootOffset() {
        return offset;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(messageRoot);
    }

    @Override
    protected void onDisable() {
        messageRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        for( Message m; (m = pending.poll()) != null; ) {
            m.applyScale();
            messages.add(m);
            layoutNeeded = true;
        }
        while( messages.size() > historySize ) {
            messages.remove(0).label.removeFromParent();
        }
        if( scrollModel.getMaximum() != messages.size() - 1 ) {
            scrollModel.setMaximum(Math.max(0, messages.size() - 1));
        }
        if( scrollRef.update() || layoutNeeded ) {
            layout();
        }
        for( Message m : messages ) {
            m.update(tpf);
        }
    }

    /**
     *  Stacks the lines upward from the root, newest at the bottom, starting
     *  scroll-model-value lines back, and leaves out what is off screen.
     */
    protected void layout() {
        layoutNeeded = false;
        messageRoot.detachAllChildren();
        float top = getApplication().getCamera().getHeight() - offset.y;
        float y = 0;
        for( int i = messages.size() - 1 - (int)scrollModel.getValue(); i >= 0 && y < top; i-- ) {
            Label label = messages.get(i).label;
            y += label.getPreferredSize().y;
            label.setLocalTranslation(0, y, 0);
            messageRoot.attachChild(label);
        }
    }

    private class Message {
        private Label label;
        private float age;
        private float baseFontSize;
        private float alpha = 1;

        public Message( Label label ) {
            this.label = label;
            this.baseFontSize = label.getFontSize();
        }

        public void applyScale() {
            label.setFontSize(baseFontSize * fontScale);
        }

        public void update( float tpf ) {
            age += tpf;
            // Fully visible until the fade time, then gone one second later
            float a = Math.max(alphaOverride, Math.max(0, Math.min(1, fadeTime + 1 - age)));
            if( a != alpha ) {
                alpha = a;
                label.setAlpha(a);
            }
        }
    }
}
