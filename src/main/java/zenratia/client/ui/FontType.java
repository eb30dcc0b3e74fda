package zenratia.client.ui;

/**
 *  A font the user can pick: its display name and its font asset.
 */
public class FontType {

    private final String name;
    private final String font;

    public FontType( String name, String font ) {
        this.name = name;
        this.font = font;
    }

    public String getName() {
        return name;
    }

    public String getFont() {
        return font;
    }

    @Override
    public String toString() {
        return name;
    }
}
