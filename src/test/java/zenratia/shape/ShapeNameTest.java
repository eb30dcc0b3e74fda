/*
 * Checks the text form of ShapeName, "type:name" followed by "+type:name" add-ons, in both
 * directions. parse() splits the text into a type, a name and an add-on list, and getFullName()
 * rebuilds it, including after the list is edited. Text without a colon parses with a null type.
 */
package zenratia.shape;

import java.util.Arrays;

import org.junit.Test;
import static org.junit.Assert.*;

public class ShapeNameTest {

    @Test
    public void textFormBothWays() {
        ShapeName name = ShapeName.parse("model:Models/races/human/body+sc:a17948+fab:3");
        assertEquals("model", name.getType());
        assertEquals("Models/races/human/body", name.getName());
        assertEquals(Arrays.asList(new ShapeName("sc", "a17948"), new ShapeName("fab", "3")), name.getAddOns());
        assertEquals("3", name.findAddOnType("fab").getName());
        // An add-on type that is absent gives null, not an exception.
        assertNull(name.findAddOnType("hc"));

        // getAddOns() returns the live list, so this edit changes what getFullName() writes. The
        // replaced add-on now comes last.
        name.getAddOns().remove(name.findAddOnType("fab"));
        name.getAddOns().add(new ShapeName("fab", "4"));
        assertEquals("model:Models/races/human/body+sc:a17948+fab:4", name.getFullName());
        assertEquals(name, ShapeName.parse(name.getFullName()));

        // A part without a type
        ShapeName plain = ShapeName.parse("Models/box");
        assertNull(plain.getType());
        assertEquals("Models/box", plain.getFullName());
    }
}
