/*
 * Wraps a Java ME Connector input stream opened from the URL's string form; onClose does nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;

public final class ConnectorStream extends StreamHandle
{
    public ConnectorStream(Url url) throws IOException
    {
        super(url, Connector.openInputStream(url.toString()));
    }

    protected final void onClose()
    {
    }
}
