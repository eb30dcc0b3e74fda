/*
 * Keeps a ? button beside a window's top right corner and toggles a titled list of help lines
 * below it; both sit on Lemur's popup GUI node. A control on the button recomputes both positions
 * every frame from the window's current translation and width, so they follow the window while the
 * button is attached.
 */
package zenratia.client.ui;

import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.function.Function;

/**
 *  A help button by the top right corner of a window; clicking it shows the help lines beside
 *  it, clicking again hides them. Button and text go on the regular GUI; the window's root may
 *  be another one, whose points the location function maps onto the regular GUI.
 */
public class HelpPopup {

    private final Container window;
    private final Function<Vector3f, Vector3f> guiLocation;
    private final Button button;
    private final Container text;
    private final Label titleLabel;

    public HelpPopup( Container window, Function<Vector3f, Vector3f> guiLocation, String title ) {
        this.window = window;
        this.guiLocation = guiLocation;
        this.button = new Button("?");
        this.text = new Container(new ElementId("window"));
        // The title label is kept so that setText can put it back first after clearing.
        this.titleLabel = text.addChild(new Label(title + " Help", new ElementId("window.title")));
        button.addClickCommands((Command<Button>)source -> toggleText());
        button.addControl(new AbstractControl() {
            @Override
            protected void controlUpdate( float tpf ) {
                updatePosition();
            }

            @Override
            protected void controlRender( RenderManager rm, ViewPort vp ) {
            }
        });
    }

    public void setText( String... lines ) {
        text.clearChildren();
        text.addChild(titleLabel);
        for( String line : lines ) {
            text.addChild(new Label(line));
        }
    }

    public void attach() {
        // Positioning before attaching means the button is never drawn at a stale spot.
        updatePosition();
        getGuiNode().attachChild(button);
    }

    public void detach() {
        button.removeFromParent();
        text.removeFromParent();
    }

    protected void toggleText() {
        // Whether the text is shown is read from its parent, so after detach the next toggle shows
        // it again.
        if( text.getParent() == null ) {
            getGuiNode().attachChild(text);
            updatePosition();
        } else {
            text.removeFromParent();
        }
    }

    protected void updatePosition() {
        // Lemur panels grow down and right from their translation, so adding the preferred width
        // gives the top right corner, in the window's own GUI space before guiLocation maps it.
        Vector3f corner = window.getLocalTranslation().add(window.getPreferredSize().x, 0, 0);
        Vector3f pos = guiLocation.apply(corner);
        button.setLocalTranslation(pos.x + 4, pos.y, 10);
        // The text starts 4 below the button's bottom edge; both sit 4 right of the corner at z
        // 10.
        text.setLocalTranslation(pos.x + 4, pos.y - button.getPreferredSize().y - 4, 10);
    }

    private Node getGuiNode() {
        return GuiGlobals.getInstance().getPopupState().getGuiNode();
    }
}
