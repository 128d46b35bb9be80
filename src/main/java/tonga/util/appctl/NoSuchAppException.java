package tonga.util.appctl;

/**
 * Thrown when no application of the given name is deployed.
 */
public class NoSuchAppException extends Exception
{
    public NoSuchAppException (String message)
    {
        super (message);
    }
}
