package tonga.util.appctl;

/**
 * Thrown when a wait for an application's event times out.
 */
public class AppWaitStatTimeOutException extends Exception
{
    public AppWaitStatTimeOutException (String message)
    {
        super (message);
    }
}
