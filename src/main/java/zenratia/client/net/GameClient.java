/*
 * Wraps a jME network client together with the client services the game needs. The constructor
 * fills a list with the default services. connect builds the client, optionally with simulated lag
 * on reliable messages. It then registers RPC and RMI followed by every listed service and fetches
 * the entity data, after which start begins the connection. Services added or removed later are
 * mirrored onto the client once one exists, and the lookup methods search the local list first.
 */
package zenratia.client.net;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.Network;
import com.jme3.network.base.DefaultClient;
import com.jme3.network.base.TcpConnectorFactory;
import com.jme3.network.kernel.tcp.SocketConnector;
import com.jme3.network.kernel.udp.UdpConnector;
import com.jme3.network.service.ClientService;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.bpos.net.SharedObjectUpdater;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.EtherealClient;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.net.client.ChatClientService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.GameConstants;
import zenratia.client.ZenratiaConfig;
import zenratia.net.LagSimulator;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.CharacterClientService;
import zenratia.net.client.DataSessionClientService;
import zenratia.net.client.DestructibleSessionClientService;
import zenratia.net.client.GameSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds some convenience services that need to be
 *  configured before connection perhaps.
 *
 */
public class GameClient {

    static Logger log = LoggerFactory.getLogger(GameClient.class);

    private Client client;
    private EntityData ed;

    /**
     * Copy-on-write, so services can be added or removed while another thread iterates this list.
     */
    private final List<ClientService> services = new CopyOnWriteArrayList<>();

    public GameClient() {
        // Set up the baseline default services
        services.add(new EntityDataClientService(1));
        // The order of this list is the order in which connect registers the services with the
        // client.
        services.add(new AccountClientService());
        services.add(new CharacterClientService());
        services.add(new DataSessionClientService(2));
        services.add(new DestructibleSessionClientService(3));
        services.add(new ChatClientService(0));
        services.add(new GameSessionClientService());
        services.add(new WorldClientService(2));
        services.add(new EtherealClient(GameConstants.OBJECT_PROTOCOL, GameConstants.ZONE_GRID, GameConstants.ZONE_RADIUS));
        services.add(new SharedObjectUpdater());
    }

    public void connect(String host, int port) throws IOException {
        log.info("Connecting to:" + host + " " + port);

        Number tcpLag = ZenratiaConfig.getInstance().getStartupSetting("SimulatedClientLag.TCP", (Number)null);
        // A missing or zero SimulatedClientLag.TCP setting connects normally; any other value
        // routes reliable messages through a LagSimulator.
        if (tcpLag == null || tcpLag.longValue() == 0) {
            client = Network.connectToServer("Zenratia", 20250406, host, port);
        } else {
            log.info("Simulating TCP lag:" + tcpLag.longValue());
            LagSimulator lagSim = new LagSimulator("client", tcpLag.longValue());
            InetAddress remoteAddress = InetAddress.getByName(host);
            // The custom client is assembled from its own UDP and TCP connectors to the same host
            // and port.
            UdpConnector fast = new UdpConnector(remoteAddress, port);
            SocketConnector reliable = new SocketConnector(remoteAddress, port);
            client = new DefaultClient("Zenratia", 20250406, reliable, fast, new TcpConnectorFactory(remoteAddress)) {
                @Override
                public void close() {
                    // Shuts the simulator down along with the connection.
                    lagSim.close();
                    super.close();
                }

                @Override
                protected void dispatch( Message m ) {
                    // Only reliable messages are delayed by lagSim; unreliable ones are dispatched
                    // at once.
                    if (m.isReliable()) {
                        lagSim.run(() -> {
                            super.dispatch(m);
                        } );
                    } else {
                        super.dispatch(m);
                    }
                }
            };
        }

        // Add the rest of the services
        log.info("Adding services...");
        // RPC and RMI are registered before the listed services.
        client.getServices().addServices(new RpcClientService(), new RmiClientService());

        // Then the rest of the default services
        for( ClientService service : services ) {
            client.getServices().addService(service);
        }

        // Grab the entity data
        this.ed = client.getServices().getService(EntityDataClientService.class).getEntityData();
    }

    public TimeSource getTimeSource() {
        // Reads from the connected client, so this only works after connect.
        return client.getServices().getService(EtherealClient.class).getTimeSource();
    }

    public Client getClient() {
        return client;
    }

    public EntityData getEntityData() { return ed; }

    public void start() {
        log.info("start()");
        client.start();
    }

    public void addService( ClientService service ) {
        // Before connect the service only joins the list and connect registers it later; after
        // connect it is also registered on the client immediately.
        if( services.add(service) ) {
            if( client != null ) {
                client.getServices().addService(service);
            }
        }
    }

    public void removeService( ClientService service ) {
        // When the service was never in the list, remove returns false and the client is left
        // untouched.
        if( services.remove(service) ) {
            if( client != null ) {
                client.getServices().removeService(service);
            }
        }
    }

    public <T> T getService( Class<T> type ) {
        return getService(type, false);
    }

    /**
     * Searches only the local list, so RPC, RMI and anything registered directly on the client are
     * not found here; failOnMiss turns a miss into an IllegalArgumentException.
     */
    public <T> T getService( Class<T> type, boolean failOnMiss ) {
        for( ClientService service : services ) {
            if( type.isInstance(service) ) {
                return type.cast(service);
            }
        }
        if( failOnMiss ) {
            throw new IllegalArgumentException("Service not found of type:" + type);
        }
        return null;
    }

    public <T extends ClientService> T getClientService( Class<T> type ) {
        return getService(type, false);
    }

    public <T extends ClientService> T getClientService( Class<T> type, boolean failOnMiss ) {

        // The local list wins; only on a miss is the client's own registry asked, which also holds
        // RpcClientService and RmiClientService.
        for( ClientService service : services ) {
            if( type.isInstance(service) ) {
                return type.cast(service);
            }
        }

        // Try the internal client services
        T result = client.getServices().getService(type);
        if( result == null && failOnMiss ) {
            throw new IllegalArgumentException("Service not found of type:" + type);
        }
        return result;   
    }

    public void close() {
        log.info("close()");
        // Closing is skipped when connect never ran or start was never called.
        if( client != null && client.isStarted() ) {
            client.close();
        }
    }
}
