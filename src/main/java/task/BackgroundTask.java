package task;

/**
 * Work MainActivity starts once in the background.
 */
public class BackgroundTask {
    public void start() {
    }
}
