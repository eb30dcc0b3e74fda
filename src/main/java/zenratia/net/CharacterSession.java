/*
 * Declares the lobby calls that create and update a character from entity components, run an
 * action on a target and get a preview shape id.
 */
package zenratia.net;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Character management in the lobby, shared over RMI.
 */
public interface CharacterSession {

    public EntityId createCharacter( String name, EntityComponent[] components );

    public void updateCharacter( EntityId character, EntityComponent[] components );

    public void runCharacterAction( EntityId character, EntityId target, String action );

    public String getCharacterPreviewShapeId( EntityComponent[] components );
}
