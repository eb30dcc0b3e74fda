/*
 * Checks that toJson and fromJson carry every property of a screen annotation, including a missing
 * shadow colour.
 */
package zenratia.client.ui;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;

import org.junit.Test;
import static org.junit.Assert.*;

public class ScreenAnnotationTest {

    @Test
    public void jsonRoundTripKeepsEveryProperty() {
        // Each property is set away from its default, so a value lost in the round trip would fail
        // an assert.
        ScreenAnnotation a = new ScreenAnnotation("$character\n$coordinate");
        a.setEnabled(false);
        a.setFont("Interface/Fonts/Console.fnt");
        a.setScale(1.3f);
        a.setAngle(-15);
        a.setAnchor(new Vector2f(-1, 0));
        a.setColor(new ColorRGBA(0.1f, 0.2f, 0.3f, 0.4f));
        a.setShadowColor(ColorRGBA.Black);

        ScreenAnnotation b = ScreenAnnotation.fromJson(a.toJson());
        assertEquals(Boolean.FALSE, b.getEnabled());
        assertEquals("Interface/Fonts/Console.fnt", b.getFont());
        assertEquals(1.3f, b.getScale(), 0);
        assertEquals(-15f, b.getAngle(), 0);
        assertEquals(new Vector2f(-1, 0), b.getAnchor());
        assertEquals(new ColorRGBA(0.1f, 0.2f, 0.3f, 0.4f), b.getColor());
        assertEquals(ColorRGBA.Black, b.getShadowColor());
        assertEquals("$character\n$coordinate", b.getExpression());

        // No shadow stays no shadow
        a.setShadowColor(null);
        assertNull(ScreenAnnotation.fromJson(a.toJson()).getShadowColor());
    }
}
