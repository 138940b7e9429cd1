/*
 * Plays audio from a stream through an MMAPI Player created for the MIME type "audio/" plus the
 * given type. run registers this object as listener, prefetches and starts playback. When the
 * player reports stopped, error or end of media, playerUpdate releases the player and closes the
 * stream. If starting fails, the player, the pool's job queue and the stream are closed, and the
 * failure is logged.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer
    implements Runnable, PlayerListener
{

    private final ThreadPool service;
    private final Player player;
    private final InputStream stream;

    public SoundPlayer(ThreadPool pool, InputStream input, String type)
        throws IOException, MediaException
    {
        service = pool;
        stream = input;
        player = Manager.createPlayer(input, "audio/" + type);
    }

    public final void run()
    {
        try
        {
            player.addPlayerListener(this);
            player.prefetch();
            player.start();
        }
        catch(Exception exception)
        {
            player.close();
            // Closing the pool's queue stops it accepting jobs, so no further work is queued on it
            // after a failure.
            service.jobQueue.close();
            try
            {
                stream.close();
            }
            catch(IOException ioexception) { }
            DebugCanvas.logException("failed to play sound", exception);
        }
    }

    public final void playerUpdate(Player source, String event, Object data)
    {
        // Only the stopped, error and end-of-media events end playback; every other event is
        // ignored.
        if(!event.equals("stopped") && !event.equals("error") && !event.equals("endOfMedia"))
        {
            return;
        } else
        {
            source.removePlayerListener(this);
            source.close();
            try
            {
                AutomationFactory.getAutomation();
                stream.close();
            }
            catch(IOException ioexception) { }
            return;
        }
    }
}
