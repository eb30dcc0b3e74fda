// Stand-in: sim-ethereal's com.simsilica.ethereal.TimeSource (sim-ethereal is not served).
package com.simsilica.ethereal;

/**
 *  A clock in nanoseconds.
 */
public interface TimeSource {

    public long getTime();
}
