package unnamed;

/**
 * Cursor that forwards its queries to inner. Only getBounds tolerates a null inner.
 */
public abstract class DelegatingNode extends AbstractCursor
{
    // Reference to the wrapped cursor.
    public AbstractCursor inner;

    public DelegatingNode(final AbstractCursor pInner)
    {
        // Store reference to subnode.
        this.inner = pInner;
    }

    public void reset()
    {
        // Reset the subnode.
        inner.reset();
    }

    public final int getIndex()
    {
        // Retrieve index from sub node.
        return inner.getIndex();
    }

    public final boolean isValid()
    {
        // Validity is determined by the sub node.
        return inner.isValid();
    }

    public final boolean isDone()
    {
        // Be done if the sub node can not provide any further values.
        return inner.isDone();
    }

    public final Dataset2 getNode()
    {
        // Return sub node.
        return inner.getNode();
    }

    public TypeDescriptor getBounds()
    {
        return inner==null?null:inner.getBounds();
    }

    /**
     * Releases the chain innermost first: inner delegating nodes recurse, and the first
     * non-delegating node is reset. This node's onRelease runs last.
     */
    public final void evaluateChain()
    {
        // The cast below relies on canSkip() being true only for DelegatingNode instances.
        final AbstractCursor pInner;

        // Release all subnodes in chain before this node.
        if ((pInner = this.inner) != null)
        {
            // Check whether the inner node is a delegating node itself.
            if (pInner.canSkip())
            {
                // Recursively release all inner nodes of current node.
                ((DelegatingNode) pInner).evaluateChain();
            }
            else
            {
                // Do a regular reset of the inner node.
                pInner.reset();
            }
        }

        // Notify this node of the release.
        onRelease();
    }

    public final boolean canSkip()
    {
        // Delegating nodes release their chain recursively.
        return true;
    }

    protected void onRelease()
    { }

    public final AbstractPainter getCurrent()
    {
        // Return the current node object of the sub node.
        return inner.getCurrent();
    }

    /**
     * Follows inner links while they are delegating nodes. Returns the inner of the last one: the
     * first cursor that is not a DelegatingNode, or null.
     */
    public final AbstractCursor unwrap()
    {
        DelegatingNode pPrevious = this;
        DelegatingNode pCurrent  = this;

        // Find last delegating node in the chain.
        while(pCurrent != null)
            {
                final AbstractCursor pSkip;

                pPrevious = pCurrent;

                // Advance to next node.
                if (((pSkip = pCurrent.inner) != null) && (pSkip instanceof DelegatingNode))
                    {
                        pCurrent = (DelegatingNode) pSkip;
                    }
                else
                    {
                        // Stop at the end of the chain.
                        break;
                    }
            }

        // Return its subnode.
        return pPrevious.inner;
    }
}
