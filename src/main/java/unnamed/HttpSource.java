/*
 * StreamSource for http(s) URLs. Each openStream call opens a request in a retry loop, applying
 * the optional body and header table on every attempt.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpSource extends StreamSource
{
    private final Url url;
    private final String body;
    private final Hashtable headers;
    private final int retries;

    private HttpSource(Url url, String body, Hashtable headers, int retries)
    {
        final String scheme = url.scheme.toLowerCase();
        // The prefix test accepts http, https and any other scheme starting with "http", in any
        // letter case.
        if (!scheme.startsWith("http")) {
            throw new IllegalArgumentException(new StringBuffer().append("Not an http(s) URL: ").append(url).toString());
        }
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.retries = retries;
    }

    public static StreamSource create(Url url, String body, Hashtable headers, int retries)
    {
        return new HttpSource(url, body, headers, retries);
    }

    public final InputStream openStream() throws IOException
    {
        return openWithRetry(this.url, this.headers, this.body, this.retries);
    }

    private static InputStream openWithRetry(Url url, Hashtable headers, String body, int retries) throws IOException
    {
        // Each failed attempt, whether from an IOException or a RuntimeException, sleeps one
        // second, then rethrows once retries reaches zero. With retries = 2 there are at most
        // three attempts.
        while (true) {
            try {
                final UrlStreamBuilder builder = StreamHandle.openRequest(url);
                builder.allowRedirect = true;
                // The body goes into the builder's header field, and useCache is on exactly when a
                // body is given.
                builder.useCache = (body != null);
                builder.header = body;
                // With no header table, the request opens with the builder's default properties.
                if (headers == null) {
                    return new DelegatingInputStream(builder.open());
                }
                final Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    final String name = (String) keys.nextElement();
                    final String value = (String) headers.get(name);
                    Preconditions.checkNotNull(name, "name");
                    if (value == null) {
                        builder.properties.remove(name);
                    } else {
                        builder.properties.put(name, value);
                    }
                }
                return new DelegatingInputStream(builder.open());
            } catch (IOException ex) {
                try {
                    // An interrupt only cuts the pause short; the retry count still decides
                    // whether to try again.
                    Thread.sleep(1000L);
                } catch (InterruptedException ex2) {
                }
                if (retries-- == 0) {
                    throw ex;
                }
            } catch (RuntimeException ex3) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex4) {
                }
                if (retries-- == 0) {
                    throw ex3;
                }
            }
        }
    }
}
