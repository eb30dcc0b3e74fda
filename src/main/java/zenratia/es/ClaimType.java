package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  Makes an entity a property claim that may cover up to maxArea square meters.
 */
public class ClaimType implements EntityComponent {
    private int maxArea;

    public ClaimType() {
    }

    public ClaimType( int maxArea ) {
        this.maxArea = maxArea;
    }

    public int getMaxArea() {
        return maxArea;
    }

    @Override
    public String toString() {
        return "ClaimType[maxArea=" + maxArea + "]";
    }
}
