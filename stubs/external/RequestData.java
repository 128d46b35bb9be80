/*
 * Stand-in for an outside class (not to be had): the request data handed to an agent launcher,
 * a Hashtable of the run's parameters.
 */
package external;

import java.util.Hashtable;

public class RequestData extends Hashtable
{
    public RequestData (Hashtable table)
    {
        super (table);
    }
}
