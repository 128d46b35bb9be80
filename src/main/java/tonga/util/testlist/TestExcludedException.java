package tonga.util.testlist;

/**
 * Thrown when a testlist entry is excluded by the filter; carries the entry for the report.
 */
public class TestExcludedException extends Exception
{
    private Object obj = null;

    public TestExcludedException (String message)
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
