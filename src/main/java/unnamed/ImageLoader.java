/*
 * Combines two separate jobs. An instance reads text lines one character at a time from a reader,
 * keeping one look-ahead character between calls. The static helpers build a GetImage request on
 * the service URL, rewrite the image reference by its prefix, add size or scale parameters, and
 * post the request to the shared geo resource cache. The observer is wrapped in an EventGuard
 * before posting.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

public final class ImageLoader {
	private InputStreamReader reader;
	private char[] buffer;   // buffer char array for reading
	private	int	charsRead;   // number of characters read into buffer
	private boolean eof;
	
	
	public ImageLoader(InputStreamReader r) {
		buffer = null;
		charsRead = 0;
		eof = false;
		reader = r;
	}
	
	/**
	 * Returns the next line without its terminator, or null at end of stream; "\n", "\r" and
	 * "\r\n" each end a line. Example: "ab\r\ncd" yields "ab", then "cd", then null. For "ab\rcd"
	 * the 'c' read past the "\r" stays in buffer, so the next call starts with it.
	 */
	public final String readLine() throws IOException {
		if( eof )
	        return null;

	    String buf = new String();
	    if( buffer == null ) 
	        buffer = new char[1];

	    // A charsRead of 1 here means a look-ahead character from the previous call is still
	    // pending in buffer, so no new read is made.
	    if( charsRead != 1 )
	        charsRead = reader.read( buffer, 0, 1 );
	    if( charsRead == -1 ) {
	        eof = true;
	        return null;
	    }
	
	    while( (buffer[0] != '\r' && buffer[0] != '\n' && charsRead != -1) )
	    {
	        if( charsRead == 1 ) 
	            buf = buf + buffer[0];

	        charsRead = reader.read( buffer, 0, 1 );
	     
	    }

	    // Reset so the next call reads fresh, unless the "\r" handling below keeps a look-ahead
	    // character.
	    charsRead = 0;
	    if( buffer[0] == '\r' )
	    {
	        charsRead = reader.read( buffer, 0, 1 );
	        if( charsRead == -1 )
	            eof = true;

	        // "\r\n" counts as one terminator; any other character stays pending with charsRead 1,
	        // and end of stream sets eof so the next call returns null.
	        if( buffer[0] == '\n' )
	            charsRead = 0;
	    }

	 
	    return buf;
	}

	public ImageLoader() {
	}
	
	 /**
	  * Adds the scale as a Double parameter and posts with extraWidth fixed at 1.
	  */
	 public static void loadScaled( final String imageURL, final Object id, final double scaleFactor,
		      final ResultListener observer) {
		    final UrlBuilder	request	=	buildRequest(imageURL);
	
		    request.param("scaleFactor",	new Double(scaleFactor));
	
		    loadImage(request.toString(), id, 1, observer);
		  }

		  /**
		   * Adds width and height as decimal strings; extraWidth goes to the cache post unchanged.
		   */
		  public static void loadSized( final String imageURL, final Object id, final int width,
		      final int height, final int extraWidth, final ResultListener observer) {
		    final UrlBuilder	request	=	buildRequest(imageURL);
	
		    request.param("width",	Integer.toString(width));
		    request.param("height",	Integer.toString(height));
	
		    loadImage(request.toString(), id, extraWidth, observer);
		  }

		  /**
		   * Passes the finished URI as both of the first two post arguments, with id last;
		   * extraWidth is narrowed to a byte, so values outside -128..127 wrap.
		   */
		  private static void loadImage( final String uri, final Object id, final int extraWidth,
		      final ResultListener observer) {
		    final EventGuard wrapper = new EventGuard(observer);
	
		    ServerClient.instance.geoResources.cache.post(uri, uri, (byte) extraWidth, wrapper,	id);
		  }

		  /**
		   * Sets skipCache only when the session asks for it, then picks the url parameter by
		   * prefix. "i:" names a symbol under the symbols URL and gets ".svg" when the reference
		   * has no dot, so "i:pin" becomes symbolsUrl + "/pin.svg". "s:" is appended to the base
		   * URL, and anything else is passed as is.
		   */
		  private static UrlBuilder buildRequest( final String imageURL) {
		    final UrlBuilder	request	=	UrlBuilder.fromBase(AppScriptHandler.getServiceUrl()	+	"/GetImage").paramIf("skipCache", "", Session.isSkipCache());
	
		    if (imageURL.indexOf("i:") == 0) {
		      String	url	=	AppScriptHandler.getSymbolsUrl() + "/" + imageURL.substring(2);
	
		      if (imageURL.indexOf('.') < 0) {
		        url = url + ".svg";
		      }
	
		      request.param("url",	url);
	
		    } else if (imageURL.indexOf("s:") == 0) {
		      request.param("url",	AppScriptHandler.getBaseUrl() + imageURL.substring(2));
	
		    } else {
		      request.param("url",	imageURL);
		    }
	
		    return request;
		  }
}
