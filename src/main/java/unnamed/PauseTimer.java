package unnamed;

/**
 * interval timer
 */
public final class PauseTimer {
    /**
     * time at which the timer expires
     */
    private long deadline;
    
    /**
     * time of pause (0 if not paused)
     */
    public long pausedAt;
    
    /**
     * start timer
     * @param delay delay time in milliseconds
     */
    public final void start(final long delay) {
        // Starting always clears any pause.
        deadline = System.currentTimeMillis() + delay;
        pausedAt = 0;
    }
    
    /**
     * resume timer
     */
    public final void resume() {
        if (isPaused()) {
            // The deadline is pushed back by the paused time only if the timer had not already
            // expired when paused.
            if (pausedAt < deadline) deadline += System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
        }
    }
    
    /**
     * check if timer is paused
     * @return true, on pause
     */
    private boolean isPaused() {
        // 0 is the "not paused" marker, so a pause stamped with time 0 cannot be told apart from
        // no pause.
        return pausedAt != 0;
    }
    
    /**
     * check if timer has expired
     * @return true, if timer has expired
     */
    public final boolean isExpired() {
        // While paused, time is frozen at the pause moment.
        final long time = isPaused() ? pausedAt : System.currentTimeMillis();
        return time >= deadline;
    }
    
    /**
     * get remaining time
     * @return delaytime in ms
     */
    public final long getRemaining() {
        final long time = isPaused() ? pausedAt : System.currentTimeMillis();
        final long remainingTime = deadline - time;
        // The result is clamped at 0 once the timer has expired.
        return (remainingTime < 0) ? 0 : remainingTime;
    }
}
