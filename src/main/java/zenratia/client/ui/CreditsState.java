package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;

/**
 *  Shows timed text blurbs in the middle of the screen, on top of whatever
 *  GUI is there.  The times count from when the state is attached.
 */
public class CreditsState extends BaseAppState {

    private final List<Credit> credits = new ArrayList<>();
    private double time;

    public CreditsState() {
    }

    /**
     *  Shows the text from start to end seconds, fading in over fadeIn
     *  seconds and out over the last fadeOut seconds.
     */
    public void addCredit( String text, double start, double end, double fadeIn, double fadeOut ) {
        credits.add(new Credit(text, start, end, fadeIn, fadeOut));
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        time = 0;
    }

    @Override
    protected void onDisable() {
        for( Credit c : credits ) {
            c.hide();
        }
    }

    @Override
    public void update( float tpf ) {
        time += tpf;
        for( Credit c : credits ) {
            c.update(time);
        }
    }

    private class Credit {
        String text;
        double start, end, fadeIn, fadeOut;
        Label label;

        Credit( String text, double start, double end, double fadeIn, double fadeOut ) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
        }

        void update( double t ) {
            if( t < start || t >= end ) {
                hide();
                return;
            }
            double alpha = 1;
            if( t - start < fadeIn ) {
                alpha = (t - start) / fadeIn;
            } else if( end - t < fadeOut ) {
                alpha = (end - t) / fadeOut;
            }
            if( label == null ) {
                label = new Label(text, new ElementId("credits.label"));
                label.setTextHAlignment(HAlignment.Center);
                float w = getApplication().getCamera().getWidth();
                float h = getApplication().getCamera().getHeight();
                Vector3f size = label.getPreferredSize();
                // A z of 900 keeps it above the loading view.
                label.setLocalTranslation((w - size.x) * 0.5f, h * 0.3f + size.y * 0.5f, 900);
                ((SimpleApplication)getApplication()).getGuiNode().attachChild(label);
            }
            label.setAlpha((float)alpha);
        }

        void hide() {
            if( label != null ) {
                label.removeFromParent();
                label = null;
            }
        }
    }
}
