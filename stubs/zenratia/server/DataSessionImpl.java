// Stand-in: the game's server (zenratia.server), not rebuilt here. Serves text-db documents.
package zenratia.server;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.jme3.network.HostedConnection;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.io.IOException;
import java.net.URL;

import zenratia.net.DataSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A connection's data session: getText(id) answers the resource
 *  text-db/id, or null when there is none.
 */
public class DataSessionImpl implements DataSession {

    static Logger log = LoggerFactory.getLogger(DataSessionImpl.class);

    private WorldManager world;
    private HostedConnection conn;
    private volatile String locale;

    public DataSessionImpl( WorldManager world, HostedConnection conn ) {
        this.world = world;
        this.conn = conn;
    }

    @Override
    public String getText( String id ) {
        URL u = DataSessionImpl.class.getClassLoader().getResource("text-db/" + id);
        if( u == null ) {
            log.warn("No text for:" + id);
            return null;
        }
        try {
            return Resources.toString(u, Charsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading text:" + id, e);
        }
    }

    @Override
    public void setLocale( String locale ) {
        log.info("setLocale(" + locale + ") for:" + conn);
        this.locale = locale;
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        // A clothing design's cells, stored in CellArray's text form
        return CellArray.parse(getText("cells/" + id + ".txt"));
    }
}
