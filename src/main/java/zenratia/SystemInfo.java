package zenratia;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Facts about this build.  The build time is the time the compiled
 *  classes were written (the class file or its jar entry).
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    private static final SystemInfo INSTANCE = new SystemInfo();

    private final LocalDate buildTime;

    private SystemInfo() {
        long time = 0;
        URL u = SystemInfo.class.getResource("SystemInfo.class");
        try {
            time = u.openConnection().getLastModified();
        } catch( IOException e ) {
            log.warn("Cannot read build time from:" + u, e);
        }
        this.buildTime = LocalDate.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
    }

    public static SystemInfo getInstance() {
        return INSTANCE;
    }

    public LocalDate getBuildTime() {
        return buildTime;
    }

    /**
     *  The build date as yyyy-MM-dd.
     */
    public String getBuildDate() {
        return buildTime.toString();
    }
}
