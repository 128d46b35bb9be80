package tonga.util.objexec;

/**
 * Thrown when no queued component matches the requested id.
 */
public class ExecException extends Exception
{
    public ExecException (String message)
    {
        super (message);
    }
}
