package zenratia.net;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

/**
 *  Read-only game data served to the client, shared over RMI.
 */
public interface DataSession {

    /**
     *  Returns the text of the server's resource text-db/id or null
     *  if there is none.
     */
    public String getText( String id );

    public void setLocale( String locale );

    public CellArray getCellArray( CellArrayId id );
}
