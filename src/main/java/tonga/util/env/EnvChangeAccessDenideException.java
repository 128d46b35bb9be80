package tonga.util.env;

/**
 * Thrown when a variable is written or read against its access mode.
 */
public class EnvChangeAccessDenideException extends Exception
{
    public EnvChangeAccessDenideException (String message)
    {
        super (message);
    }
}
