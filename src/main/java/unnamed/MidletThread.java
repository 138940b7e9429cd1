package unnamed;

import com.mivalor.app.MyMidlet;

/**
 * Runs the midlet's closeAfterDelay on its own named thread so the caller is not blocked.
 */
public final class MidletThread extends Thread
{
  private final MyMidlet midlet;

  public MidletThread(MyMidlet paramMyMidlet, String paramString)
  {
    super(paramString);
    this.midlet = paramMyMidlet;
  }

  public final void run()
  {
    this.midlet.closeAfterDelay();
  }
}
