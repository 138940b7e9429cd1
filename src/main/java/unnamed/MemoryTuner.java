package unnamed;

/**
 * Adjusts requested buffer sizes towards the amount of free memory.
 */
public final class MemoryTuner {
    public static final String VERSION = new StringBuffer().append("PriroTor_Android_JavaME_").append(4).append(".").append(4).append(".").append(0).append(".").append(21687).toString();
    private MemoryTuner() {
    }

    /**
     * Given the user hint how many kB it would want to allocate, this method
     * will gradually expand or contract this amount towards the available
     * free memory.
     *
     * @param hint requested allocation size in kB.
     * @return amount of memory to be allocated in kB.
     */
    public static int adjustCapacity(int hint) {
        // Free memory is counted in units of 1000 bytes.
        int free = (int) (Runtime.getRuntime().freeMemory() / 1000);
        // A garbage collection runs once, only when fewer than 300 units are free.
        if (free < 300) {
            Runtime.getRuntime().gc();
            free = (int) (Runtime.getRuntime().freeMemory() / 1000);
        }
        // For hint 100, free 500 gives min(150, 200) = 150 and free 100 gives max(50, 0) = 50.
        // Growth is capped at 1.5x and shrinking stops at half.
        return free > 300 ? Math.min(3 * hint / 2, hint + (free - 300) / 2) :
                Math.max(hint / 2, hint - (300 - free) / 2);
    }
}
