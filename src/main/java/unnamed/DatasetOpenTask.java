/*
 * Pool task that fetches a dataset root through TileLoader.openRoot and passes an I/O failure's
 * message to the callback through subscribeTopic, the same channel that handleRootResponse uses
 * for server errors.
 */
package unnamed;

import java.io.IOException;

final class DatasetOpenTask extends RunnableTask
{
    DatasetOpenTask(final TileLoader tileLoader, final String taskName, final EventBridge eventBridge, final String description) {
        super(tileLoader, taskName, eventBridge, description);
    }

    @Override
    public final void run() {
        try {
            TileLoader.openRoot(this.target, this.taskName, this.callback, this.description);
        }
        catch (IOException ex) {
            this.callback.subscribeTopic(ex.getMessage());
        }
    }
}
