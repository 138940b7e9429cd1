package unnamed;

import java.io.IOException;

/**
 * An HTTP reply outside 200-206; the message is the server's response message.
 */
public final class HttpException extends IOException {

    public HttpException(String message) {
        super(message);
    }
}
