package zenratia.client.view;

/**
 *  A moment of game time: 24-hour days counted from day 1, 00:00.
 */
public class WorldTime {

    private final double totalMinutes;

    public WorldTime( double totalMinutes ) {
        this.totalMinutes = totalMinutes;
    }

    public double getTotalMinutes() {
        return totalMinutes;
    }

    /**
     *  For example "Day 2 08:05" for 1925 minutes.
     */
    public String asFullString() {
        long minutes = (long)Math.floor(totalMinutes);
        long day = minutes / (24 * 60) + 1;
        long minuteOfDay = minutes % (24 * 60);
        return String.format("Day %d %02d:%02d", day, minuteOfDay / 60, minuteOfDay % 60);
    }

    @Override
    public String toString() {
        return "WorldTime[" + asFullString() + "]";
    }
}
