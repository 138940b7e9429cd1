/*
 * Runs the midlet's closeAfterDelay on a separate named thread once the thread is started.
 */
package unnamed;

import com.mivalor.app.MyMidlet;

public final class MidletThread extends Thread
{
  private final MyMidlet midlet;

  public MidletThread(MyMidlet midlet, String name)
  {
    super(name);
    this.midlet = midlet;
  }

  public final void run()
  {
    this.midlet.closeAfterDelay();
  }
}
