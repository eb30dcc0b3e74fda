// Stand-in: the engine's block library (com.simsilica.mblock), not served. The id of a stored
// CellArray; its text form is the decimal number.
package com.simsilica.mblock.db;

import com.jme3.network.serializing.Serializable;

@Serializable
public class CellArrayId {

    private long id;

    private CellArrayId() {
    }

    public CellArrayId( long id ) {
        this.id = id;
    }

    public static CellArrayId fromString( String s ) {
        return new CellArrayId(Long.parseLong(s.trim()));
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof CellArrayId && ((CellArrayId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
