package zenratia.client.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 *  The fonts listed in the text-db document ui/fonts.txt.  One font a
 *  line as
 *  <pre>Display Name = Interface/Fonts/Asset.fnt</pre>
 *  in the order they are offered; blank lines and lines starting with
 *  # are skipped.
 */
public class FontTypeIndex {

    public static final String DOC_ID = "ui/fonts.txt";

    private final List<FontType> fontTypes = new ArrayList<>();

    protected FontTypeIndex( String doc ) {
        for( String line : Objects.requireNonNull(doc, "No document:" + DOC_ID).split("\r?\n") ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith("#") ) {
                continue;
            }
            int split = line.indexOf('=');
            if( split < 0 ) {
                throw new IllegalArgumentException("Expected 'name = font' in " + DOC_ID + ":" + line);
            }
            fontTypes.add(new FontType(line.substring(0, split).trim(), line.substring(split + 1).trim()));
        }
    }

    /**
     *  Reads the font list through the loader, which answers a text-db
     *  document's text for its id.
     */
    public static FontTypeIndex create( Function<String, String> loader ) {
        return new FontTypeIndex(loader.apply(DOC_ID));
    }

    public Collection<? extends FontType> getFontTypes() {
        return Collections.unmodifiableList(fontTypes);
    }
}
