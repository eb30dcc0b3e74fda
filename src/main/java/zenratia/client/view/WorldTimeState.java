package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.EtherealClient;
import com.simsilica.ethereal.TimeSource;

import zenratia.client.net.ConnectionState;

/**
 *  Game time from the host's time source: the game starts at 08:00 on day 1 and one real
 *  second is one game minute. The view's time is the host time sampled once per frame.
 */
public class WorldTimeState extends BaseAppState {

    public static final double GAME_MINUTES_PER_SECOND = 1;
    private static final double START_MINUTES = 8 * 60;

    private TimeSource hostTime;
    private long startTime;
    private double totalGameMinutes = START_MINUTES;

    public TimeSource getHostTimeSource() {
        return hostTime;
    }

    public double getTotalGameMinutes() {
        return totalGameMinutes;
    }

    public WorldTime getWorldTime() {
        return new WorldTime(totalGameMinutes);
    }

    public WorldTime getHostWorldTime() {
        return new WorldTime(toGameMinutes(hostTime.getTime()));
    }

    protected double toGameMinutes( long time ) {
        return START_MINUTES + (time - startTime) / 1e9 * GAME_MINUTES_PER_SECOND;
    }

    @Override
    protected void initialize( Application app ) {
        hostTime = getState(ConnectionState.class, true).getService(EtherealClient.class).getTimeSource();
        startTime = hostTime.getTime();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        totalGameMinutes = toGameMinutes(hostTime.getTime());
    }
}
