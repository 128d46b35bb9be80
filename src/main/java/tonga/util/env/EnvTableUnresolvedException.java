package tonga.util.env;

/**
 * Thrown when a (GET_ENV:...) descriptor can't be resolved or is malformed.
 */
public class EnvTableUnresolvedException extends Exception
{
    public EnvTableUnresolvedException (String message)
    {
        super (message);
    }
}
