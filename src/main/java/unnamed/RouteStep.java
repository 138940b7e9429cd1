package unnamed;

/**
 * A stepwise job on a route position that RouteIterator polls until it is done.
 */
public interface RouteStep {
    /**
     * Advances as far as the loaded route parts allow; true once the job has finished or paused.
     */
    boolean isBusy();
}
