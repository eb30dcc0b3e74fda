// Stand-in: the game's world store (zenratia.world), not rebuilt here. The description of a world.
package zenratia.world;

/**
 *  The name and seed of a world.
 */
public class WorldInfo {

    private String name;
    private long seed;

    public WorldInfo( String name, long seed ) {
        this.name = name;
        this.seed = seed;
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return "WorldInfo[" + name + ", seed=" + seed + "]";
    }
}
