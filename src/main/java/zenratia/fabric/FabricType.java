/*
 * Holds a fabric's id, name and textures. diffuse() and specular() return the same object so they
 * can be chained after the constructor, and initialize() loads the textures' images, so it must
 * run after diffuse() and before any colour is sampled.
 */
package zenratia.fabric;

import com.jme3.asset.AssetManager;

/**
 *  A kind of cloth (or the bare skin) with its diffuse and, optionally,
 *  specular look.
 */
public class FabricType {

    private final String id;
    private final String name;
    private FabricTexture diffuse;
    private FabricTexture specular;

    public FabricType( String id, String name ) {
        this.id = id;
        this.name = name;
    }

    public FabricType diffuse( FabricTexture diffuse ) {
        this.diffuse = diffuse;
        return this;
    }

    public FabricType specular( FabricTexture specular ) {
        this.specular = specular;
        return this;
    }

    public FabricTexture getDiffuse() {
        return diffuse;
    }

    /**
     *  Null for a matte fabric.
     */
    public FabricTexture getSpecular() {
        return specular;
    }

    public void initialize( AssetManager assets ) {
        // The diffuse texture has no null check, so diffuse() must be called first; specular is
        // optional and skipped when unset.
        diffuse.initialize(assets);
        if( specular != null ) {
            specular.initialize(assets);
        }
    }

    @Override
    public String toString() {
        return "FabricType[" + id + ", " + name + ", diffuse=" + diffuse + ", specular=" + specular + "]";
    }
}
