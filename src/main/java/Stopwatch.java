/**
 * Measures time since start() with Device.nowMillis(). waitFor sleeps off whatever part of a given
 * duration has not yet passed.
 */
public final class Stopwatch {

    private long startTime;

    public final void start() {
        this.startTime = Device.nowMillis();
    }

    public final int elapsedMillis() {
        return (int) (Device.nowMillis() - this.startTime);
    }

    public final void stop() {
    }

    // sleeps for whatever is left of the given duration since start()
    public final void waitFor(long durationMillis) {
        long remaining;
        // If the duration has already passed, no sleep happens; an interrupted sleep simply
        // returns early.
        if ((remaining = durationMillis - this.elapsedMillis()) > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }

        }
    }
}
