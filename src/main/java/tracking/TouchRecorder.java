package tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the user lifts a finger on the spin area: the last 50 points.
 */
public class TouchRecorder {
    protected static TouchRecorder instance;
    protected final List<int[]> points = new ArrayList<int[]>();

    public static synchronized TouchRecorder getInstance() {
        if (instance == null) {
            instance = new TouchRecorder();
        }
        return instance;
    }

    public synchronized void record(int x, int y) {
        points.add(new int[] {x, y});
        if (points.size() > 50) {
            points.remove(0);
        }
    }
}
