/*
 * Serves as an abstract Runnable base that stores, for subclasses, a TileLoader target, a task
 * name, an EventBridge callback and a description.
 */
package unnamed;

abstract class RunnableTask implements Runnable
{
    protected final TileLoader target;
    protected final String taskName;
    protected final EventBridge callback;
    protected final String description;
    
    /**
     * The marker byte is ignored; the package constructor passes 0.
     */
    private RunnableTask(final TileLoader target, final String taskName, final EventBridge callback, final String description, final byte marker) {
        this.target = target;
        this.taskName = taskName;
        this.description = description;
        this.callback = callback;
    }
    
    RunnableTask(final TileLoader target, final String taskName, final EventBridge callback, final String description) {
        this(target, taskName, callback, description, (byte)0);
    }
}
