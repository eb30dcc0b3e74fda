package zenratia.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Splits a text into keyed parts.  A line of the form
 *  <pre>[[key]]</pre>
 *  starts the part named key; the lines up to the next such line are
 *  its text.  Text before the first marker (or a whole text without
 *  markers) is the part with the key "", kept only when not blank.
 *  Parts are returned in the order they appear.
 */
public class MultipartText {

    public static Map<String, String> parseParts( String text ) {
        Map<String, String> result = new LinkedHashMap<>();
        String key = "";
        StringBuilder part = new StringBuilder();
        for( String line : text.split("\r?\n", -1) ) {
            String trimmed = line.trim();
            if( trimmed.startsWith("[[") && trimmed.endsWith("]]") && trimmed.length() > 4 ) {
                addPart(result, key, part);
                key = trimmed.substring(2, trimmed.length() - 2).trim();
                part.setLength(0);
                continue;
            }
            part.append(line).append('\n');
        }
        addPart(result, key, part);
        return result;
    }

    private static void addPart( Map<String, String> result, String key, StringBuilder part ) {
        String s = part.toString().strip();
        if( !key.isEmpty() || !s.isEmpty() ) {
            result.put(key, s);
        }
    }
}
