package zenratia;

import java.time.format.DateTimeFormatter;

/**
 *  Constants shared by the client and the server.
 */
public class GameConstants {

    public static final String OBJECT_PROTOCOL = "zenratia.objects.1";
    public static final int ZONE_GRID = 32;
    public static final int ZONE_RADIUS = 2;

    /**
     *  The build date as yyyyMMdd, so versions compare lexically.
     */
    public static String buildVersion() {
        return SystemInfo.getInstance().getBuildTime().format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
