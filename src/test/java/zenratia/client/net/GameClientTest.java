/*
 * Starts a GameServer on a local port, connects GameClient instances to it, and checks logins
 * through the AccountSession and DataSession services. Logging in creates or finds a player entity
 * named after the account, and the server's connection carries that player as its "player"
 * attribute. The finally block closes each client, then the server, then the world, so a failed
 * assertion still frees the port.
 */
package zenratia.client.net;

import com.jme3.network.HostedConnection;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import java.util.Map;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.net.AccountSession;
import zenratia.net.DataSession;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

public class GameClientTest {

    @Test
    public void connectsAndLogsIn() throws Exception {
        WorldManager world = new WorldManager("Test World", 42);
        int port = NetworkState.findFreePorts(5);
        GameServer server = new GameServer(world, null, null, port, "test", Map.of());
        server.start();
        GameClient alice = new GameClient();
        GameClient again = new GameClient();
        try {
            alice.connect("127.0.0.1", port);
            alice.start();
            AccountSession account = alice.getService(AccountSession.class);
            EntityId player = account.login("alice");
            assertEquals(world.getWorldEntity(), account.getWorldEntity());
            assertEquals("Test World", world.getEntityData().getComponent(world.getWorldEntity(), Name.class).getName());
            assertEquals("alice", world.getEntityData().getComponent(player, Name.class).getName());
            // Only alice is connected at this point, so the first connection the server lists is
            // hers.
            HostedConnection conn = server.getServer().getConnections().iterator().next();
            assertEquals(player, conn.getAttribute("player"));
            assertNotNull(alice.getService(DataSession.class).getText("world/start.txt"));
            // For a path with no text behind it, getText has to return null for this assertion to
            // pass.
            assertNull(alice.getService(DataSession.class).getText("no/such.txt"));

            // The same name finds the same player; another name makes a new one
            again.connect("127.0.0.1", port);
            again.start();
            // again logs in while alice's session is still open, and both sessions map to the one
            // entity.
            assertEquals(player, again.getService(AccountSession.class).login("alice"));
            GameClient bob = new GameClient();
            bob.connect("127.0.0.1", port);
            bob.start();
            assertNotEquals(player, bob.getService(AccountSession.class).login("bob"));
            bob.close();
        } finally {
            alice.close();
            again.close();
            server.close("Test done.");
            world.close();
        }
    }
}
