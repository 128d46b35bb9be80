package tonga.util.testlist;

/**
 * Thrown when a testlist entry is wrong; carries the entry for the report.
 */
public class BadTestListEntryException extends Exception
{
    private Object obj = null;

    public BadTestListEntryException (String message)
    {
        super (message);
    }

    public void addObj (Object obj)
    {
        this.obj = obj;
    }

    public Object getObj ()
    {
        return obj;
    }
}
