/*
 * Collects request options in public fields. open then picks the stream by URL scheme: resource
 * (in any case) goes to ResourceStream, file to ConnectorStream, and anything else to HttpRequest
 * with the header, cache, redirect and property settings.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class UrlStreamBuilder
{
	private Url url;
    public String header = null;
    public boolean useCache = false;
    public boolean allowRedirect = false;
    public boolean gzipped = false;
    public Hashtable properties = new Hashtable();

    private UrlStreamBuilder(Url url, byte b) {
        Preconditions.checkNotNull(url, "url");
        this.url = url;
    }
    
    public final StreamHandle open() throws IOException {
        StreamHandle handle = null;
        if(url.scheme.equalsIgnoreCase("resource"))
        {
            handle = new ResourceStream(url);
        } else
        if(url.scheme.equals("file"))
        {
            handle = new ConnectorStream(url);
        } else
        {
            handle = HttpRequest.create(url, header, useCache, allowRedirect, properties);
        }
        // Wraps the handle in DelegatingStore only when gzipped is set and the URL text ends with
        // .gz.
        if(gzipped && url.toString().endsWith(".gz"))
        {
            handle = new DelegatingStore(url, handle);
        }
        return handle;
    }

	UrlStreamBuilder(Url url) {
		this(url, (byte) 0);
	}
}
