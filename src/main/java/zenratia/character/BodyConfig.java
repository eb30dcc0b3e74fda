/*
 * Holds one race's default skin and hair colors; both color getters return clones, so callers can
 * change the colors they get without altering the stored ones.
 */
package zenratia.character;

import com.jme3.math.ColorRGBA;

/**
 *  A race's default body colors.
 */
public class BodyConfig {

    private final String raceId;
    private final ColorRGBA skinColor;
    private final ColorRGBA hairColor;

    public BodyConfig( String raceId, ColorRGBA skinColor, ColorRGBA hairColor ) {
        this.raceId = raceId;
        this.skinColor = skinColor;
        this.hairColor = hairColor;
    }

    public String getRaceId() {
        return raceId;
    }

    public ColorRGBA getSkinColor() {
        return skinColor.clone();
    }

    public ColorRGBA getHairColor() {
        return hairColor.clone();
    }
}
