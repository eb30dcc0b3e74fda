/*
 * Checks MultipartText.parseParts, which splits text at "[[name]]" marker lines into a map from
 * name to body, kept in the order the markers appear. Bodies lose their surrounding blank lines.
 * Text before the first marker is kept under "" only when it is not blank. Text with no valid
 * marker becomes a single part under "".
 */
package zenratia.text;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import static org.junit.Assert.*;

public class MultipartTextTest {

    @Test
    public void partsAreSplitAtMarkers() {
        Map<String, String> parts = MultipartText.parseParts("[[b]]\nsecond\n\n[[a]]\n# Title\nfirst\n");
        assertEquals(List.of("b", "a"), List.copyOf(parts.keySet()));
        // The final newline of the text is not part of a's body.
        assertEquals("# Title\nfirst", parts.get("a"));
        // The blank line before the next marker is dropped from b's body.
        assertEquals("second", parts.get("b"));

        // Text before the first marker is kept only when it says something
        assertEquals(List.of("", "k"), List.copyOf(MultipartText.parseParts("intro\n[[k]]\nx").keySet()));
        // Text before the first marker that is only whitespace gives no "" part.
        assertEquals(List.of("k"), List.copyOf(MultipartText.parseParts("  \n[[k]]\nx").keySet()));
    }

    @Test
    public void textWithoutMarkersIsOnePart() {
        assertEquals(Map.of("", "release-notes.txt not found"), MultipartText.parseParts("release-notes.txt not found"));
        // An empty marker is just text
        assertEquals(Map.of("", "[[]]\nx"), MultipartText.parseParts("[[]]\nx"));
    }
}
