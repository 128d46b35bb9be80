package tonga.ctl.lvl.tlc;

/**
 * The exception class is thrown when not-completed action was 
 * recognized.
 *
 */


public class IncompleteException extends Exception
{

    /**
     * Constructs a <code>IncompleteException</code> 
     * exception.
     *
     * @param message the detail message.
     */
    public IncompleteException(String message)
    {
        // The message becomes the detail message returned by getMessage().
        super(message);
    }
}
