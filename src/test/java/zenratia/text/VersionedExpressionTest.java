/*
 * Checks VersionedExpression, which replaces $name and ${name} in its text with values from a map
 * of suppliers. A backslash keeps "$" literal, unknown names stay as written, and null values
 * become empty. update() and the reference's update() report true only when the result text
 * changes. setExpression() re-evaluates at once with the last values.
 */
package zenratia.text;

import java.util.Map;
import java.util.function.Supplier;

import com.simsilica.lemur.core.VersionedReference;

import org.junit.Test;
import static org.junit.Assert.*;

public class VersionedExpressionTest {

    @Test
    public void parametersAreReplaced() {
        // A one-element array lets the test change the supplier's value after the map is built.
        Object[] seed = { 42 };
        Map<String, Supplier<Object>> values = Map.of("seed", () -> seed[0], "name", () -> "Ann", "none", () -> null);
        // Braces let a letter follow the name directly, so ${name}x gives "Annx".
        VersionedExpression e = new VersionedExpression("$seed/${name}x \\$seed $unknown [$none]");
        VersionedReference<String> ref = e.createReference();

        assertTrue(e.update(values));
        assertEquals("42/Annx $seed $unknown []", e.getObject());
        assertTrue(ref.update());

        // Same values: no change
        assertFalse(e.update(values));
        assertFalse(ref.update());

        // The supplier now returns 7, so the same map yields new text.
        seed[0] = 7;
        assertTrue(e.update(values));
        assertEquals("7/Annx $seed $unknown []", e.getObject());

        // A new expression is evaluated with the last values at once
        e.setExpression("at $seed");
        assertEquals("at 7", e.getObject());
        assertTrue(ref.update());
        // setExpression already evaluated with these values, so update() finds nothing new.
        assertFalse(e.update(values));
    }
}
