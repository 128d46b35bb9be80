package tonga.util.logger.share;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class holds information about one application.
 * Information consists of two parts:
 * 1) environment, associated with application like memory available, etc.
 * 2) software component, that characterize application, like distribution code, etc.
 *
 */
public class AppDescription {

    // Environment hashtable
    private Hashtable env   = null;

    // Software component hashtable
    private Hashtable swcomp= null;

    /**
     * Add item into this object
     *
     * @param name - item name
     * @param value - item value
     * @param toEnv - indication, into which table put the item: env or sw 
     */
    
    public void addItem(String name, String value, boolean toEnv) {
        // Hashtable rejects null keys and values, so such items are dropped quietly instead of
        // throwing.
        if (name == null || value == null)
            return;

        Hashtable th = null;

        // Each table is created only when its first item arrives, so a table stays null until
        // something is added to it.
        if (toEnv) {
            if (env == null)
                env = new Hashtable();

            th = env;
        } else {
            if (swcomp == null)
                swcomp = new Hashtable();

            th = swcomp;
        }
        
        th.put(name, value);
    }

    /**
     * Get item from env hashtable, associated with this object 
     *
     * @param item - item name
     * @param fromEnv - indication, from which hashtable to get the item: env or sw 
     *
     * @return - item value
     */

    public String getItem(String item, boolean fromEnv) {
        Hashtable th = null;
        
        if (fromEnv)
            th = env;
        else
            th = swcomp;
        
        // A table that never received an item answers null, the same as a missing key.
        if (th == null)
            return null;
        
        return (String)th.get(item);
    }

    /**
     * Get env hashtable, associated with this object 
     *
     * @return - environment hashtable
     */

    public Hashtable getEnv() {
        // Returns the internal table itself, so a caller's changes to it show up in this object;
        // null until the first env item.
        return env;
    }

    /**
     * Get sw component hashtable, associated with this object 
     *
     * @return - software component hashtable
     */

    public Hashtable getSWComp() {
        return swcomp;
    }

    /**
     * Method, checks that object comming as parameter has the same
     * values in the hashtables as current object has.
     *
     * @param appDesc - object to compare with
     *
     * @return - boolean indication if comming object equals to current one
     */
    
    public boolean equals(AppDescription appDesc) {
        if (appDesc == null)
            return false;

        Hashtable inEnv  = appDesc.getEnv();
        Hashtable inSwc  = appDesc.getSWComp();
        // Both objects must have the same tables present. For example, one with only env items
        // never equals one with env and sw items.
        if ((inEnv == null && env != null) || (inEnv != null && env == null) ||
            (inSwc == null && swcomp != null) || (inSwc != null && swcomp == null))
            return false;

        if (env != null) {
            if (inEnv == null)
                return false;

            // Equal sizes plus every key here matching means the key sets are equal, so no reverse
            // pass over inEnv is needed.
            if (env.size() != inEnv.size())
                return false;

            Enumeration e = env.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = (String)env.get(name);
                String valueIn = (String)inEnv.get(name);
                if (value != null) {
                    if (valueIn == null)
                        return false;

                    if (!valueIn.equals(value))
                        return false;
                } else {
                    if (valueIn != null)
                        return false;
                }
            }
        }

        // The sw table is compared by the same rules as env.
        if (swcomp != null) {
            if (inSwc == null)
                return false;

            if (swcomp.size() != inSwc.size())
                return false;

            Enumeration e = swcomp.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = (String)swcomp.get(name);
                String valueIn = (String)inSwc.get(name);
                if (value != null) {
                    if (valueIn == null)
                        return false;

                    if (!valueIn.equals(value))
                        return false;
                } else {
                    if (valueIn != null)
                        return false;
                }
            }
        }

        return true;
    }
}
