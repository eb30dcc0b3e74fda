// Stand-in: the engine's physics extension (com.simsilica.ext.mphys) is not served. Only the
// shape name of an object is kept.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  The name of an object's shape, kept as an id in the EntityData's strings.
 */
public class ShapeInfo implements EntityComponent {
    private int shapeId;

    public ShapeInfo() {
    }

    public ShapeInfo( int shapeId ) {
        this.shapeId = shapeId;
    }

    /**
     *  Adds the shape name to the strings if needed, so only the server can create new names.
     */
    public static ShapeInfo create( String shapeName, EntityData ed ) {
        return new ShapeInfo(ed.getStrings().getStringId(shapeName, true));
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    @Override
    public String toString() {
        return "ShapeInfo[shapeId=" + shapeId + "]";
    }
}
