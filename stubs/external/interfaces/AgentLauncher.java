/*
 * Stand-in for an outside interface (not to be had): a launcher that starts an agent for a
 * server run. Returns 0 when it launched one, -1 when it failed, 1 when there is nothing to launch.
 */
package external.interfaces;

import java.util.Hashtable;

public interface AgentLauncher
{
    int launchTheAgent (Hashtable request, Hashtable clientArgs);
}
