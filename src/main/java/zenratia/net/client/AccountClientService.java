/*
 * Forwards each AccountSession call to the server's shared AccountSession, which getDelegate()
 * waits up to ten seconds for on first use.
 */
package zenratia.net.client;

import com.simsilica.es.EntityId;

import zenratia.net.AccountSession;

public class AccountClientService extends AbstractSessionService<AccountSession> implements AccountSession {

    public AccountClientService() {
        super(AccountSession.class);
    }

    @Override
    public EntityId login( String playerName ) {
        return getDelegate().login(playerName);
    }

    @Override
    public EntityId getWorldEntity() {
        return getDelegate().getWorldEntity();
    }
}
