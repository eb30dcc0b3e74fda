/*
 * Forwards each CharacterSession call unchanged to the server's shared CharacterSession. On first
 * use getDelegate() waits up to ten seconds for the share and throws IllegalStateException if it
 * never arrives.
 */
package zenratia.net.client;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import zenratia.net.CharacterSession;

public class CharacterClientService extends AbstractSessionService<CharacterSession> implements CharacterSession {

    public CharacterClientService() {
        super(CharacterSession.class);
    }

    @Override
    public EntityId createCharacter( String name, EntityComponent[] components ) {
        return getDelegate().createCharacter(name, components);
    }

    @Override
    public void updateCharacter( EntityId character, EntityComponent[] components ) {
        // Although it returns void, this method is not @Asynchronous, so the call still waits for
        // the server to finish.
        getDelegate().updateCharacter(character, components);
    }

    @Override
    public void runCharacterAction( EntityId character, EntityId target, String action ) {
        getDelegate().runCharacterAction(character, target, action);
    }

    @Override
    public String getCharacterPreviewShapeId( EntityComponent[] components ) {
        return getDelegate().getCharacterPreviewShapeId(components);
    }
}
