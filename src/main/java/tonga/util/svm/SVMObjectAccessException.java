package tonga.util.svm;

/**
 * Thrown when a request's parameters are read before they were set.
 */
public class SVMObjectAccessException extends Exception
{
    public SVMObjectAccessException (String message)
    {
        super (message);
    }
}
