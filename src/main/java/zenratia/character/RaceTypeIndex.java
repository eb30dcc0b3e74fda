package zenratia.character;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 *  The races read from the text-db document "races/races.txt": one race per line,
 *  <pre>
 *  id | name | subtype | summary document id
 *  </pre>
 *  Blank lines and lines starting with '#' are skipped.
 */
public class RaceTypeIndex {

    public static final String RACES = "races/races.txt";

    private final Map<String, RaceType> races = new LinkedHashMap<>();

    /**
     *  Reads the races through the loader (text-db id to text).  The summary documents are
     *  read only when loadSummaries is true; otherwise getSummary() is null.
     */
    public static RaceTypeIndex create( Function<String, String> loader, boolean loadSummaries ) {
        RaceTypeIndex result = new RaceTypeIndex();
        for( String[] fields : DataLines.parse(loader, RACES, 4) ) {
            String summary = loadSummaries ? loader.apply(fields[3]) : null;
            result.races.put(fields[0], new RaceType(fields[0], fields[1], fields[2], summary));
        }
        return result;
    }

    public RaceType getRace( String id ) {
        return races.get(id);
    }

    /**
     *  The races in file order.
     */
    public List<RaceType> getRaces() {
        return new ArrayList<>(races.values());
    }
}
