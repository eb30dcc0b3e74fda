/*
 * Repaints the skin and clothing textures of a character model from its shape name. setShapeName
 * picks out the skin-color and fabric add-ons. From those, setColorName builds a base fabric over
 * the model folder's BaseSkin.png and setFabName loads or creates a cell array, while setSpatial
 * collects the materials to paint. Each setter only marks needsApply, and apply does the painting
 * once, writing the painter's diffuse, normal and specular textures into every collected material.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adjusts a creature's model to show the correct
 *  skin color and clothing.
 *
 */
public class ClothingDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(ClothingDecorator.class);
 
    private AssetManager assets;
    /**
     * Looks up a stored cell array by id; its result becomes the clothing cells, and a null result
     * makes apply skip painting.
     */
    private Function<CellArrayId, CellArray> cellStorage;
    
    private Spatial spatial;
    /**
     * Materials named SkinGrid found in the current spatial; rebuilt whenever the spatial changes.
     */
    private List<Material> affectedMaterials = new ArrayList<>();    
    private ShapeName name;
    private String modelPath;
    private ShapeName colorName;
    private FabricType clearBase;
    private ShapeName fabName;
    private CellArray cells;
    
    /**
     * Set by any setter that changes input and cleared only after a successful apply; volatile, so
     * a write on one thread is seen by a thread calling apply.
     */
    private volatile boolean needsApply; 
    
    public ClothingDecorator( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {
        this.assets = assets;
        this.cellStorage = cellStorage;
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        if( this.spatial == spatial ) {
            return;
        }

        this.spatial = spatial;
        // Materials of the previous spatial are dropped before the walk so only the new model's
        // geometry is painted.
        affectedMaterials.clear();

        // Walk the spatial and find the materials to update
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit(Geometry geom) {
                Material mat = geom.getMaterial();
                if (log.isTraceEnabled()) {
                    log.trace("geom:" + geom + "  material:" + mat);
                }
                String matName = mat.getName();

                // Only geometry whose material has exactly this name is painted; the others keep
                // their own materials.
                if( "SkinGrid".equals(matName) ) {
                    affectedMaterials.add(mat);
                }
            }
        });

        needsApply = true;
    }

    @Override
    public void setShapeName( ShapeName name ) {
        if( Objects.equals(this.name, name) ) {
            return;
        }

        this.name = name;

        // See if the model-path supports different skins.. we
        // remove the last element of the path and append "/BaseSkin.png"

        String modelPath = name.getName();
        // For example chars/humanoid/model.j3o gives chars/humanoid, while a name without a slash
        // is kept whole.
        int split = modelPath.lastIndexOf("/");
        if( split >= 0 ) {
            modelPath = modelPath.substring(0, split);
        }

        // Find the fabric part of the shape name
        ShapeName fabName = find("fab", name);

        // Set up skin and clothing; with no fabric the clothing is naked cells
        setColorName(find("sc", name), modelPath);
        // Both setters return early when their input is unchanged, so only the part that differs
        // is rebuilt.
        setFabName(fabName);
    }

    protected void setColorName( ShapeName colorName, String modelPath ) {
        if( Objects.equals(this.colorName, colorName) && Objects.equals(this.modelPath, modelPath) ) {
            return;
        }

        this.colorName = colorName;
        this.modelPath = modelPath;
        if (log.isTraceEnabled()) {
            log.trace("************ shape path:" + modelPath);
        }

        if( colorName != null ) {
            // Parsing as an unsigned long accepts up to eight hex digits and the cast keeps the
            // low 32 bits; alpha is then forced opaque, so both ff8040 and 80ff8040 become
            // 0xffff8040.
            int colorArgb = (int)Long.parseUnsignedLong(colorName.getName(), 16);
            colorArgb |= 0xff000000;

            ColorRGBA color = new ColorRGBA().fromIntARGB(colorArgb);
            if (log.isTraceEnabled()) {
                log.trace("Skin color:" + color);
            }
            // The parsed color tints BaseSkin.png and the low specular gives skin little shine;
            // without a color add-on the texture is used untinted.
            this.clearBase = new FabricType("clear", "clear")
                    .diffuse(new FabricTexture(modelPath + "/BaseSkin.png", color))
                    .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        } else {
            this.clearBase = new FabricType("clear", "clear")
                    .diffuse(new FabricTexture(modelPath + "/BaseSkin.png"))
                    .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        }
        // Initialized here with the asset manager so the fabric is ready before apply paints with
        // it.
        clearBase.initialize(assets);

        needsApply = true;
    }

    protected void setFabName( ShapeName fabName ) {

        // Only reset if the cells are currently null or if
        // the name changed since the last one loaded.
        if( cells != null && Objects.equals(this.fabName, fabName) ) {
            return;
        }
        this.fabName = fabName;

        if( fabName != null ) {
            CellArrayId id = CellArrayId.fromString(fabName.getName());
            if (log.isTraceEnabled()) {
                log.trace("loading clothing cell array:" + id);
            }
            // If storage returns null, cells stays null and a later call with the same name tries
            // again, because the early return needs non-null cells.
            this.cells = cellStorage.apply(id);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("creating naked cells");
            }
            // With no fabric add-on the clothing is a new CellArray of size 32, painted over the
            // skin base.
            this.cells = new CellArray(32);
        }

        needsApply = true;
    }

    @Override
    public boolean apply() {
        // Returns true only when textures were actually written, so callers can tell whether the
        // model changed.
        if( !needsApply ) {
            return false;
        }

        // Check that cells is not null
        if( cells == null ) {
            if (log.isTraceEnabled()) {
                log.trace("cells is null for:" + spatial + " with shape name:" + name);
            }
            // needsApply stays set, so a later call paints once cells are available.
            return false;
        }

        if (log.isTraceEnabled()) {
            log.trace("apply() skinColor:" + colorName + " fab:" + fabName);
        }

        // Make the new paint stuff
        ClothingPainter painter = new ClothingPainter();
        // A fresh painter for each apply; its textures are shared by every affected material.
        painter.repaint(cells, clearBase);

        // Apply to all of the affected materials
        for( Material mat : affectedMaterials ) {
            if (log.isTraceEnabled()) {
                log.trace("Applying clothing to:" + mat);
            }
            mat.setTexture("DiffuseMap", painter.getDiffuseTexture());
            mat.setTexture("NormalMap", painter.getNormalTexture());
            mat.setTexture("SpecularMap", painter.getSpecularTexture());

            // Material colors are set to white so they leave the painted maps' colors as they are.
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", ColorRGBA.White);
            mat.setColor("Ambient", ColorRGBA.White);
            mat.setColor("Specular", ColorRGBA.White);
            mat.setFloat("Shininess", 512f);
        }

        needsApply = false;

        return true;
    }

    protected ShapeName find( String type, ShapeName name ) {

        // Matches the name itself first, then only its direct add-ons, and returns the first
        // match; deeper add-ons are not searched, and null means no match.
        if( type.equals(name.getType()) ) {
            return name;
        }

        for( ShapeName sub : name.getAddOns() ) {
            if( type.equals(sub.getType()) ) {
                return sub;
            }
        }
        return null;
    }
}
