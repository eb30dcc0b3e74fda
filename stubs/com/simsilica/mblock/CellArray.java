// Stand-in: the engine's block library (com.simsilica.mblock), not served. A plain 3D grid of
// int cell values with a text form, enough for clothing designs.
package com.simsilica.mblock;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.StringSerializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 *  A sizeX by sizeY by sizeZ grid of int cells, 0 meaning empty.
 *  Text form: "sx x sy x sz:" and then runs of "value*count" separated by
 *  spaces (a bare "value" is a run of one) over the cells in index order,
 *  x fastest, then y, then z, e.g. "4x2x1: 0*3 5*2 0*3".
 */
public class CellArray {

    private int sizeX;
    private int sizeY;
    private int sizeZ;
    private int[] cells;

    public CellArray( int size ) {
        this(size, size, size);
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public int getCell( int x, int y, int z ) {
        return cells[x + sizeX * (y + sizeY * z)];
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[x + sizeX * (y + sizeY * z)] = value;
    }

    public void clear() {
        Arrays.fill(cells, 0);
    }

    public static CellArray parse( String text ) {
        int split = text.indexOf(':');
        String[] size = text.substring(0, split).trim().split("x");
        CellArray result = new CellArray(Integer.parseInt(size[0].trim()),
                                         Integer.parseInt(size[1].trim()),
                                         Integer.parseInt(size[2].trim()));
        int index = 0;
        for( String run : text.substring(split + 1).trim().split("\\s+") ) {
            if( run.isEmpty() ) {
                continue;
            }
            int star = run.indexOf('*');
            int value = Integer.parseInt(star < 0 ? run : run.substring(0, star));
            int count = star < 0 ? 1 : Integer.parseInt(run.substring(star + 1));
            Arrays.fill(result.cells, index, index + count, value);
            index += count;
        }
        if( index != result.cells.length ) {
            throw new IllegalArgumentException("Expected " + result.cells.length + " cells, found:" + index);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(sizeX).append('x').append(sizeY).append('x').append(sizeZ).append(':');
        for( int i = 0; i < cells.length; ) {
            int start = i;
            while( i < cells.length && cells[i] == cells[start] ) {
                i++;
            }
            sb.append(' ').append(cells[start]);
            if( i - start > 1 ) {
                sb.append('*').append(i - start);
            }
        }
        return sb.toString();
    }

    /**
     *  Sends a CellArray over jME networking as its text form, which keeps
     *  a mostly empty grid small.
     */
    public static class TextSerializer extends Serializer {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T readObject( ByteBuffer data, Class<T> c ) throws IOException {
            return (T)parse(StringSerializer.readString(data));
        }

        @Override
        public void writeObject( ByteBuffer buffer, Object object ) throws IOException {
            StringSerializer.writeString(object.toString(), buffer);
        }
    }
}
