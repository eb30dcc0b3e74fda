package zenratia.net.client;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.net.DataSession;

/**
 *  The data session.  Its calls go over the channel the server shares it
 *  on (the server shares the DataSession on the same channel).
 */
public class DataSessionClientService extends AbstractSessionService<DataSession> implements DataSession {

    public DataSessionClientService( int channel ) {
        super(DataSession.class);
    }

    @Override
    public String getText( String id ) {
        return getDelegate().getText(id);
    }

    @Override
    public void setLocale( String locale ) {
        getDelegate().setLocale(locale);
    }

    @Override
    public CellArray getCellArray( CellArrayId id ) {
        return getDelegate().getCellArray(id);
    }
}
