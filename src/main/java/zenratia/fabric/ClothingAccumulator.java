package zenratia.fabric;

import com.simsilica.mblock.CellArray;

/**
 *  Layers the cells of several clothing designs into one CellArray.
 */
public class ClothingAccumulator {

    private final CellArray cells;

    public ClothingAccumulator( int sizeX, int sizeY, int sizeZ ) {
        this.cells = new CellArray(sizeX, sizeY, sizeZ);
    }

    public CellArray getCells() {
        return cells;
    }

    public void clear() {
        cells.clear();
    }

    /**
     *  Lays the non-empty cells of the design over what is there; empty
     *  cells leave it as is.  Only the part that fits in both arrays counts.
     */
    public void addCells( CellArray design ) {
        int sx = Math.min(cells.getSizeX(), design.getSizeX());
        int sy = Math.min(cells.getSizeY(), design.getSizeY());
        int sz = Math.min(cells.getSizeZ(), design.getSizeZ());
        for( int z = 0; z < sz; z++ ) {
            for( int y = 0; y < sy; y++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int value = design.getCell(x, y, z);
                    if( value != 0 ) {
                        cells.setCell(x, y, z, value);
                    }
                }
            }
        }
    }
}
