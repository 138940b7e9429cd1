/*
 * Reads a whole StreamSource into a String in a given charset, and closes the stream even when
 * reading or decoding fails.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TextReader extends DelegatingSource
{
    private TextReader(StreamSource source)
    {
        super(source);
    }

    public static TextReader fromSource(StreamSource source)
    {
        return new TextReader(source);
    }

    public static TextReader fromUrl(Url url)
    {
        return new TextReader(StreamSource.wrap(url));
    }

    public final String readText(String encoding) throws IOException
    {
        final InputStream is = this.openStream();
        try {
            final byte[] bytes = StreamUtil.readAll(is);
            // An unknown encoding throws UnsupportedEncodingException, which is an IOException;
            // the finally block still closes the stream.
            return new String(bytes, encoding);
        } finally {
            is.close();
        }
    }
}
