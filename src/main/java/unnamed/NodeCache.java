package unnamed;

import java.util.NoSuchElementException;

/**
 * A least-recently-used list of clusters: inserted and touched nodes go to the end, and trim
 * evicts from the front. size is the sum of computeSize over the held nodes. It is compared with
 * maxSize after MemoryTuner.adjustCapacity, multiplied by 1024.
 */
final class NodeCache {
    // The number of accesses to the node list, counting inserts/removes
    private int accessCount;

    // The list of all nodes in the cache
    private final IntrusiveList nodes;

    // The maximum size of the cache
    private int maxSize;

    // The current size of the cache
    private int size;

    // The size of the cache when we last trimmed.
    // Used to avoid trimming again at the same size.
    private int lastTrimSize = 0;

    // Minimum number of nodes to keep when trimming
    private int trimThreshold = 0;

    public NodeCache() {
        nodes = new IntrusiveList();
        maxSize = 1000;
        size = 0;
        accessCount = 0;
    }

    final synchronized void setMaxSize(int maxByteSize) {
        maxSize = maxByteSize;
    }

    final synchronized int getMaxSize() {
        return maxSize;
    }

    final synchronized int getAccessCount() {
        return accessCount;
    }

    /**
     * Insert a cluster into the list at the currently
     * active position (which may be the empty list).
     */
    final synchronized LinkedListIterator insertNode(
            Cluster node, LinkedListIterator position) {
        // size grows by the node's computeSize here. trim and evictDataset subtract the same
        // amount when the node leaves.
        ++accessCount;
        size += node.computeSize();

        // No position -- append at the end
        if (position == null) {
            nodes.addLast(node);
            return nodes.nodeIterator(nodes.size - 1);
        }

        // Just insert normally
        position.lastReturned = position.list.insertAfter(node, position.next);
        if (position.lastReturned == position.list.sentinel) {
            throw new NoSuchElementException();
        }

        return new LinkedListIterator(position.list, position.lastReturned,
                position.lastReturned.prev);
    }

    /**
     * Remove the specified node and re-add it at the end of the list.
     * Return an iterator positioned on the node.
     */
    final synchronized LinkedListIterator removeNode(
            final LinkedListIterator last) {
        ++accessCount;
        if (last != null) {
            final Object node = last.next();

            // Remove, then re-add
            last.remove();
            // Moving the node to the end marks it as most recently used. size does not change
            // because the same node is re-added.
            nodes.addLast(node);
            return nodes.nodeIterator(nodes.size - 1);
        }
        return null;
    }

    /**
     * Evict the oldest nodes until the cache fits within its maximum size.
     */
    final synchronized void trim(final int countSinceLastTrim) {
        // Nothing changed since the last trim
        if (lastTrimSize == size) {
            return;
        }

        // trimThreshold is the node count trim never goes below. A count at or above it raises the
        // threshold to count + 2. A lower count pulls it a tenth of the way down: threshold 50 and
        // count 10 give (10 + 450) / 10 = 46.
        if (countSinceLastTrim >= trimThreshold) {
            trimThreshold = countSinceLastTrim + 2;
        } else {
            trimThreshold = (countSinceLastTrim + trimThreshold * 9) / 10;
        }
        lastTrimSize = size;
        int maxIntSize = (MemoryTuner.adjustCapacity(getMaxSize()) << 10);

        // Remove nodes from the oldest end of the list
        while (size > maxIntSize && nodes.size > trimThreshold) {
            if (nodes.size == 0) {
                throw new NoSuchElementException();
            }
            Cluster node = (Cluster)nodes.sentinel.prev.item;
            size -= node.computeSize();
            node.clearCache();
            node.getParent().detachChild(node);
            nodes.removeNode(nodes.sentinel.prev);
        }
    }

    /**
     * Free up any cache memory associated with the
     * specified dataset.
     */
    final synchronized void evictDataset(Dataset2 dataset) {
        // Removes every node belonging to the dataset and subtracts its size. The trim bookkeeping
        // is left as it is.
        LinkedListIterator itr = nodes.nodeIterator(0);
        while (itr.hasNext()) {
            Cluster node = (Cluster)itr.next();
            if (node.getStore() == dataset) {
                itr.remove();
                size -= node.computeSize();
                node.clearCache();
                node.getParent().detachChild(node);
            }
        }
    }
}
