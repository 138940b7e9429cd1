/*
 * Checked exception that carries only a message; its constructor is package-private, so only this
 * package can create it.
 */
package unnamed;

public final class ServiceException extends Exception
{

    ServiceException(String message)
    {
        super(message);
    }
}
