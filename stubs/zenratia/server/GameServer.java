// Stand-in: the game's server (zenratia.server.GameServer), not rebuilt here. A jME Server with
// RPC/RMI, zay-es-net, sio2 chat and one hosted service per client service, over a WorldManager.
package zenratia.server;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.es.EntityData;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.StringIndex;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.net.WorldSession;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.OwnedBy;
import zenratia.es.Position;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.net.AccountSession;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;
import zenratia.net.GameSession;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.ShellCommand;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The hosted game: listens on port (channels on port+1 .. port+4) and
 *  runs the game systems on their own loop.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    private static boolean classesRegistered;

    private WorldManager world;
    private String description;
    private Server server;
    private GameSystemManager systems = new GameSystemManager();
    private GameLoop loop = new GameLoop(systems, GameLoop.FPS_60 * 3);
    private CommandShell adminShell = new CommandShell();
    private Map<Integer, String> players = new ConcurrentHashMap<>();

    public GameServer( WorldManager world, Supplier<String> tokenSupplier, InetAddress address, int port,
                       String description, Map<String, Object> settings ) throws IOException {
        this.world = world;
        this.description = description;
        // A server started before in this JVM (hosting, then single player) leaves the
        // registry locked, and a new server registers its messages again.
        Serializer.setReadOnly(false);
        // Checked here, because a server that fails to start keeps the ports it did bind
        for( int i = 0; i <= 4; i++ ) {
            try( ServerSocket s = new ServerSocket(port + i) ) {
            } catch( IOException e ) {
                throw new IOException("Port " + (port + i) + " is in use.");
            }
        }
        this.server = Network.createServer("Zenratia", 20250406, port, port);
        for( int i = 1; i <= 4; i++ ) {
            server.addChannel(port + i);
        }
        // After the server registered its own messages, whose ids a client in another JVM
        // expects in that order
        registerClasses();

        EntityData ed = world.getEntityData();
        EntityDataHostedService edHost = new EntityDataHostedService(1, (ObservableEntityData)ed);
        ChatHostedService chat = new ChatHostedService(0);
        server.getServices().addServices(new RpcHostedService(), new RmiHostedService(), edHost, chat,
            new SessionHostedService<>(AccountSession.class, conn -> new AccountSessionImpl(world, conn)),
            new SessionHostedService<>(CharacterSession.class, conn -> new CharacterSessionImpl(world, conn)),
            new SessionHostedService<>(GameSession.class, conn -> new GameSessionImpl(world, conn)),
            new SessionHostedService<>(DataSession.class, 2, conn -> new DataSessionImpl(world, conn)),
            new SessionHostedService<>(WorldSession.class, 2, conn -> new WorldSessionImpl(world)));

        // The strings that clients look up but cannot add themselves: the character type and
        // the race ids
        StringIndex strings = ed.getStrings();
        strings.getStringId(CharacterSessionImpl.PLAYER_CHARACTER, true);
        for( RaceType race : RaceTypeIndex.create(new DataSessionImpl(world, null)::getText, false).getRaces() ) {
            strings.getStringId(race.getId(), true);
        }
        chat.addChatSessionListener(new PlayerTracker());

        systems.register(WorldManager.class, world);
        systems.register(EntityData.class, ed);
        systems.addSystem(new EntityUpdates(edHost));

        adminShell.addCommand("help", new Help());
        adminShell.addCommand("echo", new Echo());
        adminShell.addCommand("who", new Who());
    }

    /**
     *  Registers with jME's Serializer every class that is sent over the
     *  network by value.
     */
    public static synchronized void registerClasses() {
        if( classesRegistered ) {
            return;
        }
        Serializer.registerClass(CellArray.class, new CellArray.TextSerializer());
        for( Class c : new Class[] { CellArrayId.class, ShapeInfo.class, Vec3d.class, Quatd.class, Vec3i.class,
                                     ClothingInfo.class, HairColor.class, SkinColor.class, ObjectName.class,
                                     ObjectTypeInfo.class, Race.class, WornBy.class, Position.class,
                                     ClaimArea.class, ClaimType.class, OwnedBy.class,
                                     BlockHit.class, ObjectHit.class } ) {
            Serializer.registerClass(c, new FieldSerializer());
        }
        classesRegistered = true;
    }

    public WorldManager getWorld() {
        return world;
    }

    public String getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public CommandShell getAdminShell() {
        return adminShell;
    }

    public void start() {
        log.info("start()");
        server.start();
        // The loop initializes, starts, and when stopped terminates the systems.
        loop.start(true);
    }

    /**
     *  Disconnects every client with the reason, then stops the server and
     *  the game systems.
     */
    public void close( String reason ) {
        log.info("close(" + reason + ")");
        // Chat is left on this thread first: connections closing together would otherwise tell
        // each other on kernel threads that may have removed the other's RMI registry already.
        ChatHostedService chat = server.getServices().getService(ChatHostedService.class);
        for( HostedConnection conn : server.getConnections() ) {
            chat.stopHostingOnConnection(conn);
        }
        for( HostedConnection conn : server.getConnections() ) {
            conn.close(reason);
        }
        if( server.isRunning() ) {
            server.close();
        }
        loop.stop();
    }

    private class EntityUpdates extends AbstractGameSystem {
        private EntityDataHostedService edHost;

        public EntityUpdates( EntityDataHostedService edHost ) {
            this.edHost = edHost;
        }

        @Override
        protected void initialize() {
        }

        @Override
        public void update( SimTime time ) {
            edHost.sendUpdates();
        }

        @Override
        protected void terminate() {
        }
    }

    private class PlayerTracker implements ChatSessionListener {
        public void playerJoined( int clientId, String playerName ) {
            players.put(clientId, playerName);
        }

        public void newMessage( int clientId, String playerName, String message ) {
        }

        public void playerLeft( int clientId, String playerName ) {
            players.remove(clientId);
        }
    }

    private class Who implements ShellCommand {
        @Override
        public String[] getHelp() {
            return new String[] { "- Lists the players in chat." };
        }

        @Override
        public void execute( CommandShell shell, String args ) {
            shell.println("Players online: " + players.size());
            for( Map.Entry<Integer, String> e : players.entrySet() ) {
                shell.println("  " + e.getKey() + ": " + e.getValue());
            }
        }
    }
}
