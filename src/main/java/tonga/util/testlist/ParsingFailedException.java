package tonga.util.testlist;

/**
 * Thrown when a suite map line can't be parsed.
 */
public class ParsingFailedException extends Exception
{
    public ParsingFailedException (String message)
    {
        super (message);
    }
}
