/*
 * Provides the standard character decorator, which is a ClothingDecorator built from the asset
 * manager and the cell-array lookup.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.function.Function;

public class CharacterDecorators {

    public static CharacterDecorator standardDecorators( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {
        return new ClothingDecorator(assets, cellStorage);
    }
}
