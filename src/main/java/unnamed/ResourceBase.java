/*
 * Holds a resource's prefix and name and runs the subclass's onDispose at most once, with the
 * disposed flag guarded by the instance monitor.
 */
package unnamed;

public abstract class ResourceBase
{
  public final String prefix;
  public final String name;
  private boolean disposed;

  ResourceBase(String prefix, String name)
  {
    this.prefix = prefix;
    this.name = name;
  }
  public abstract String getKind();

  /**
   * Underscores in both parts become hyphens, so the single '_' marks the join: name a_b with id
   * c_d gives a-b_c-d.
   */
  public final String qualify(String id)
  {
    return new StringBuffer().append(name.replace('_', '-')).append('_').append(id.replace('_', '-')).toString();
  }
  public final boolean isDisposed()
  {
    synchronized (this)
    {
      return disposed;
    }
  }
  public final void dispose()
  {
    synchronized (this)
    {
      if (disposed) return;
      disposed = true;
    }
    // onDispose runs outside the monitor and only for the call that set the flag.
    onDispose();
  }

  protected abstract void onDispose();
}
