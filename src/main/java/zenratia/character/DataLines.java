/*
 * Turns a text-db document, fetched by id through the loader, into one array of trimmed fields per
 * data line, and fails on the first line whose field count is wrong.
 */
package zenratia.character;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 *  Splits a text-db document into lines of '|' separated, trimmed fields, skipping blank
 *  lines and '#' comments.
 */
class DataLines {

    static List<String[]> parse( Function<String, String> loader, String id, int fieldCount ) {
        String text = loader.apply(id);
        if( text == null ) {
            throw new IllegalArgumentException("Missing document:" + id);
        }
        List<String[]> result = new ArrayList<>();
        // Splits on LF or CRLF, so files with either line ending parse alike.
        for( String line : text.split("\r?\n") ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            // String.split drops trailing empty fields, so a line ending in '|' yields fewer
            // fields and fails the count check.
            String[] fields = line.split("\\|");
            if( fields.length != fieldCount ) {
                throw new IllegalArgumentException(id + ": expected " + fieldCount + " fields in:" + line);
            }
            for( int i = 0; i < fields.length; i++ ) {
                fields[i] = fields[i].trim();
            }
            result.add(fields);
        }
        return result;
    }
}
