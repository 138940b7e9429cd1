/*
 * Base for HTTP requests built on a stream handle. create refuses caller headers that name any of
 * five connection-managed headers and otherwise delegates to HttpStream.open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class HttpRequest extends StreamHandle
{

    private static final String reservedHeaders[] = {
        "Expect", "Content-Type", "Content-Length", "Connection", "Transfer-Encoding"
    };

    public HttpRequest(Url url, InputStream input, String type)
    {
        super(url, input);
    }

    /**
     * Hashtable keys match with String.equals, so only headers spelled exactly as in
     * reservedHeaders are refused.
     */
    public static HttpRequest create(Url url, String target, boolean option, boolean otherOption, Hashtable headers) throws IOException
    {
        if(headers != null)
        {
            for(int i = 0; i < reservedHeaders.length; i++)
                if(headers.containsKey(reservedHeaders[i]))
                    throw new IllegalArgumentException("The " + reservedHeaders[i] + " header may not be set.");

        }
        return HttpStream.open(url, target, option, otherOption, headers);
    }
}
