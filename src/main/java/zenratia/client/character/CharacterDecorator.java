package zenratia.client.character;

import com.jme3.scene.Spatial;

import zenratia.shape.ShapeName;

/**
 *  Adjusts a character's model to match its shape name's add-ons.
 */
public interface CharacterDecorator {

    public void setSpatial( Spatial spatial );

    public void setShapeName( ShapeName name );

    /**
     *  Applies what changed since the last call and returns true if the
     *  model was changed.
     */
    public boolean apply();
}
